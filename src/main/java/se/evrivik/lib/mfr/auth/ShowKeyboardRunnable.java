/*
 * Posted with a delay from LoginFragment's focus handler. It focuses the view and asks the input
 * method manager to show the soft keyboard for it.
 */
package se.evrivik.lib.mfr.auth;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** Focus the view and show the virtual keyboard for it. */
class ShowKeyboardRunnable implements Runnable {
	final LoginFragment owner;
	final View view;
	final InputMethodManager inputMethodManager;

	ShowKeyboardRunnable(LoginFragment owner, View view, InputMethodManager inputMethodManager) {
		this.owner = owner;
		this.view = view;
		this.inputMethodManager = inputMethodManager;
	}

	@Override
	public void run() {
		// The view is focused before the keyboard is requested, so the keyboard attaches to this
		// field.
		view.requestFocus();
		inputMethodManager.showSoftInput(view, 0);
	}
}
