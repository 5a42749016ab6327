/*
 * Confirms a JavaScript prompt with the dialog's typed text when OK is pressed.
 */
package se.evrivik.lib.messenger;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class JsPromptOkListener implements DialogInterface.OnClickListener {
    final WebViewFragment.FragmentChromeClient owner;
    final EditText editor;
    final JsPromptResult result;

    JsPromptOkListener(WebViewFragment.FragmentChromeClient owner, EditText editor, JsPromptResult result) {
        this.owner = owner;
        this.editor = editor;
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The typed string becomes prompt()'s return value in the page, and an empty field yields
        // an empty string.
        result.confirm(editor.getText().toString());
    }
}
