/*
 * Dialog button handler that opens the system location source settings screen. It starts the
 * settings activity through the ProviderDialog it was created with, so the user can change
 * location providers.
 */
package se.evrivik.lib.geo;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsClickListener implements android.content.DialogInterface.OnClickListener {
  final PickLocation.ProviderDialog dialog;

  LocationSettingsClickListener(PickLocation.ProviderDialog providerDialog) {
    dialog = providerDialog;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    dialog.startActivity(intent);
  }
}
