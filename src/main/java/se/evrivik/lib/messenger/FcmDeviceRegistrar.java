package se.evrivik.lib.messenger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import se.evrivik.lib.common.net.BaseRequestFactory;
import se.evrivik.lib.common.net.HttpRequestFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.task.Resource;
import se.evrivik.lib.common.task.Task;

// The registration identifier is read from {@link PushUtils}, the device
// metadata payload is built and transmitted to the backend using the URL
// described by {@code mfr_push_registration_url_fmt}.  Whether the
// registration succeeded is stored through {@link PushUtils}.

/**
 * Handles registration of FCM push devices on the server.
 */
public class FcmDeviceRegistrar extends Task
{
    /**
     * This instance is created lazily by getInstance and is never cleared here.
     */
    private static FcmDeviceRegistrar instance;
    private final Context context;

    /**
     * Private constructor to ensure that only one instance of this class
     * is created.
     *
     * @param context A valid {@link Context}.
     */
    private FcmDeviceRegistrar(Context context)
    {
        this.context = context;
        // Registration waits on DefaultPreferences and SharedHelperN before onDependenciesReady
        // sends anything.
        setDependencies(new Resource[]{DefaultPreferences.getInstance()});
        setDependency(SharedHelperN.getInstance());
    }

    /**
     * Only the first call's context is kept. Later calls return the existing instance and ignore
     * their argument.
     */
    public static FcmDeviceRegistrar getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new FcmDeviceRegistrar(context);
        }

        return instance;
    }

    @Override
    public void onDependenciesReady()
    {
        final String registrationId = PushUtils.getRegistrationId(this.context);

        // A null or empty registration id fails the task without contacting the server.
        if (TextUtils.isEmpty(registrationId))
        {
            Logger.debug("Registration not possible - missing "
                + "registrationId");
            fail();
        } else
        {
            // Dependencies met
            registerOnServer(this.context, registrationId);
        }
    }

    private void registerOnServer(final Context context, final String registrationId)
    {
        final HttpRequestFactory factory = new HttpRequestFactory(CompanyHeaderConnection.getInstance(context));

        Logger.debug("Attempting to register FCM device on server: "
            + "registrationId=" + registrationId);
        final Map<String, String> info = new HashMap<>();
        addDeviceInfo(context, registrationId, info);

        final String serverHost = ((MfrApplication) context.getApplicationContext()).getServerHost();
        factory.send(factory.createPostForm(Uri.parse(context.getString
            (R.string.mfr_push_registration_url_fmt, serverHost)), info),
            new BaseRequestFactory.ResponseCallback()
            {
                @Override
                public void onResponse(String response)
                {
                    // Only a null response counts as failure. Any non-null body, even an empty
                    // one, is success. The outcome is stored through PushUtils before complete or
                    // fail is called.
                    final boolean success = response != null;
                    PushUtils.setRegisteredOnServer(context, success);

                    if (success)
                    {
                        // Device registered
                        complete();
                        Logger.debug("FCM device registered on server: registrationId="
                            + registrationId);
                    } else
                    {
                        fail();
                        Logger.error("Could not register FCM device "
                            + "on server: registrationId=" + registrationId);
                    }
                }
            });
    }

    /**
     * Retrieves all available device/application details from the context
     * and adds them to the supplied map.
     *
     * @param context      Any context.
     * @param registrationId    The registration identifier associated with the
     *                     device.
     * @param info         The map to which all device/application details
     *                     will be added.
     */
    private static void addDeviceInfo(Context context, String registrationId, Map<String, String> info)
    {
        // The application context must be an MfrApplication, or this cast throws
        // ClassCastException.
        info.put("company_name", ((MfrApplication) context.getApplicationContext()).getClientId());
        info.put("type", "FCM");
        info.put("identifier", registrationId);
        info.put("locale", Locale.getDefault().toString());
        // Locale.US keeps the number formatting fixed regardless of the default locale. For
        // example, codename "REL", release "13" and SDK 33 give "REL 13 (33)".
        info.put("sw", String.format(Locale.US, "%s %s (%d)", Build.VERSION.CODENAME, Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        info.put("hw", String.format(Locale.US, "%s %s (%s)", Build.MANUFACTURER, Build.MODEL, Build.BRAND));

        try
        {
            final PackageInfo p = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The version code comes first, then the name. For example, code 42 and name "1.2.0"
            // give "42 (1.2.0)".
            info.put("version", String.format(Locale.US, "%s (%s)", p.versionCode, p.versionName));
        } catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, the form is still sent, only without a version field.
            Logger.warn("Could not get package info", e);
        }
    }
}
