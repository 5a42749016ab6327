/*
 * Editor action listener that hides the owner's keyboard on any editor action.
 */
package se.evrivik.lib.messenger;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Обработчик нажатий действий в поле набора текста
 */

class EditorActionHandler
    implements TextView.OnEditorActionListener
{
  final PickFavoritesFragment owner;

  EditorActionHandler(final PickFavoritesFragment owner) {this.owner = owner;}

  @Override
  public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
    owner.hideKeyboard();
    // Returning true consumes the action, so the editor's default handling does not run.
    return true;
  }
}
