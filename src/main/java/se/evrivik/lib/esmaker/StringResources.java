/*
 * Exposes two plural resource ids as public int constants under plain names that match R.plurals.
 */
package se.evrivik.lib.esmaker;

@SuppressWarnings({"squid:S1192", "unused", "SpellCheckingInspection"})
public final class StringResources {
    public static final int esmaker_question_required_interval_fmt = R.plurals.esmaker_question_required_interval_fmt;
    public static final int esmaker_question_required_nr_fmt = R.plurals.esmaker_question_required_nr_fmt;
}
