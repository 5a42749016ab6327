/*
 * Holds a PFU login's credential type plus a nested BankID input and user/password credentials,
 * and converts them to and from one colon-separated string. format writes the type name, the
 * username and the Base64 of each inner object's own format output; decode splits the same layout
 * and hands each Base64-decoded part to the existing inner objects. Personal number and auto-start
 * are delegated to the BankID input, while the signature and OCSP response are kept only in
 * memory.
 */
package se.evrivik.lib.cgi.pfu;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import se.evrivik.lib.cgi.bankid.LoginInput;
import se.evrivik.lib.common.log.Logger;
import se.evrivik.lib.mfr.auth.Credentials;

/**
 * Login input for the PFU service: the chosen login type together with BankID and
 * user/password credentials.
 */
public class PfuCredentials
        extends LoginInput {

    private CredentialType type;
    /**
     * decode writes into both inner objects in place rather than replacing them, so they must
     * already exist.
     */
    private LoginInput     bankIdCredentials;
    private Credentials    userPasswordCredentials;
    private String         username;
    /**
     * Neither this nor the OCSP response is part of format, so both are lost across a
     * format/decode round trip.
     */
    private String         bankIdSignature;
    private String         ocspResponse;

    public enum CredentialType {BankId, BankIdTest, UserPassword}

    public PfuCredentials() {
        this(CredentialType.BankId);
    }

    public PfuCredentials(final CredentialType type) {
        this(type, null, new LoginInput(), new Credentials());
    }

    public PfuCredentials(final CredentialType loginType,
                          final String username,
                          final LoginInput bankIdCredentials,
                          final Credentials userPasswordCredentials) {
        this.type = loginType;
        this.username = username;
        this.bankIdCredentials = bankIdCredentials;
        this.userPasswordCredentials = userPasswordCredentials;
    }

    @Override
    public String getPersonalNumber() {
        return bankIdCredentials.getPersonalNumber();
    }

    @Override
    public boolean isAutoStart() {
        return bankIdCredentials.isAutoStart();
    }

    public CredentialType getType() {
        return type;
    }

    public String getOcspResponse() {
        return ocspResponse;
    }

    public void setOcspResponse(final String ocspResponse) {
        this.ocspResponse = ocspResponse;
    }

    @Override
    public void decode(final String input) {
        try {
            // TextUtils.split keeps empty fields, so "BankId::<b64>:" yields four parts with an
            // empty username and an empty user/password part; Base64 never contains ':', but a
            // username that does would shift the later fields.
            String[] fields = TextUtils.split(input, ":");

            // Extract the fixed elements:
            this.type = CredentialType.valueOf(fields[0]);
            // format writes a null username as "", so after a round trip it comes back as an empty
            // string.
            this.username = fields[1];

            // Extract and decode the inner credentials of each type:
            String bankIdJson     = fields[2];
            String userPwdJson    = fields[3];

            bankIdCredentials.decode(new String(Base64.decode(bankIdJson, Base64.NO_WRAP), "UTF-8"));
            userPasswordCredentials.decode(new String(Base64.decode(userPwdJson, Base64.NO_WRAP), "UTF-8"));

        } catch (Exception e) {
            // Too few fields or an unknown type name land here after earlier fields may already be
            // assigned, for example the type set but both inner inputs unchanged.
            Logger.error("Error decoding credentials", e);
        }
    }

    @Override
    public String format(final boolean forStorage) {
        String nativeBankId = bankIdCredentials.format(forStorage);
        byte[] bankIdBytes = new byte[0];

        try {
            bankIdBytes = nativeBankId.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            Logger.error("UTF-8 not available?!", e);
            // Falls back to the platform default charset so the BankID part is still encoded.
            bankIdBytes = nativeBankId.getBytes();
        }

        String nativeUserPwd = userPasswordCredentials.format(forStorage);
        byte[] userPwdBytes = new byte[0];

        // A null user/password format leaves an empty byte array, which encodes to an empty fourth
        // field.
        if (nativeUserPwd != null) {
            try {
                userPwdBytes = nativeUserPwd.getBytes("UTF-8");
            } catch (final UnsupportedEncodingException e) {
                Logger.error("UTF-8 not available?!", e);
                userPwdBytes = nativeUserPwd.getBytes();
            }
        }

        return TextUtils.join(":",
                              new String[]{
                                      this.type.name(),
                                      this.username == null
                                      ? ""
                                      : this.username,
                                      Base64.encodeToString(bankIdBytes, Base64.NO_WRAP),
                                      Base64.encodeToString(userPwdBytes, Base64.NO_WRAP)
                              });
    }

    public String getBankIdSignature() {
        return bankIdSignature;
    }

    public void setBankIdSignature(final String bankIdSignature) {
        this.bankIdSignature = bankIdSignature;
    }

    /**
     * Never null: a missing username reads as "", matching what format writes.
     */
    public String getUsername() {
        return username == null
               ? ""
               : username;
    }

    public String getUserPasswordPassword() {
        return userPasswordCredentials.password;
    }

    public String getUserPasswordUsername() {
        return userPasswordCredentials.login;
    }
}
