/*
 * Dialog button handler that hides the soft keyboard for the dialog's address field, then tells
 * the hosting PickLocation activity to clear its pending place to confirm.
 */
package se.evrivik.lib.geo;

import android.content.DialogInterface;

class ConfirmClickListener implements android.content.DialogInterface.OnClickListener {
  final PickLocation.ConfirmAddressDialog dialog;

  ConfirmClickListener(PickLocation.ConfirmAddressDialog confirmAddressDialog) {
    dialog = confirmAddressDialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    dialog.hideKeyboard(dialog.addressField);
    // The cast assumes the dialog is shown by a PickLocation; any other host activity throws
    // ClassCastException here.
    final PickLocation activity = (PickLocation)dialog.getActivity();
    activity.clearPlaceToConfirm();
  }
}
