package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class JsPromptCancelListener implements DialogInterface.OnCancelListener {
    final WebViewFragment.JsPromptDialog dialog;
    final JsPromptResult result;

    JsPromptCancelListener(WebViewFragment.JsPromptDialog dialog, JsPromptResult result) {
        this.dialog = dialog;
        this.result = result;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        result.cancel();
    }
}
