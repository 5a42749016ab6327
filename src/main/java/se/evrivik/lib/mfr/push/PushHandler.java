package se.evrivik.lib.mfr.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import se.evrivik.lib.messenger.MainActivity;
import se.evrivik.lib.messenger.PushUtils;
import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.PluginType;

/**
 * Turns the data of a push message into a notification that opens the app, or the plugin that the push is
 * about. Subclasses pick the pushes they handle and give them their own title, text and launch URI.
 * The push data holds "type", and as the case may be "id" (the id of the thing pushed), "title", "text" and
 * "uri".
 */
public class PushHandler
{
    /**
     * The type of the push.
     */
    public static String getPushType(Bundle data)
    {
        return (data != null) ? data.getString("type") : null;
    }

    /**
     * The id of the pushed message or item.
     */
    public static String getMessageId(Bundle data)
    {
        return (data != null) ? data.getString("id") : null;
    }

    /**
     * Builds a launch URI that opens a plugin.
     *
     * @param type   Plugin type.
     * @param appId  Internal app id of the plugin (internal plugins), or null.
     * @param params Further query parameters ("name=value&..."), or null.
     */
    public static Uri buildUri(Context context, PluginType type, String appId, String params)
    {
        final StringBuilder uri = new StringBuilder(context.getPackageName()).append("://plugin?type=")
                .append(type.name());

        if (appId != null)
        {
            uri.append("&internal_app_id=").append(Uri.encode(appId));
        }
        if (params != null && params.length() > 0)
        {
            uri.append('&').append(params);
        }
        return Uri.parse(uri.toString());
    }

    /**
     * Shows the notification of the push.
     *
     * @return true if the push was handled.
     */
    public boolean handle(Context context, Bundle data)
    {
        final Intent intent = new Intent(context, MainActivity.class);
        final Uri uri = getUri(context, data);

        if (uri != null)
        {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
        }
        intent.putExtra("sourceType", getPushType(data));
        intent.putExtra("sourceId", getMessageId(data));

        PushUtils.showNotification(context, getPushType(data) + ":" + getMessageId(data),
                getTitle(context, data), getNotificationText(context, data), intent, null);
        return true;
    }

    protected String getTitle(Context context, Bundle data)
    {
        final String title = data.getString("title");

        return (title != null) ? title : context.getString(R.string.push_notification_unknown_title);
    }

    protected String getNotificationText(Context context, Bundle data)
    {
        final String text = data.getString("text");

        return (text != null) ? text : context.getString(R.string.push_notification_unknown_text);
    }

    protected Uri getUri(Context context, Bundle data)
    {
        final String uri = data.getString("uri");

        return (uri != null) ? Uri.parse(uri) : null;
    }
}
