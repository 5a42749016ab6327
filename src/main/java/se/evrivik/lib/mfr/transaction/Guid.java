package se.evrivik.lib.mfr.transaction;

import se.evrivik.lib.common.log.Logger;

/**
 * Identifies an object by a type and a value, optionally extended with a sub id that tells
 * apart transactions relating to the same object. The separator characters "_" and "/" are
 * discarded from the type, value and sub id parameters.
 */

public class Guid {
    private final String type;
    private final String value;
    private final String subId;
    private final Guid base;

    /** A guid with a sub id gets a base guid made from its type and value only. */
    private Guid(String type, String value, String subId) {
        // Separators are stripped so that toString output always parses back to an equal Guid.
        this.type = stripSeparators(type);
        this.value = stripSeparators(value);
        this.subId = stripSeparators(subId);

        // A guid with a sub id gets a distinct base. A guid without one is its own base.
        if (subId != null) {
            base = new Guid(type, value, null);
        } else {
            base = this;
        }
    }

    public Guid getBase() {
        return base;
    }

    private String cachedString;

    /** Parse a payload GUID string into separate parameters. */
    public static Guid parse(String guid) {
        if (guid == null)
            return null;

        // For example, "order_42/7" gives type "order", value "42" and sub id "7". Segments after
        // a second "/" are dropped.
        String[] p = guid.split("/");
        String typeValue = p[0];
        String subId = p.length > 1 ? p[1] : null;

        p = typeValue.split("_");
        // Rejects strings with more than one "_" as well as strings that have none. "order_"
        // splits into a single part and is rejected too.
        if (p.length != 2) {
            Logger.error("Invalid GUID string value: " + guid);
            return null;
        }

        return new Guid(p[0], p[1], subId);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Guid) {
            Guid oj = (Guid)other;
            return matches(oj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same fields that matches compares, so equal guids get equal hashes.
        int hash = type.hashCode() ^ value.hashCode();

        if (subId != null)
            hash ^= subId.hashCode();

        return hash;
    }

    @Override
    public String toString() {
        // Cached because all fields are final and the string cannot change.
        if (cachedString == null) {
            cachedString = String.format("%s%s%s", type, "_", value);
            if (subId != null)
                cachedString = String.format("%s%s%s", cachedString,
                        "/", subId);
        }

        return cachedString;
    }

    public static Guid create(String type, String value) {
        if (type == null || value == null)
            return null;

        return new Guid(type, value, null);
    }

    public static Guid withSubId(Guid guid, String subId) {
        if (guid == null || subId == null)
            return null;

        return new Guid(guid.type, guid.value, subId);
    }

    /**
     * Remove special characters that will instead be assigned to separate parameters.
     */
    public static String stripSeparators(String value) {
        if (value == null)
            return null;

        return value.replace("_", "")
                .replace("/", "");
    }

    /**
     * Test if this guid matches another one.
     */
    public boolean matches(Guid other) {
        if (!type.equals(other.type))
            return false;

        if (!value.equals(other.value))
            return false;

        if (subId != null) {
            if (other.subId == null || !subId.equals(other.subId))
                return false;
        } else if (other.subId != null) {
            return false;
        }

        return true;
    }
}
