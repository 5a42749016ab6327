/*
 * Part of the stand-in server (see StandInServer): the answers for login, BankID and PFU. A plain stand-in for the
 * maker's server, CGI's BankID gateway and the PFU customer portal (none of which can be had), answering from the
 * request and from the documents a test writes.
 *
 * - MFR auth report: POST /auth/login and /auth/logout (JSON AuthData). A login report must name its auth plugin and
 *   user; the server keeps the reported logins per auth plugin in auth/sessions.json.
 * - The plugin configuration depends on the logins: a GET of a configuration (/plugins/...) is answered with the
 *   document auth/logged-in/<auth plugin id>/plugins/... when a test wrote one and a login on that auth plugin is
 *   reported (what the server shows its logged-in users), else it is left to the next route (the public one).
 * - BankID (the CGI eID REST gateway, a BankID test system): POST .../InitializeAuthenticationProcess/<name>/<pnr>
 *   starts an order for a holder in bankid/holders.json ({"<personal number>":{"name","given_name","surname",
 *   "cancel":true|false}}); each POST .../CollectRequest/<name>/<orderRef> advances it: OUTSTANDING_TRANSACTION, then
 *   COMPLETE with an XML signature made with the stand-in's own key and a self-signed certificate whose serialNumber is
 *   the personal number (no BankID root issued it, so only the app's BankID test mode accepts it), or USER_CANCEL
 *   (cancel), or EXPIRED_TRANSACTION (no such holder). Both calls need the gateway's Basic authorization.
 * - PFU v2 (/pfu/...): the customers are in pfu/users.json ({"customers":[{"customernumber","password","name",
 *   "personalnumber","authorization":[..],"timeout":<s>,"locked":true|false,"services":[..]}]}).
 *   POST /pfu/login {"request":B64(json)}: userpwd checks customer number and password; bankidtest checks that the
 *   signature is one this BankID stand-in issued for the personal number and answers 40 with the customers when the
 *   number has several and none is chosen. A login issues a token valid for the customer's timeout (read at login).
 *   POST /pfu/web (form request=B64({"token","service"})) answers the service page, or 401 when the token is unknown
 *   or expired; POST /pfu/logout (form request=B64({"token","logout":true})) ends the token's session;
 *   POST /pfu/Customer/Passwordreset.aspx/SendPasswordReminder {"customerNumber"} sends a reminder (kept in
 *   pfu/reminders.json) to a known customer.
 * - PFU v1 (/pfu1/...): POST /pfu1/Default.aspx/OpenService {"service","embedding","auth":B64("login:password")}
 *   logs in (ErrorCode 0, 10 no such service, 20 locked, 30 wrong user or password) and hands out the session cookies
 *   and the service URL; GET /pfu1/Service.aspx?service=<s> answers the service page to a request with those cookies,
 *   else 401; POST /pfu1/Default.aspx/logout {"auth"} ends the customer's sessions; GET /pfu1/PasswordReminder.aspx
 *   answers the reminder page.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

class AuthRoutes implements StandInServer.Route {

    static final String SESSIONS = "auth/sessions.json";

    /** BankID orders by order reference: the personal number and the collect calls so far. */
    private final Map<String, String[]> orders = new HashMap<>();
    /** The signatures the BankID stand-in issued, by personal number. */
    private final Map<String, Set<String>> signatures = new HashMap<>();
    /** PFU v2 sessions by token and v1 sessions by auth cookie: the customer number and the end (ms). */
    private final Map<String, Object[]> pfuSessions = new HashMap<>();
    private KeyPair bankIdKey;

    @Override
    public byte[] answer(StandInServer.Request request, StandInServer server) throws IOException {
        try {
            final String path = request.path;
            if ("GET".equals(request.method)) {
                if (path.startsWith("/plugins/")) {
                    return loggedInConfiguration(request, server);
                }
                if (path.equals("/pfu1/Service.aspx")) {
                    return pfu1Page(request, server);
                }
                if (path.equals("/pfu1/PasswordReminder.aspx")) {
                    return html("<h1>Password reminder</h1><form><input name=\"customerNumber\"/></form>");
                }
                return null;
            }
            if (!"POST".equals(request.method)) {
                return null;
            }
            if (path.contains("/InitializeAuthenticationProcess/")) {
                return bankIdInit(request, server);
            }
            if (path.contains("/CollectRequest/")) {
                return bankIdCollect(request, server);
            }
            switch (path) {
                case "/auth/login":
                    return authReport(request, server, true);
                case "/auth/logout":
                    return authReport(request, server, false);
                case "/pfu/login":
                    return pfuLogin(request, server);
                case "/pfu/web":
                    return pfuPage(request, server);
                case "/pfu/logout":
                    return pfuLogout(request);
                case "/pfu/Customer/Passwordreset.aspx/SendPasswordReminder":
                    return pfuReminder(request, server);
                case "/pfu1/Default.aspx/OpenService":
                    return pfu1Login(request, server);
                case "/pfu1/Default.aspx/logout":
                    return pfu1Logout(request, server);
                default:
                    return null;
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalArgumentException("Bad request: " + e.getMessage(), e);
        }
    }

    // --- MFR ---------------------------------------------------------------------------------------------------

    /** The MFR auth report: keeps (login) or drops (logout) the user of the reporting auth plugin. */
    private static byte[] authReport(StandInServer.Request request, StandInServer server, boolean login)
            throws IOException, JSONException {
        final JSONObject report = new JSONObject(request.text());
        final String pluginId = report.getString("auth_plugin_id");
        final JSONObject sessions = document(server, SESSIONS);
        if (login) {
            report.getString("user_id");
            sessions.put(pluginId, report);
        } else {
            sessions.remove(pluginId);
        }
        server.put(SESSIONS, sessions.toString());
        return json(new JSONObject());
    }

    private static byte[] loggedInConfiguration(StandInServer.Request request, StandInServer server)
            throws IOException, JSONException {
        final JSONObject sessions = document(server, SESSIONS);
        for (Iterator<String> ids = sessions.keys(); ids.hasNext(); ) {
            final Path file = server.content().resolve("auth/logged-in/" + ids.next() + request.path);
            if (Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
        }
        return null;
    }

    // --- BankID gateway ----------------------------------------------------------------------------------------

    /** The gateway's authorization: "Basic <api key>.<Base64(yyyyMMddHHmm, Stockholm time)>" within 5 minutes. */
    private static void checkGatewayAuthorization(StandInServer.Request request) {
        final String header = request.headers.getOrDefault("authorization", "");
        final int dot = header.lastIndexOf('.');
        if (!header.startsWith("Basic ") || dot <= "Basic ".length()) {
            throw new IllegalArgumentException("Missing gateway authorization");
        }
        try {
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
            final Date time = format.parse(new String(Base64.getDecoder().decode(header.substring(dot + 1)),
                    StandardCharsets.UTF_8));
            if (Math.abs(time.getTime() - System.currentTimeMillis()) > 5 * 60 * 1000) {
                throw new IllegalArgumentException("Stale gateway authorization");
            }
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Bad gateway authorization", e);
        }
    }

    private synchronized byte[] bankIdInit(StandInServer.Request request, StandInServer server) throws JSONException {
        checkGatewayAuthorization(request);
        final String pnr = request.path.substring(request.path.lastIndexOf('/') + 1);
        if (!pnr.matches("\\d{12}")) {
            return json(new JSONObject().put("FaultStatusAsString", "INVALID_PARAMETERS"));
        }
        final String orderRef = UUID.randomUUID().toString();
        orders.put(orderRef, new String[]{pnr, "0"});
        return json(new JSONObject().put("orderRefField", orderRef)
                .put("autoStartTokenField", UUID.randomUUID().toString())
                .put("transactionIdField", UUID.randomUUID().toString()));
    }

    private synchronized byte[] bankIdCollect(StandInServer.Request request, StandInServer server)
            throws IOException, JSONException, GeneralSecurityException {
        checkGatewayAuthorization(request);
        final String[] order = orders.get(request.path.substring(request.path.lastIndexOf('/') + 1));
        if (order == null) {
            return json(new JSONObject().put("FaultStatusAsString", "INVALID_PARAMETERS"));
        }
        final int calls = Integer.parseInt(order[1]) + 1;
        order[1] = Integer.toString(calls);
        final JSONObject holder = document(server, "bankid/holders.json").optJSONObject(order[0]);
        final JSONObject answer = new JSONObject().put("FaultStatusAsString", JSONObject.NULL);
        if (calls == 1) {
            return json(answer.put("ProgressStatusAsString", "OUTSTANDING_TRANSACTION"));
        }
        if (holder == null || holder.optBoolean("cancel")) {
            return json(answer.put("FaultStatusAsString", holder == null ? "EXPIRED_TRANSACTION" : "USER_CANCEL"));
        }
        final String signature = sign(order[0], holder.optString("name"));
        signatures.computeIfAbsent(order[0], k -> new HashSet<>()).add(signature);
        final JSONArray attributes = new JSONArray();
        final String[][] fields = {{"Subject.SerialNumber", order[0]}, {"Subject.GivenName", holder.optString("given_name")},
                {"Subject.Surname", holder.optString("surname")}, {"Subject.CommonName", holder.optString("name")},
                {"ipAddress", "127.0.0.1"}, {"Validation.ocsp.response", Base64.getEncoder().encodeToString(
                        ("stand-in OCSP response: good, " + order[0]).getBytes(StandardCharsets.UTF_8))}};
        for (String[] field : fields) {
            attributes.put(new JSONObject().put("nameField", field[0]).put("valueField", field[1]));
        }
        return json(answer.put("ProgressStatusAsString", "COMPLETE").put("CollectResponse",
                new JSONObject().put("signatureField", signature).put("attributesField", attributes)));
    }

    /**
     * An XML signature (Base64) over the BankID signed data, in the canonical form the app checks (elements without
     * whitespace, attributes sorted, no empty-element tags), with the stand-in's key and certificate.
     */
    String sign(String pnr, String name) throws GeneralSecurityException {
        if (bankIdKey == null) {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            bankIdKey = generator.generateKeyPair();
        }
        final Base64.Encoder b64 = Base64.getEncoder();
        final String signedData = "<Object Id=\"bidSignedData\"><bankIdSignedData><usrVisibleData>"
                + b64.encodeToString(("Login " + pnr).getBytes(StandardCharsets.UTF_8))
                + "</usrVisibleData><srvInfo><nonce>" + UUID.randomUUID() + "</nonce></srvInfo>"
                + "</bankIdSignedData></Object>";
        final String signedInfo = "<SignedInfo><CanonicalizationMethod Algorithm=\""
                + "http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></CanonicalizationMethod><SignatureMethod "
                + "Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"></SignatureMethod><Reference URI=\""
                + "#bidSignedData\"><DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></DigestMethod>"
                + "<DigestValue>" + b64.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(signedData.getBytes(StandardCharsets.UTF_8))) + "</DigestValue></Reference></SignedInfo>";
        final Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(bankIdKey.getPrivate());
        rsa.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        final String xml = "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + signedInfo + "<SignatureValue>" + b64.encodeToString(rsa.sign())
                + "</SignatureValue><KeyInfo><X509Data><X509Certificate>"
                + b64.encodeToString(Der.selfSignedCertificate(bankIdKey, pnr, name))
                + "</X509Certificate></X509Data></KeyInfo>" + signedData + "</Signature>";
        return b64.encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    // --- PFU v2 ------------------------------------------------------------------------------------------------

    private byte[] pfuLogin(StandInServer.Request request, StandInServer server) throws IOException, JSONException {
        final JSONObject login = new JSONObject(new String(Base64.getDecoder().decode(
                new JSONObject(request.text()).getString("request")), StandardCharsets.UTF_8));
        final JSONArray customers = document(server, "pfu/users.json").optJSONArray("customers");
        final JSONObject result = new JSONObject().put("status_code", 30);
        JSONObject customer = null;
        if ("userpwd".equals(login.getString("login_type"))) {
            customer = find(customers, "customernumber", decode(login.getString("username")));
            if (customer != null && !customer.getString("password").equals(decode(login.getString("password")))) {
                customer = null;
            }
        } else if ("bankidtest".equals(login.getString("login_type"))) {
            final String pnr = login.getString("personalnumber");
            if (signatures.getOrDefault(pnr, Set.of()).contains(login.optString("bankid_signature"))) {
                final JSONArray matching = new JSONArray();
                for (int i = 0; customers != null && i < customers.length(); i++) {
                    if (pnr.equals(customers.getJSONObject(i).optString("personalnumber"))) {
                        matching.put(customers.getJSONObject(i));
                    }
                }
                final String chosen = decode(login.optString("username"));
                customer = find(matching, "customernumber", chosen);
                if (chosen.isEmpty() && matching.length() == 1) {
                    customer = matching.getJSONObject(0);
                } else if (chosen.isEmpty() && matching.length() > 1) {
                    final JSONArray list = new JSONArray();
                    for (int i = 0; i < matching.length(); i++) {
                        list.put(new JSONObject().put("id", matching.getJSONObject(i).getString("customernumber"))
                                .put("name", Base64.getEncoder().encodeToString(matching.getJSONObject(i)
                                        .getString("name").getBytes(StandardCharsets.UTF_8))));
                    }
                    result.put("status_code", 40).put("userdata", new JSONObject().put("customers", list));
                }
            }
        }
        if (customer != null && customer.optBoolean("locked")) {
            result.put("status_code", 20);
        } else if (customer != null) {
            final String token = UUID.randomUUID().toString();
            final int timeout = customer.optInt("timeout", 1800);
            synchronized (this) {
                pfuSessions.put(token, new Object[]{customer.getString("customernumber"),
                        System.currentTimeMillis() + timeout * 1000L});
            }
            final JSONArray authorization = customer.optJSONArray("authorization");
            result.put("status_code", 0).put("token", token).put("authorization", authorization != null
                    ? authorization : new JSONArray().put(customer.getString("customernumber")))
                    .put("userdata", new JSONObject().put("customernumber", customer.getString("customernumber"))
                            .put("timeout", timeout));
        }
        return json(new JSONObject().put("d", result.toString()));
    }

    /** The PFU page of a service, for a valid token; 401 else. */
    private byte[] pfuPage(StandInServer.Request request, StandInServer server) throws IOException, JSONException {
        final JSONObject post = formRequest(request);
        final JSONObject customer = find(document(server, "pfu/users.json").optJSONArray("customers"),
                "customernumber", session(post.optString("token")));
        if (customer == null) {
            throw unauthorized("<html><body>Session expired</body></html>");
        }
        return html("<h1>" + post.optString("service") + "</h1><p>" + customer.optString("name") + "</p>");
    }

    private byte[] pfuLogout(StandInServer.Request request) throws JSONException {
        final JSONObject post = formRequest(request);
        synchronized (this) {
            pfuSessions.remove(post.optString("token"));
        }
        return html("<p>Logged out</p>");
    }

    private static byte[] pfuReminder(StandInServer.Request request, StandInServer server)
            throws IOException, JSONException {
        final String number = new JSONObject(request.text()).optString("customerNumber");
        final JSONObject result = new JSONObject().put("Result", false).put("Message", "Unknown customer number");
        if (find(document(server, "pfu/users.json").optJSONArray("customers"), "customernumber", number) != null) {
            final JSONObject reminders = document(server, "pfu/reminders.json");
            reminders.put(number, reminders.optInt(number) + 1);
            server.put("pfu/reminders.json", reminders.toString());
            result.put("Result", true).put("Message", "");
        }
        return json(new JSONObject().put("d", result));
    }

    /** The customer number of a live session, or "". */
    private synchronized String session(String key) {
        final Object[] session = pfuSessions.get(key);
        return session != null && (Long) session[1] > System.currentTimeMillis() ? (String) session[0] : "";
    }

    /** The JSON in a form post "request=<Base64>" (not URL-encoded by the app, so a '+' may come as ' '). */
    private static JSONObject formRequest(StandInServer.Request request) throws JSONException {
        String value = request.text().replaceFirst("^request=", "");
        value = URLDecoder.decode(value, StandardCharsets.UTF_8).replace(' ', '+');
        return new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
    }

    // --- PFU v1 ------------------------------------------------------------------------------------------------

    private byte[] pfu1Login(StandInServer.Request request, StandInServer server) throws IOException, JSONException {
        final JSONObject login = new JSONObject(request.text());
        final String[] auth = decode(login.getString("auth")).split(":", 2);
        JSONObject customer = find(document(server, "pfu/users.json").optJSONArray("customers"), "customernumber",
                auth[0]);
        if (customer != null && (auth.length < 2 || !customer.getString("password").equals(auth[1]))) {
            customer = null;
        }
        final JSONObject result = new JSONObject().put("ErrorCode", 30).put("ErrorMessage", "Wrong user or password");
        final JSONArray services = customer == null ? null : customer.optJSONArray("services");
        if (customer != null && customer.optBoolean("locked")) {
            result.put("ErrorCode", 20).put("ErrorMessage", "Account locked");
        } else if (services != null && !services.toString().contains(JSONObject.quote(login.optString("service")))) {
            result.put("ErrorCode", 10).put("ErrorMessage", "No such service");
        } else if (customer != null) {
            final String authCookie = UUID.randomUUID().toString();
            final String sessionCookie = UUID.randomUUID().toString();
            synchronized (this) {
                pfuSessions.put(authCookie, new Object[]{customer.getString("customernumber"),
                        System.currentTimeMillis() + customer.optInt("timeout", 1800) * 1000L, sessionCookie});
            }
            result.put("ErrorCode", 0).put("ErrorMessage", "").put("URL", server.url()
                    + "/pfu1/Service.aspx?service=" + login.optString("service"))
                    .put("AuthCookieName", "PFUAUTH").put("AuthCookieValue", authCookie)
                    .put("SessionIdCookieName", "ASP.NET_SessionId").put("SessionIdCookieValue", sessionCookie);
        }
        return json(new JSONObject().put("d", result.toString()));
    }

    /** The v1 service page, for a request with a live session's cookies; 401 else. */
    private byte[] pfu1Page(StandInServer.Request request, StandInServer server) throws IOException, JSONException {
        final Map<String, String> cookies = new HashMap<>();
        for (String cookie : request.headers.getOrDefault("cookie", "").split(";\\s*")) {
            final int eq = cookie.indexOf('=');
            if (eq > 0) {
                cookies.put(cookie.substring(0, eq), cookie.substring(eq + 1));
            }
        }
        final String authCookie = cookies.getOrDefault("PFUAUTH", "");
        final Object[] session;
        synchronized (this) {
            session = pfuSessions.get(authCookie);
        }
        final JSONObject customer = find(document(server, "pfu/users.json").optJSONArray("customers"),
                "customernumber", session(authCookie));
        if (customer == null || session.length < 3 || !session[2].equals(cookies.get("ASP.NET_SessionId"))) {
            throw unauthorized("<html><body>Session expired</body></html>");
        }
        return html("<h1>" + String.valueOf(request.query).replaceFirst("^service=", "") + "</h1><p>" + customer.optString("name")
                + "</p>");
    }

    private synchronized byte[] pfu1Logout(StandInServer.Request request, StandInServer server) throws JSONException {
        final String number = decode(new JSONObject(request.text()).getString("auth")).split(":", 2)[0];
        pfuSessions.values().removeIf(session -> session[0].equals(number));
        return json(new JSONObject().put("d", new JSONObject().put("ErrorCode", 0).toString()));
    }

    // --- helpers -----------------------------------------------------------------------------------------------

    private static RuntimeException unauthorized(String body) {
        return new StandInServer.Status(401, body);
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static JSONObject document(StandInServer server, String path) throws IOException, JSONException {
        final Path file = server.content().resolve(path);
        return Files.isRegularFile(file) ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                : new JSONObject();
    }

    private static byte[] json(Object value) {
        return value.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] html(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** Just enough DER to write a self-signed X.509 v3 certificate (JDK only). */
    static final class Der {

        static byte[] selfSignedCertificate(KeyPair key, String serialNumber, String commonName)
                throws GeneralSecurityException {
            final byte[] algorithm = seq(oid("1.2.840.113549.1.1.11"), new byte[]{5, 0});
            final byte[] name = seq(set(seq(oid("2.5.4.5"), tlv(0x13, serialNumber.getBytes(StandardCharsets.US_ASCII)))),
                    set(seq(oid("2.5.4.3"), tlv(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
            final SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            final long now = System.currentTimeMillis();
            final byte[] validity = seq(tlv(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                    tlv(0x17, utc.format(new Date(now + 365 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
            final byte[] tbs = seq(tlv(0xA0, tlv(0x02, new byte[]{2})),
                    tlv(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, name, validity, name,
                    key.getPublic().getEncoded());
            final Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initSign(key.getPrivate());
            rsa.update(tbs);
            final byte[] signature = rsa.sign();
            final byte[] bits = new byte[signature.length + 1];
            System.arraycopy(signature, 0, bits, 1, signature.length);
            return seq(tbs, algorithm, tlv(0x03, bits));
        }

        static byte[] tlv(int tag, byte[] value) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            if (value.length < 128) {
                out.write(value.length);
            } else {
                final byte[] length = BigInteger.valueOf(value.length).toByteArray();
                final int skip = length[0] == 0 ? 1 : 0;
                out.write(0x80 | (length.length - skip));
                out.write(length, skip, length.length - skip);
            }
            out.write(value, 0, value.length);
            return out.toByteArray();
        }

        static byte[] seq(byte[]... items) {
            return tlv(0x30, concat(items));
        }

        static byte[] set(byte[]... items) {
            return tlv(0x31, concat(items));
        }

        static byte[] oid(String dotted) {
            final String[] parts = dotted.split("\\.");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
            for (int i = 2; i < parts.length; i++) {
                long value = Long.parseLong(parts[i]);
                final byte[] groups = new byte[10];
                int n = 0;
                do {
                    groups[n++] = (byte) (value & 0x7F);
                    value >>= 7;
                } while (value > 0);
                while (n-- > 0) {
                    out.write(groups[n] | (n > 0 ? 0x80 : 0));
                }
            }
            return tlv(0x06, out.toByteArray());
        }

        private static byte[] concat(byte[]... items) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] item : items) {
                out.write(item, 0, item.length);
            }
            return out.toByteArray();
        }
    }
}
