/*
 * Builds the SOAP requests for the GRP authenticate and collect operations and turns the replies
 * into typed message objects. Requests are put together as text: each field becomes an escaped
 * element, and the fields are wrapped in a fixed envelope. Replies go through a namespace-aware
 * DOM parse, and every later lookup matches by local name anywhere below the Body element. A Fault
 * in the body takes precedence over a normal response. The policy given at construction goes into
 * both requests; the display name goes only into the authenticate request.
 */
package se.evrivik.lib.cgi.bankid;

import java.io.ByteArrayInputStream;
import java.util.EnumMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.evrivik.lib.common.log.Logger;

/**
 * Builds and parses the SOAP messages of the CGI GRP service (BankID, version 1.0.0).
 * The relying party is identified by its policy and display name.
 */
public class GrpClient {

    /**
     * Both namespaces are declared on the envelope as the soapenv and v1 prefixes, but only the
     * operation element uses v1; its child elements are written without a prefix.
     */
    private static final String NS_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NS_GRP = "http://funktionstjanster.se/grp/service/v1.0.0/";
    private static final String PROVIDER = "bankid";
    private static final String OCSP_ATTRIBUTE = "Validation.ocsp.response";

    private final String policy;
    private final String displayName;

    /**
     * @param rpCert Policy of the relying party.
     * @param rpKey  Display name of the relying party.
     */
    public GrpClient(String rpCert, String rpKey) {
        this.policy = rpCert;
        this.displayName = rpKey;
    }

    /**
     * For example, a personal number of "123" yields the policy, "bankid", the display name and
     * <personalNumber>123</personalNumber> inside v1:AuthenticateRequest; a null argument or field
     * leaves its element out.
     */
    public String buildAuthenticateRequest(String pnr) {
        return envelope("AuthenticateRequest",
                element("policy", policy) + element("provider", PROVIDER)
                        + element("rpDisplayName", displayName) + element("personalNumber", pnr));
    }

    public String buildCollectRequest(String orderRef) {
        return envelope("CollectRequest",
                element("policy", policy) + element("provider", PROVIDER) + element("orderRef", orderRef));
    }

    /**
     * Returns null when the XML is missing or unreadable, or when the body holds neither a Fault
     * nor an AuthenticateResponse; either token may be null if its element is absent.
     */
    public GrpMessage parseAuthenticate(String xml) {
        Element body = parseBody(xml);
        if (body == null) {
            return null;
        }
        Element fault = child(body, "Fault");
        if (fault != null) {
            return toFault(fault);
        }
        Element response = child(body, "AuthenticateResponse");
        if (response == null) {
            return null;
        }
        return new AuthenticateResponse(text(response, "orderRef"), text(response, "AutoStartToken"));
    }

    public GrpMessage parseCollect(String xml) {
        Element body = parseBody(xml);
        if (body == null) {
            return null;
        }
        Element fault = child(body, "Fault");
        if (fault != null) {
            return toFault(fault);
        }
        Element response = child(body, "CollectResponse");
        if (response == null) {
            return null;
        }
        BankIdProgressStatus status;
        try {
            // valueOf throws on a null text (no progressStatus element) and on a name outside the
            // enum, and both cases fall back to UNKNOWN.
            status = BankIdProgressStatus.valueOf(text(response, "progressStatus"));
        } catch (Exception e) {
            status = BankIdProgressStatus.UNKNOWN;
        }
        EnumMap<CertField, String> userInfo = new EnumMap<>(CertField.class);
        String ocsp = null;
        // The OCSP attribute is kept apart from the user info. Names that fromAttributeName maps
        // to null are skipped, and so are values that are null. A repeated field or OCSP attribute
        // keeps its last value.
        NodeList attributes = response.getElementsByTagNameNS("*", "attributes");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            String name = text(attribute, "name");
            String value = text(attribute, "value");
            if (OCSP_ATTRIBUTE.equals(name)) {
                ocsp = value;
            } else {
                CertField field = CertField.fromAttributeName(name);
                if (field != null && value != null) {
                    userInfo.put(field, value);
                }
            }
        }
        return new CollectResponse(status, text(response, "signature"), ocsp, userInfo);
    }

    /**
     * Never returns null: an unreadable body or a missing Fault becomes an UNKNOWN fault.
     */
    public GrpMessage parseFault(String xml) {
        Element body = parseBody(xml);
        Element fault = (body == null) ? null : child(body, "Fault");
        return (fault == null) ? new FaultResponse(BankIdFaultStatus.UNKNOWN) : toFault(fault);
    }

    private static FaultResponse toFault(Element fault) {
        BankIdFaultStatus status;
        try {
            status = BankIdFaultStatus.valueOf(text(fault, "faultStatus"));
        } catch (Exception e) {
            status = BankIdFaultStatus.UNKNOWN;
        }
        return new FaultResponse(status);
    }

    /**
     * Inserts operation and content as given, so content must already be escaped, as element()
     * does.
     */
    private static String envelope(String operation, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"" + NS_SOAP + "\" xmlns:v1=\"" + NS_GRP + "\">"
                + "<soapenv:Header/><soapenv:Body><v1:" + operation + ">" + content + "</v1:" + operation + ">"
                + "</soapenv:Body></soapenv:Envelope>";
    }

    private static String element(String name, String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first; otherwise the ampersands produced by &lt; and &gt;
        // would be escaped a second time. Quotes are left as they are, because the values only
        // ever appear as element text.
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static Element parseBody(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, DOM nodes have no local name, and the
            // getElementsByTagNameNS lookups in child() would match nothing.
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            // The Body is looked up by local name in any namespace, so a document without a Body
            // element gives null, just as a parse error does.
            return child(root, "Body");
        } catch (Exception e) {
            Logger.error("Error parsing GRP response", e);
            return null;
        }
    }

    /* First descendant element with the local name. */
    private static Element child(Element parent, String localName) {
        // The "*" matches any namespace. The list is in document order, so item(0) is the first
        // match found in a depth-first walk.
        NodeList list = parent.getElementsByTagNameNS("*", localName);
        return (list.getLength() == 0) ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        if (e == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Only the element's direct text and CDATA children are joined, so text inside nested
        // elements is ignored.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        // For example, <orderRef> abc </orderRef> gives "abc"; an element with no text gives an
        // empty string, whereas a missing element gives null.
        return sb.toString().trim();
    }

    /**
     * getType lets callers branch on the kind of reply and cast to the matching subclass.
     */
    public static abstract class GrpMessage {
        public enum MessageType {
            Authenticate, Collect, Fault
        }

        public abstract MessageType getType();
    }

    public static class FaultResponse extends GrpMessage {
        private final BankIdFaultStatus status;

        FaultResponse(BankIdFaultStatus status) {
            this.status = status;
        }

        @Override
        public MessageType getType() {
            return MessageType.Fault;
        }

        public BankIdFaultStatus getStatus() {
            return status;
        }
    }

    public static class AuthenticateResponse extends GrpMessage {
        private final String orderRef;
        private final String autoStartToken;

        AuthenticateResponse(String orderRef, String autoStartToken) {
            this.orderRef = orderRef;
            this.autoStartToken = autoStartToken;
        }

        @Override
        public MessageType getType() {
            return MessageType.Authenticate;
        }

        public String getOrderRef() {
            return orderRef;
        }

        public String getAutoStartToken() {
            return autoStartToken;
        }
    }

    /**
     * When it comes from parseCollect, the user info map is never null but may be empty, and the
     * signature and OCSP response are null if their elements are missing.
     */
    public static class CollectResponse extends GrpMessage {
        private final BankIdProgressStatus progressStatus;
        private final String signature;
        private final String ocspResponse;
        private final EnumMap<CertField, String> userInfo;

        CollectResponse(BankIdProgressStatus progressStatus, String signature, String ocspResponse,
                        EnumMap<CertField, String> userInfo) {
            this.progressStatus = progressStatus;
            this.signature = signature;
            this.ocspResponse = ocspResponse;
            // The map is stored as passed, not copied, so getUserInfo returns that same instance.
            this.userInfo = userInfo;
        }

        @Override
        public MessageType getType() {
            return MessageType.Collect;
        }

        public BankIdProgressStatus getProgressStatus() {
            return progressStatus;
        }

        public String getSignature() {
            return signature;
        }

        public String getOcspResponse() {
            return ocspResponse;
        }

        public EnumMap<CertField, String> getUserInfo() {
            return userInfo;
        }
    }
}
