/*
 * Handles push payloads whose type is "message" and reports all others as not handled. For a
 * message push it reuses PushHandler's handling but supplies its own notification title and a URI
 * that opens the message internally. For any other bundle, the title and URI overrides fall back
 * to PushHandler.
 */
package se.evrivik.lib.mfr.messages;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import se.evrivik.lib.messenger.R;
import se.evrivik.lib.mfr.plugin.PluginType;
import se.evrivik.lib.mfr.push.PushHandler;

public class PushMessageHandler
    extends
        PushHandler
{

    private static boolean isMessagePush (Bundle bundle)
    {
        boolean result  = false;
        String  type    = PushHandler.getPushType(bundle);

        // Comparing from the constant side treats a null type as not a message push.
        if ("message".equals(type))
        {
            result  = true;
        }

        return result;
    }

    @Override
    public boolean handle(Context context, Bundle bundle)
    {
        boolean result  = false;

        // Only message pushes go to the base handling; false tells the caller this handler did not
        // take the bundle.
        if (isMessagePush(bundle))
        {
            super.handle(context, bundle);
            result = true;
        }

        return result;
    }

    @Override
    protected String getTitle(Context context, Bundle bundle)
    {
        String title;

        if (isMessagePush(bundle))
        {
            title = context.getString(R.string.push_notification_msg_title);
        }
        else
        {
            title = super.getTitle(context, bundle);
        }

        return title;
    }

    @Override
    protected Uri getUri(Context context, Bundle bundle)
    {
        Uri uri;

        if (isMessagePush(bundle))
        {
            PluginType type = PluginType.INTERNAL;
            // The message id becomes a key=value fragment, e.g. id 42 gives
            // "se.evrivik.lib.mfr.MsgDetailsFragment.MsgId=42". MessageHistoryFragment puts the
            // same key in its navigation arguments.
            String fragment =
                "se.evrivik.lib.mfr.MsgDetailsFragment.MsgId=" +
                PushHandler.getMessageId(bundle)
            ;

            uri = PushHandler.buildUri(
                context, type, "InternalMessage", fragment
            );
        }
        else
        {
            uri = super.getUri(context, bundle);
        }

        return uri;
    }
}
