package se.evrivik.lib.mfr.auth;

public interface  AuthListener { void onSuccess(); void onFailure(); }
