/*
 * Posts a test notification with fixed title and body strings and a badge count read from the
 * owner's badgeNumberInput field. The launch intent for the app's own package is attached, so
 * tapping the notification opens the app.
 */
package se.evrivik.lib.mfr.debug;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.messenger.PushUtils;
import se.evrivik.lib.messenger.R;

/** Displays a test notification when clicked. */
class NotificationListener implements View.OnClickListener {
    /** The fragment that created the listener object */
    final DebugFragment owner;

    NotificationListener(final DebugFragment owner) {
        this.owner = owner;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View source) {
        String title = owner.getString(R.string.debug_notification_title);
        String body = owner.getString(R.string.debug_notification_text);
        ContextWrapper context = owner.getActivity();
        PackageManager packageManager = context.getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // that null is passed on unchanged.
        Intent activityIntent = packageManager.getLaunchIntentForPackage(
                context.getPackageName());
        // Stays null when the field is empty or cannot be parsed. In that case showNotification
        // receives no badge number.
        Integer badgeNumber = null;
        String badgeNumberText = owner.badgeNumberInput.getText().toString();

        if (!TextUtils.isEmpty(badgeNumberText)) {
            try {
                // Parses an optional sign followed by digits, so "100" gives 100. Input such as
                // "abc", or a number larger than an int can hold, throws NumberFormatException and
                // is only logged.
                badgeNumber = Integer.valueOf(badgeNumberText);
            } catch (NumberFormatException e) {
                Logger
                        .warn("Invalid badge number: " +
                                                     badgeNumberText,
                                             e);
            }
        }
        PushUtils.showNotification(context, "debug:0", title,
                                   body, activityIntent, badgeNumber);
    }
}
