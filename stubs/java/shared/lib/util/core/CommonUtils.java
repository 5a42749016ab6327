/*
 * Stand-in for the maker's utility library (not served by any registry): static helpers, written from their callers.
 */
package shared.lib.util.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CommonUtils {

    /** Tells how two lists' items relate and hears what a merge changed. */
    public interface DiffCallback<T> {
        boolean isSameItem(T item1, T item2);

        boolean hasSameContent(T item1, T item2);

        void onItemAdded(T item);

        void onItemRemoved(T item);
    }

    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    private CommonUtils() {
    }

    public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Makes target hold source's items in source's order; an item of target that is the same item with the same
     * content as one of source is kept. Returns true if target changed.
     */
    public static <T> boolean mergeLists(List<T> target, List<T> source, DiffCallback<T> callback) {
        boolean changed = target.size() != source.size();
        for (T old : target) {
            T match = find(source, old, callback);
            if (match == null) {
                callback.onItemRemoved(old);
            }
        }
        Object[] merged = new Object[source.size()];
        for (int i = 0; i < source.size(); i++) {
            T item = source.get(i);
            T old = find(target, item, callback);
            if (old == null) {
                callback.onItemAdded(item);
                merged[i] = item;
                changed = true;
            } else if (callback.hasSameContent(old, item)) {
                merged[i] = old;
                changed |= i >= target.size() || target.get(i) != old;
            } else {
                callback.onItemRemoved(old);
                callback.onItemAdded(item);
                merged[i] = item;
                changed = true;
            }
        }
        target.clear();
        for (Object item : merged) {
            @SuppressWarnings("unchecked") T t = (T) item;
            target.add(t);
        }
        return changed;
    }

    private static <T> T find(List<T> list, T item, DiffCallback<T> callback) {
        for (T candidate : list) {
            if (callback.isSameItem(candidate, item)) {
                return candidate;
            }
        }
        return null;
    }

    /** Replaces each {NAME} of the template whose NAME is a key of tokens by its value. */
    public static String expandTokens(String template, Map<String, String> tokens) {
        String result = template;
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            result = result.replace("{" + token.getKey() + "}", token.getValue() == null ? "" : token.getValue());
        }
        return result;
    }

    /** Replaces the HTML character entities of the text by the characters they stand for. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String c;
            switch (e) {
                case "amp": c = "&"; break;
                case "lt": c = "<"; break;
                case "gt": c = ">"; break;
                case "quot": c = "\""; break;
                case "apos": c = "'"; break;
                default:
                    int code = e.charAt(1) == 'x' || e.charAt(1) == 'X'
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    c = new String(Character.toChars(code));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** SHA-1 digest of the text's UTF-8 bytes. */
    public static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
