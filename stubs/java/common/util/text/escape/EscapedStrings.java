/*
 * Stand-in for the maker's utility library (not served by any registry): joins and splits escaped value lists.
 */
package common.util.text.escape;

import java.util.Collection;

public final class EscapedStrings {

    private EscapedStrings() {
    }

    public static String join(Collection<String> values, char escape, char separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == escape || c == separator) {
                    sb.append(escape);
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static void split(Collection<String> out, String joined, char escape, char separator) {
        if (joined == null || joined.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < joined.length(); i++) {
            char c = joined.charAt(i);
            if (c == escape && i + 1 < joined.length()) {
                sb.append(joined.charAt(++i));
            } else if (c == separator) {
                out.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        out.add(sb.toString());
    }
}
