/*
 * Settles a JavaScript prompt when its dialog is cancelled, by cancelling the JsPromptResult given
 * at construction.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptCancelListener implements DialogInterface.OnCancelListener {
    final WebViewFragment.FragmentChromeClient dialog;
    final JsPromptResult result;

    JsPromptCancelListener(WebViewFragment.FragmentChromeClient dialog, JsPromptResult result) {
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling ends the prompt with no value returned to the page.
        result.cancel();
    }
}
