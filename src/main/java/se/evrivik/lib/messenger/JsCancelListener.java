/*
 * Listener for a JavaScript dialog being cancelled rather than answered by a button; it calls
 * cancel on the JsResult, so the page still gets an answer.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsResult;

class JsCancelListener implements DialogInterface.OnCancelListener {
    final JsResult result;

    final WebViewFragment.FragmentChromeClient owner;

    JsCancelListener(WebViewFragment.FragmentChromeClient ownerx, JsResult resultx) {
        owner = ownerx;
        result = resultx;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
