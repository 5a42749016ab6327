package se.evrivik.lib.mfr.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.util.text.escape.EscapedStrings;
import se.evrivik.lib.common.JsonUtils;
import se.evrivik.lib.common.json.JsonDataFactory;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.common.net.Identifiable;
import se.evrivik.lib.messenger.MfrApplication;
import se.evrivik.lib.messenger.MfrViewIds;
import se.evrivik.lib.messenger.PrefixedPreferences;
import se.evrivik.lib.messenger.R;

/**
 * A message sent to the device through the message plugin. The read and alerted state of the messages is kept
 * on the device.
 */
public class Message
    implements
        Identifiable<Message>
{
    /** What the text of a message holds. */
    public enum MessageType
    {
        /** Plain text. */
        TEXT,
        /** A URI shown inside the app. */
        WEBAPP_URI,
        /** A URI opened by another app. */
        EXTERNAL_URI
    }

    /**
     * Both id sets are stored through PrefixedPreferences, so each server profile keeps its own
     * read and alerted state.
     */
    private static final String KEY_READ_IDS    = "se.evrivik.lib.mfr.messages.Message.ReadIds";

    private static final String KEY_ALERTED_IDS = "se.evrivik.lib.mfr.messages.Message.AlertedIds";

    private static JsonDataFactory<Message> store;

    private String      id;

    private MessageType type;

    private String      title;

    private String      text;

    private String      created;

    private boolean     urgent;

    /** Group id to group label, in the order sent. */
    private final LinkedHashMap<String, String> groups = new LinkedHashMap<>();

    /**
     * Parses a message: {"Message": {id, type, title, text, created, urgent}, "Messagegroup": [{id, name, label}]}.
     */
    public Message (JSONObject json)
        throws
            JSONException
    {
        JSONObject  message = json.getJSONObject("Message");
        String      typeName;

        id          = JsonUtils.getStringOrNull(message, "id");
        title       = JsonUtils.getStringOrNull(message, "title");
        text        = JsonUtils.getStringOrNull(message, "text");
        created     = JsonUtils.getStringOrNull(message, "created");
        // A missing or zero "urgent" gives false, and any other integer gives true.
        urgent      = message.optInt("urgent") != 0;
        typeName    = JsonUtils.getStringOrNull(message, "type");

        // A missing type makes toUpperCase throw, and an unknown name makes valueOf throw. Both
        // show the message as TEXT. Locale.US keeps uppercasing locale-independent, so
        // "webapp_uri" maps to WEBAPP_URI.
        try
        {
            type    = MessageType.valueOf(typeName.toUpperCase(Locale.US));
        }
        catch (Exception e)
        {
            Logger.warn("Unknown message type '" + typeName + "' of message " + id + ", shown as text");
            type    = MessageType.TEXT;
        }

        // "Messagegroup" is optional; without it the message has no groups and an empty target.
        JSONArray   jGroups = json.optJSONArray("Messagegroup");

        if (jGroups != null)
        {
            for (int i = 0; i < jGroups.length(); i++)
            {
                JSONObject  group   = jGroups.getJSONObject(i);
                String      label   = JsonUtils.getStringOrNull(group, "label");

                // Falls back to the group's name when it has no label.
                if (label == null)
                {
                    label   = JsonUtils.getStringOrNull(group, "name");
                }
                // A repeated group id keeps its first position but takes the later label.
                groups.put(JsonUtils.getStringOrNull(group, "id"), label);
            }
        }
    }

    /**
     * The parser of the message list, {"messages": [...]}.
     */
    public static JsonDataFactory<Message> getStore ()
    {
        if (store == null)
        {
            store   = new MessageListLoader("messages");
        }

        return store;
    }

    @Override
    public String getId ()
    {
        return id;
    }

    public MessageType getType ()
    {
        return type;
    }

    public String getTitle ()
    {
        return title;
    }

    public String getText ()
    {
        return text;
    }

    public String getCreated ()
    {
        return created;
    }

    public boolean isUrgent ()
    {
        return urgent;
    }

    /**
     * The ids of the message groups the message was sent to.
     */
    public Set<String> getGroups ()
    {
        // This is a live view of groups. It reflects later copyFrom calls, and removing from it
        // removes the group.
        return groups.keySet();
    }

    @Override
    public void copyFrom (Message source)
    {
        id          = source.id;
        type        = source.type;
        title       = source.title;
        text        = source.text;
        created     = source.created;
        urgent      = source.urgent;
        // Cleared first so no groups from the previous content remain.
        groups.clear();
        groups.putAll(source.groups);
    }

    /**
     * Shows the message in a view holding any of the text views title, text, time and target, and the view
     * unread_icon.
     *
     * @param view          The message view.
     * @param context       Context for resources.
     * @param summary       If true the text is cut to one line.
     * @param read          If the message has been read.
     * @param showReadState If true the unread icon is shown for unread messages.
     */
    public void bindView (View view, Context context, boolean summary, boolean read, boolean showReadState)
    {
        setText(view, MfrViewIds.title, title);
        setText(view, MfrViewIds.time, created);
        setText(view, MfrViewIds.target, formatTarget(context));

        TextView    textView    = view.findViewById(MfrViewIds.text);

        if (textView != null)
        {
            textView.setText(text);
            textView.setSingleLine(summary);
            // A null ellipsize removes truncation left by an earlier summary binding of the same
            // view.
            textView.setEllipsize(summary ? TextUtils.TruncateAt.END : null);
        }

        View    unreadIcon  = view.findViewById(MfrViewIds.unread_icon);

        if (unreadIcon != null)
        {
            // The icon is visible only when read state is shown and the message is unread;
            // otherwise it takes no space.
            unreadIcon.setVisibility(showReadState && !read ? View.VISIBLE : View.GONE);
        }
    }

    private String formatTarget (Context context)
    {
        // With one group the target is that group's label. With more, it is the first label plus
        // the number of others, so three groups give the first label and 2.
        if (groups.isEmpty())
        {
            return "";
        }

        // The first group in the order sent, since groups is a LinkedHashMap.
        String  first   = groups.values().iterator().next();

        if (groups.size() == 1)
        {
            return context.getString(R.string.msg_target_group_single_fmt, first);
        }

        return context.getString(R.string.msg_target_group_multiple_fmt, first, groups.size() - 1);
    }

    private static void setText (View view, int id, String value)
    {
        TextView    textView    = view.findViewById(id);

        if (textView != null)
        {
            textView.setText(value);
        }
    }

    // Read and alerted state, kept in the preferences of the current server profile.

    public boolean isRead (Context context)
    {
        // Loads and parses the stored id set on every call.
        return loadIds(context, KEY_READ_IDS).contains(id);
    }

    public void markRead (Context context)
    {
        addReadId(context, id);
    }

    /**
     * Marks the message with the given id as read.
     */
    public static void addReadId (Context context, String msgId)
    {
        addId(context, KEY_READ_IDS, msgId);
    }

    /**
     * True once the message has been shown in the message box.
     */
    public boolean isAlerted (Context context)
    {
        return loadIds(context, KEY_ALERTED_IDS).contains(id);
    }

    public void markAlerted (Context context)
    {
        addId(context, KEY_ALERTED_IDS, id);
    }

    /**
     * Forgets which messages have been read and alerted.
     */
    public static void clearStoredIds (Context context)
    {
        PrefixedPreferences prefs   = getPreferences(context);

        // Removes the state only for the current server profile.
        prefs.remove(KEY_READ_IDS);
        prefs.remove(KEY_ALERTED_IDS);
    }

    /**
     * Forgets the read and alerted state of messages that are no longer in the message list.
     *
     * @param messages The current message list; an empty list (nothing loaded) keeps everything.
     */
    public static void pruneRead (Context context, List<Message> messages)
    {
        // A null or empty list returns early, so an empty load never wipes the stored state.
        if (messages == null || messages.isEmpty())
        {
            return;
        }

        Set<String> current = new HashSet<>();

        for (Message message : messages)
        {
            current.add(message.getId());
        }

        pruneIds(context, KEY_READ_IDS, current);
        pruneIds(context, KEY_ALERTED_IDS, current);
    }

    private static void pruneIds (Context context, String key, Set<String> keep)
    {
        Set<String> ids = loadIds(context, key);

        // retainAll returns true only when ids were dropped, so storage is written only on change.
        if (ids.retainAll(keep))
        {
            saveIds(context, key, ids);
        }
    }

    private static void addId (Context context, String key, String msgId)
    {
        Set<String> ids = loadIds(context, key);

        // A null id is ignored, and an id already present causes no write.
        if (msgId != null && ids.add(msgId))
        {
            saveIds(context, key, ids);
        }
    }

    private static PrefixedPreferences getPreferences (Context context)
    {
        // The application context must be an MfrApplication, or this cast throws.
        return ((MfrApplication) context.getApplicationContext()).getPreferences();
    }

    private static Set<String> loadIds (Context context, String key)
    {
        Set<String> ids = new HashSet<>();

        // Ids are kept as one string, joined by ',' with '\\' as the escape character.
        EscapedStrings.split(ids, getPreferences(context).getString(key, null), '\\', ',');

        return ids;
    }

    private static void saveIds (Context context, String key, Set<String> ids)
    {
        // Written under the current profile prefix, so switching profiles changes which set is
        // read.
        getPreferences(context).putString(key, EscapedStrings.join(ids, '\\', ','));
    }
}
