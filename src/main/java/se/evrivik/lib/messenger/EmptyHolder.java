/*
 * Declares an empty package-private class with no members or behaviour.
 */
package se.evrivik.lib.messenger;

class EmptyHolder
{
}
