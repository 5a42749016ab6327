/*
 * Click listener that sends any click on its view to the owning header fragment's
 * openMainPluginPage.
 */
package se.evrivik.lib.messenger;

import android.view.View;

/**
 * Вызов обработки нажатия кнопки
 */

class BackClickListener
    implements View.OnClickListener
{
  final HeaderFragment owner;

  BackClickListener(final HeaderFragment owner) {this.owner = owner;}

  @Override
  public void onClick(final View view) {
    owner.openMainPluginPage();
  }
}
