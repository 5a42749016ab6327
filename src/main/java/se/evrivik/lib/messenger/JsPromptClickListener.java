package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptClickListener implements DialogInterface.OnClickListener {
    final WebViewFragment.JsPromptDialog dialog;
    final JsPromptResult result;

    JsPromptClickListener(WebViewFragment.JsPromptDialog dialog, JsPromptResult result) {
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        result.cancel();
    }
}
