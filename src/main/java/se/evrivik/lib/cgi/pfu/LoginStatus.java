/*
 * Lists the outcomes of a PFU login, each bound to an integer code, and maps codes back to
 * outcomes and outcomes to message string resources.
 */
package se.evrivik.lib.cgi.pfu;

public enum LoginStatus {

    Ok(0),
    NoService(10),
    AccountLocked(20),
    AuthFailed(30),
    AmbiguousUser(40),
    ParseFailed(-2),
    Unknown(-1);

    private final int code;

    LoginStatus(final int code) {
        this.code = code;
    }

    /**
     * Linear scan over all constants; a code with no match, such as 50, yields Unknown, as does -1
     * itself.
     */
    public static LoginStatus fromCode(final int code) {
        for (final LoginStatus status : values()) {
            if (status.getCode() == code) {
                return status;
            }
        }

        return Unknown;
    }

    public int getMessageResId() {
        switch (this) {
            case Ok:
                return R.string.cgi_pfu_login_ok;
            case NoService:
                return R.string.cgi_pfu_login_error_no_service;
            case AccountLocked:
                return R.string.cgi_pfu_login_error_account_locked;
            case AuthFailed:
                return R.string.cgi_pfu_login_error_auth_failed;
            case AmbiguousUser:
                return R.string.cgi_pfu_login_error_ambiguous_user;
            case ParseFailed:
                return R.string.cgi_pfu_login_error_parse_failed;
            // Only Unknown reaches here, so its -1 is not a resource id and must be checked before
            // use.
            default:
                return -1;
        }
    }

    public int getCode() {
        return code;
    }
}
