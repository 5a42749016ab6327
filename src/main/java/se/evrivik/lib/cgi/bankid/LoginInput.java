package se.evrivik.lib.cgi.bankid;

import se.evrivik.lib.mfr.auth.Formatter;

/**
 * The user input of a BankID login: the personal number and whether the BankID
 * app is to be started on this device.
 */
public class LoginInput implements Formatter {

    private String personalNumber;

    private boolean autoStart;

    public LoginInput() {
    }

    public LoginInput(String personalNumber, boolean autoStart) {
        this.personalNumber = personalNumber;
        this.autoStart = autoStart;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Restores the input from the string made by {@link #format(boolean)}.
     */
    @Override
    public void decode(String payload) {
        if (payload == null) {
            return;
        }
        int ix = payload.indexOf(':');
        if (ix == -1) {
            personalNumber = payload;
            autoStart = false;
        } else {
            autoStart = "1".equals(payload.substring(0, ix));
            personalNumber = payload.substring(ix + 1);
        }
    }

    /**
     * @return "&lt;autostart 0/1&gt;:&lt;personal number&gt;", never null.
     */
    @Override
    public String format(boolean encode) {
        return (autoStart ? "1" : "0") + ':' + (personalNumber == null ? "" : personalNumber);
    }
}
