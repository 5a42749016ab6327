package se.evrivik.lib.mfr.auth;

/**
 * Used to communicate what type of action was taken.
 * @see AuthFragment
 */
public enum AuthResult
{
    /** Plugin was unlocked. */
    LOGGED_IN,
    /** Plugin was locked. */
    LOGGED_OUT,
    /** User cancelled the authentication. */
    CANCELLED,
    /**
     * Not handled by AuthRegistry.onAuthResult(); stored data is left as it is.
     */
    INVALID_CREDENTIALS,
    SERVER_ERROR,
}
