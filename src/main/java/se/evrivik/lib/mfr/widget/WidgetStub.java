/*
 * Empty package-private class with no fields or methods.
 */
package se.evrivik.lib.mfr.widget;

class WidgetStub {

}
