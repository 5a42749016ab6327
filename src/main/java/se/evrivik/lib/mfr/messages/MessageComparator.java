package se.evrivik.lib.mfr.messages;

import java.util.Comparator;

/**
 * Orders the message box queue: newest message first (by creation time, then by id).
 */
class MessageComparator implements Comparator<Message> {
    final MsgBoxController box;

    MessageComparator(MsgBoxController box) {
        this.box = box;
    }

    @Override
    public int compare(Message a, Message b) {
        int result = compareText(b.getCreated(), a.getCreated());

        if (result == 0) {
            result = compareIds(b.getId(), a.getId());
        }
        return result;
    }

    private static int compareText(String a, String b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    private static int compareIds(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return compareText(a, b);
        }
    }
}
