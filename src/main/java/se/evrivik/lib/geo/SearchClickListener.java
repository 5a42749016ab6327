/*
 * Dialog button handler that hides the keyboard and reads the address field's text. It passes that
 * text unchecked, even when empty, to the hosting PickLocation activity as its result.
 */
package se.evrivik.lib.geo;

import android.content.DialogInterface;

class SearchClickListener implements android.content.DialogInterface.OnClickListener {
  final PickLocation.ConfirmAddressDialog dialog;

  SearchClickListener(PickLocation.ConfirmAddressDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    dialog.hideKeyboard(dialog.addressField);
    final String text = dialog.addressField.getText().toString();
    final PickLocation host = (PickLocation)dialog.getActivity();
    host.returnResult(text);
  }
}
