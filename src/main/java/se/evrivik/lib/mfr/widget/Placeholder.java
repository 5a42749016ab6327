/*
 * Declares an empty package-private class with no members.
 */
package se.evrivik.lib.mfr.widget;

class Placeholder {
}
