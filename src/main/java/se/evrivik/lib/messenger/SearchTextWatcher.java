/*
 * On every text change, passes the whole current text to the owner's filter as the query and then
 * asks the owner to refresh. The before-change and after-change callbacks do nothing.
 */
package se.evrivik.lib.messenger;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Обработчик модификации текста в поле набора фильтрующей строки
 */

class SearchTextWatcher
    implements TextWatcher
{
  final PickFavoritesFragment owner;

  SearchTextWatcher(final PickFavoritesFragment owner) {this.owner = owner;}

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

  @Override
  public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    // The query must be set before refresh so that the refresh uses the new text.
    owner.filter.setQuery(s);
    owner.refresh();

  }

  @Override
  public void afterTextChanged(final Editable s) {}
}
