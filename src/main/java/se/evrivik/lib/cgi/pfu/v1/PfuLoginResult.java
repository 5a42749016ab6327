/*
 * Maps the integer result codes passed between PfuLoginTask and its callers to named outcomes and
 * their user messages. Server ErrorCode values 0, 10, 20 and 30 match directly. ParseFailed (-2)
 * marks an unreadable reply, and Unknown (-1) stands for any value that matches nothing.
 */
package se.evrivik.lib.cgi.pfu.v1;

import se.evrivik.lib.cgi.pfu.R;

//--------------------------------------------------------------------------------------------------

/**
 * Represents the result codes of a PFU login request.
 */
public enum PfuLoginResult
{
    Ok(0),
    NoService(10),
    AccountLocked(20),
    WrongUserOrPassword(30),
    ParseFailed(-2),
    Unknown(-1);

    private final int code;

    //----------------------------------------------------------------------------------------------
    PfuLoginResult(final int code)
    {
        this.code = code;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Returns the PfuLoginResult value for the specified code.
     */
    public static PfuLoginResult fromCode(int code)
    {
        // Linear search over all constants. Any code without a match, such as an HTTP status like
        // 200, yields Unknown rather than null.
        for (PfuLoginResult phase : values()) if (phase.getCode() == code) return phase;
        return Unknown;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Returns the resource ID for the message representing the login response.
     */
    public int getMessageResId()
    {
        switch (this)
        {
            case Ok:
                return R.string.cgi_pfu_login_ok;
            case NoService:
                return R.string.cgi_pfu_login_error_no_service;
            case AccountLocked:
                return R.string.cgi_pfu_login_error_account_locked;
            case WrongUserOrPassword:
                return R.string.cgi_pfu_login_error_auth_failed;
            case ParseFailed:
                return R.string.cgi_pfu_login_error_parse_failed;
            default:
                // Unknown gets -1, which is not a valid resource id, so callers must handle it
                // before looking up a string.
                return -1;
        }
    }

    //----------------------------------------------------------------------------------------------
    public int getCode()
    {
        return code;
    }
}
