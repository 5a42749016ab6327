/*
 * Dialog button listener that answers a pending JavaScript dialog by calling cancel on its
 * JsResult, so the page's call returns a negative answer.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsCancelClickListener implements DialogInterface.OnClickListener {
    final JsResult result;

    final WebViewFragment.FragmentChromeClient owner;

    JsCancelClickListener(WebViewFragment.FragmentChromeClient ownerx, JsResult resultx) {
        owner = ownerx;
        result = resultx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        result.cancel();
    }
}
