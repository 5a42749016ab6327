/*
 * Tests the signature checker against a local server that acts out the BankID flow. The test
 * starts an authentication order and collects it twice. It then decodes the base64 signature XML
 * from the second collect and asserts which mode, personal number and content let it pass. The
 * post helper sends each request as an empty POST with a time-based Authorization header and
 * returns the body as text.
 */
package se.evrivik.lib.cgi.bankid;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stub.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BankIdSignatureTest {

    /**
     * The signature check: a BankID test-system signature passes only in test mode, only for its own personal number
     * and only untampered; production mode wants a chain to the BankID roots.
     */
    @Test
    public void acceptsATestSignatureOnlyInTestModeForItsOwnPersonalNumber() throws Exception {
        // The server serves files from a fresh temporary directory, so every run starts without
        // leftover data.
        StandInServer server = StandInServer.start(Files.createTempDirectory("bankid"));
        try {
            // The holder entry is written before the order is started, so the server can know the
            // personal number.
            server.put("bankid/holders.json", "{\"197001011234\":{\"name\":\"Anna Andersson\"}}");
            String base = server.url() + "/api/eid/";
            String order = new JSONObject(post(base + "InitializeAuthenticationProcess/MFR/197001011234"))
                    .getString("orderRefField");
            // The first collect's answer is dropped; only the second one's signatureField is
            // decoded.
            post(base + "CollectRequest/MFR/" + order);
            String xml = new String(Base64.getDecoder().decode(new JSONObject(post(base + "CollectRequest/MFR/" + order))
                    .getJSONObject("CollectResponse").getString("signatureField")), StandardCharsets.UTF_8);

            assertTrue(XmlSignatureVerifier.parse(xml).verify("197001011234", true));
            assertFalse(XmlSignatureVerifier.parse(xml).verify("197001011234", false));
            assertFalse(XmlSignatureVerifier.parse(xml).verify("197002022345", true));
            // Swaps the signed visible text for another number's login text, so the content no
            // longer matches its signature.
            String tampered = xml.replaceFirst("<usrVisibleData>[^<]*", "<usrVisibleData>"
                    + Base64.getEncoder().encodeToString("Login 197002022345".getBytes(StandardCharsets.UTF_8)));
            assertFalse(XmlSignatureVerifier.parse(tampered).verify("197001011234", true));
        } finally {
            // Stopping in finally shuts the server even when an assertion fails.
            server.stop();
        }
    }

    private static String post(String url) throws Exception {
        // The header carries the current minute in Stockholm time as twelve digits, which encode
        // to sixteen base64 characters.
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        time.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic key." + Base64.getEncoder().withoutPadding()
                .encodeToString(time.format(new Date()).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new byte[0]);
        }
        // An error status makes getInputStream throw, which fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
