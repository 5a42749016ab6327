/*
 * Answers a dialog button click for a JavaScript prompt by cancelling the JsPromptResult given at
 * construction.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptClickListener implements DialogInterface.OnClickListener {
    final WebViewFragment.FragmentChromeClient dialog;
    final JsPromptResult result;

    JsPromptClickListener(WebViewFragment.FragmentChromeClient dialog, JsPromptResult result) {
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        // The which argument is not read, so every button cancels the prompt.
        result.cancel();
    }
}
