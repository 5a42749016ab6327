/*
 * Decides which messages are shown, as a Filter over Message. accept checks a message's groups
 * against the shared MsgSettings. filterMessages runs the inherited filter over a copy of the
 * input list.
 */
package se.evrivik.lib.mfr.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MessageFilter
    extends
        lib.common.util.core.Filter<Message>
{
    private final MsgSettings   settings;

    public MessageFilter ()
    {
        // The filter holds the shared MsgSettings instance and reads its group ids on every accept
        // call, so it follows later changes to that instance without being recreated.
        settings    = MsgSettings.getInstance();
    }

    @Override
    public boolean accept (Message message)
    {
        boolean result          = false;
        Set<String> msgGroups   = message.getGroups();
        Set<String> filterGroups;
        // Messages without any group are always shown
        if (msgGroups.isEmpty())
        {
            result  = true;
        }
        else
        {
            filterGroups    = settings.filter.getGroupIds();
            // The loop stops at the first group that matches. A message in groups {a, b} with the
            // filter set {b} is accepted on the second pass.
            for (String msgGroup : msgGroups)
            {
                if (filterGroups.contains(msgGroup))
                {
                    result  = true;
                    break;
                }
                else if (settings.isGroupHidden(msgGroup))
                {
                    result  = true;
                    break;
                }
            }
        }

        return result;
    }

    public List<Message>   filterMessages (List<Message> messages)
    {
        // Copying first means the inherited filter works on a fresh list, and the list passed in
        // is never modified.
        ArrayList<Message> filtered    = new ArrayList<>(messages);

        filter(filtered);

        return filtered;
    }
}
