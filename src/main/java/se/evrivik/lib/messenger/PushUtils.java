package se.evrivik.lib.messenger;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.iid.InstanceIdResult;

import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.TaskManager;
import se.evrivik.lib.mfr.messages.PushMessageHandler;
import se.evrivik.lib.mfr.push.PushHandler;
import se.evrivik.lib.spot.SpotPushHandler;

/**
 * Push support. The app has push when its manifest declares this service (or a subclass of it), see
 * {@link MainActivity#isPushEnabled(Context)}. The FCM token of the device is registered on the MfR server by
 * {@link FcmDeviceRegistrar} and unregistered by {@link FcmUnregistrar}; this class keeps the token that is
 * registered, hands the pushes delivered to it to their handlers and shows the notifications.
 */
public class PushUtils extends FirebaseInstanceIdService
{
    private static final String PREFERENCES = "se.evrivik.lib.mfr.PushUtils";
    private static final String KEY_REGISTRATION_ID = "RegistrationId";
    private static final String KEY_REGISTERED_ON_SERVER = "RegisteredOnServer";
    private static final String NOTIFICATION_CHANNEL_ID = "se.evrivik.lib.mfr.PushUtils.Notifications";

    /**
     * Reads the statistics extras that a notification puts on the intent it opens.
     */
    public static class IntentExtras
    {
        public static String sourceType(Bundle extras)
        {
            return (extras != null) ? extras.getString("sourceType") : null;
        }

        public static String sourceId(Bundle extras)
        {
            return (extras != null) ? extras.getString("sourceId") : null;
        }
    }

    /** The handlers of received pushes, asked in turn until one takes the push; the last one takes any push. */
    private static final PushHandler[] HANDLERS = {new PushMessageHandler(), new SpotPushHandler(), new PushHandler()};

    /**
     * Takes what the platform delivers to the push service: a push message (its data in the extras), a new push
     * token (extra "token"), or the token refresh event.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = (intent != null) ? intent.getAction() : null;

        if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
        {
            handlePush(getApplicationContext(), intent.getExtras());
        }
        else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action))
        {
            onNewToken(getApplicationContext(), intent.getStringExtra("token"));
        }
        else if ("com.google.firebase.INSTANCE_ID_EVENT".equals(action))
        {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Hands the data of a received push to the first handler that takes it.
     *
     * @return true if a handler took the push.
     */
    private static boolean handlePush(Context context, Bundle data)
    {
        for (PushHandler handler : HANDLERS)
        {
            if (handler.handle(context, data))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTokenRefresh()
    {
        final Context context = getApplicationContext();
        final String token = getPushId(context);

        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                onNewToken(context, token);
            }
        });
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean isFirebaseAvailable(Context context)
    {
        return !FirebaseApp.getApps(context.getApplicationContext()).isEmpty();
    }

    /**
     * Fetches the push token of the device and registers it on the server when it is new.
     *
     * @param activity The starting activity.
     */
    public static void register(Activity activity)
    {
        if (!MainActivity.isPushEnabled(activity))
        {
            return;
        }

        if (!isFirebaseAvailable(activity))
        {
            Logger.warn("Firebase is not configured, no push token.");
            return;
        }

        final Context context = activity.getApplicationContext();

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(activity,
            new OnSuccessListener<InstanceIdResult>()
            {
                @Override
                public void onSuccess(InstanceIdResult result)
                {
                    onNewToken(context, result.getToken());
                }
            });
    }

    /**
     * Stores a new push token and registers it on the server, unless it already is.
     */
    static void onNewToken(Context context, String token)
    {
        if (TextUtils.isEmpty(token))
        {
            return;
        }

        if (!token.equals(getRegistrationId(context)))
        {
            getPreferences(context).edit()
                .putString(KEY_REGISTRATION_ID, token)
                .putBoolean(KEY_REGISTERED_ON_SERVER, false)
                .apply();
        }

        if (!getPreferences(context).getBoolean(KEY_REGISTERED_ON_SERVER, false))
        {
            SharedHelperN.getInstance().reset();
            TaskManager.getInstance().schedule(FcmDeviceRegistrar.getInstance(context));
        }
    }

    /**
     * Gets the current push token (FCM registration token) of the device.
     *
     * @return The token, or null if there is none.
     */
    public static String getPushId(Context context)
    {
        if (!isFirebaseAvailable(context))
        {
            return null;
        }

        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Gets the push token that is registered (or to be registered) on the server.
     *
     * @return The token, or an empty string if there is none.
     */
    public static String getRegistrationId(Context context)
    {
        return getPreferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Records whether the push token is registered on the current server.
     */
    public static void setRegisteredOnServer(Context context, boolean registered)
    {
        getPreferences(context).edit().putBoolean(KEY_REGISTERED_ON_SERVER, registered).apply();
    }

    /**
     * Shows a notification.
     *
     * @param tag            Tag of the notification; a new notification with the same tag replaces it.
     * @param title          Title.
     * @param text           Text.
     * @param activityIntent Intent to start when the notification is tapped, or null.
     * @param badgeNumber    Number to show with the notification, or null.
     */
    public static void showNotification(Context context, String tag, String title, String text,
                                        Intent activityIntent, Integer badgeNumber)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.mfr_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.mfr_notification_channel_description));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true);

        if (activityIntent != null)
        {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(context, String.valueOf(tag).hashCode(),
                activityIntent, flags));
        }

        if (badgeNumber != null)
        {
            builder.setNumber(badgeNumber);
        }

        NotificationManagerCompat.from(context).notify(tag, 0, builder.build());
    }
}
