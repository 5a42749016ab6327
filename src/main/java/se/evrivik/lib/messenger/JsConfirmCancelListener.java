/*
 * Dialog button listener that calls confirm on the pending JsResult, so the page's JavaScript
 * dialog call completes with a positive answer.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsConfirmCancelListener implements DialogInterface.OnClickListener {
    final JsResult result;

    final WebViewFragment.FragmentChromeClient owner;

    JsConfirmCancelListener(WebViewFragment.FragmentChromeClient ownerx, JsResult resultx) {
        owner = ownerx;
        result = resultx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.confirm();
    }
}
