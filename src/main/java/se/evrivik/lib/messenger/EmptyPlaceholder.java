/*
 * Declares an empty, package-private class with no fields or methods.
 */
package se.evrivik.lib.messenger;

class EmptyPlaceholder
{
}
