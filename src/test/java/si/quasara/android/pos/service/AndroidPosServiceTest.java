/*
 * Starts the service once on a free local port and tests it over HTTP: the version answer, device
 * refusals, instance and replay checks, encryption chosen by Client-Version, route parameters and
 * payload reading. Answers are plain CSV, or a <data> element holding encrypted CSV for newer
 * clients. Errors show as errorType and error attributes in which spaces become underscores.
 */
package si.quasara.android.pos.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.UUID;

import javax.xml.transform.stream.StreamSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class AndroidPosServiceTest {

    private static String address;

    @BeforeClass
    public static void publish() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed before publishing so the
        // service can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            address = "http://localhost:" + socket.getLocalPort() + "/android";
        }
        // main publishes and returns, and the endpoint stays up for every test in the class, so
        // the tests share its state, such as the request ids it has seen.
        AndroidPosService.main(new String[] {address});
    }

    private static String get(String path, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address + path).openConnection();
        // Headers come as pairs: index i is a name and i + 1 its value.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static String decrypt(String body, boolean useGCM) {
        // The 6 skips the length of "<data>" itself.
        String data = body.substring(body.indexOf("<data>") + 6, body.indexOf("</data>"));
        return AndroidPosCryptUtils.getInstance().decrypt(data.getBytes(UTF_8), useGCM);
    }

    private static String version() throws IOException {
        return get("/TABLET1/version");
    }

    @Test
    public void versionAnswersOneRecord() throws IOException {
        String instanceId = AndroidRequestValidator.getInstance().getInstanceId();
        // The last record holds the service instance id and then 1,0,0,1.0.0, so the test
        // classpath's version.properties must say 1.0.0.
        assertTrue(version().endsWith("<csv>\n72," + instanceId + ",1,0,0,1.0.0\n</csv>"));
    }

    @Test
    public void refusesUnknownDisabledAndInventorylessDevices() throws IOException {
        // Each pair is a device id and the start of its expected error text, for an unregistered,
        // a disabled and an inventoryless device.
        String[][] devices = {{"NOSUCH", "Device_authentication_failed"},
                {"TABLET2", "Delovna_postaja_je_onemogočena."},
                {"TABLET3", "Default_inventory_for_android_workstation"}};
        for (String[] device : devices) {
            String answer = get("/" + device[0] + "/version");
            assertTrue(answer.contains("errorType=\"INVALID_DEVICE_ID\""));
            assertTrue(answer.contains(" error=\"" + device[1]));
        }
    }

    @Test
    public void checksServiceInstanceAndReplayedRequests() throws IOException {
        // The instance id is the second field of the answer's second line.
        String instanceId = version().split("\n")[1].split(",")[1];
        assertFalse(get("/TABLET1/ping", "Service-Instance-Id", instanceId).contains("error"));
        // Any id other than the running instance's is refused.
        assertTrue(get("/TABLET1/ping", "Service-Instance-Id", "restarted")
                .contains("errorType=\"INVALID_SERVICE_INSTANCE_ID\""));

        String requestId = "TABLET1:" + UUID.randomUUID();
        assertFalse(get("/TABLET1/ping", "Request-Id", requestId).contains("error"));
        // The same request id sent twice to the running service is refused the second time.
        assertTrue(get("/TABLET1/ping", "Request-Id", requestId).contains("errorType=\"INVALID_REQUEST_ID\""));
    }

    @Test
    public void encryptsByClientVersion() throws IOException {
        // 1.86 gets the same plain answer as no header at all, and 1.90 gets ECB. 1.95, 1.94.1 and
        // 1.100 get GCM, so versions are compared part by part as numbers.
        String plain = get("/TABLET1/version", "Client-Version", "1.86");
        assertEquals(version(), plain);
        assertTrue(plain.endsWith(decrypt(get("/TABLET1/version", "Client-Version", "1.90"), false).trim()));
        for (String gcmVersion : new String[] {"1.95", "1.94.1", "1.100"}) {
            assertTrue(plain.endsWith(decrypt(get("/TABLET1/version", "Client-Version", gcmVersion), true).trim()));
        }
        // Error answers are encrypted too.
        assertTrue(decrypt(get("/NOSUCH/version", "Client-Version", "1.95"), true)
                .contains("errorType=\"INVALID_DEVICE_ID\""));
    }

    @Test
    public void routesHandOnTheirPathParameters() throws IOException {
        assertTrue(get("/TABLET1/inventories").contains("\nwriteInventories\n"));
        assertTrue(get("/TABLET1/order/issueInvoice/5/7").contains("\nissueInvoice,5,7\n"));
        assertTrue(get("/TABLET1/roomCharge/guests/A12").contains("\nfindGuests,A12\n"));
        assertTrue(get("/TABLET1/paymentPlugin/transaction/cancel/7/TX9")
                .contains("\ncancelPaymentPluginTransaction,7,TX9\n"));
    }

    @Test
    public void answersAnErrorForAnIdOutOfRange() throws IOException {
        // A path id beyond Long's range is answered with NumberFormatException's message as the
        // error, with its quotes written as &quot; and its spaces as underscores.
        assertTrue(get("/TABLET1/order/get/99999999999999999999")
                .contains(" error=\"For_input_string:_&quot;99999999999999999999&quot;\""));
    }

    private static String payload(String clientVersion, String body) {
        // An anonymous subclass fixes the client version, so getRequestPayload can be called
        // outside an HTTP exchange.
        AndroidPosService service = new AndroidPosService() {
            @Override
            protected String getClientAppVersion() {
                return clientVersion;
            }
        };
        return service.getRequestPayload(new StreamSource(new StringReader(body)));
    }

    @Test
    public void readsPlainAndEncryptedPayloads() {
        String csv = "<csv a=\"x_y\">\n1,2\n3,4\n</csv>\n";
        String gcm = AndroidPosCryptUtils.getInstance().encrypt(csv.getBytes(UTF_8), true);
        // For 1.95 the <data> element is decrypted and the CSV is returned. For 1.86 the body
        // comes back unchanged, XML declaration included.
        assertEquals(csv, payload("1.95", "<data>" + gcm + "</data>"));

        String plain = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><csv a=\"x_y\">\n1,2\n3,4\n</csv>";
        assertEquals(plain, payload("1.86", plain));
    }
}
