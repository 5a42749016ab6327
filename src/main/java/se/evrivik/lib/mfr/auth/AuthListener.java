/*
 * Callback with two notifications: an auth flow was cancelled, or it completed.
 */
package se.evrivik.lib.mfr.auth;

public interface  AuthListener { void onCancelled(); void onCompleted(); }
