package se.evrivik.lib.messenger;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

/**
 * Opens the system notification settings of this app (API 26 and later, where sound and vibration are set per channel).
 */
class ChannelSettingsClickListener implements View.OnClickListener {
    final AppSettings.SettingsPanel owner;

    ChannelSettingsClickListener(AppSettings.SettingsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, owner.activity.getPackageName());
        owner.activity.startActivity(intent);
    }
}
