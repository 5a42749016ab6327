/*
 * Maps BankID certificate attribute names to typed fields, and lookups by name ignore case.
 */
package se.evrivik.lib.cgi.bankid;

public enum CertField {
    PersonalNumber ("Subject.SerialNumber"),
    GivenName      ("Subject.GivenName"),
    Surname        ("Subject.Surname"),
    Name           ("Subject.CommonName"),
    NotBefore      ("notBefore"),
    NotAfter       ("Expiredate"),

    IpAddress      ("ipAddress"),
    ;

    private final String attributeName;
    CertField(String attributeName) {
        this.attributeName = attributeName;
    }

    /**
     * Scans every constant in order and returns null when none matches; for example,
     * "subject.surname" gives Surname.
     */
    public static CertField fromAttributeName(String attributeName) {
        for (CertField field : values()) {
            if (field.attributeName.equalsIgnoreCase(attributeName)) {
                return field;
            }
        }
        return null;
    }

}
