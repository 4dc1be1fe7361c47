/*
 * Publishes an HTTP-binding JAX-WS provider that answers each tablet request with a text body.
 * invoke reads the request path and logs it when debug logging is on. It then turns the request
 * into a payload with the inherited getRequestPayload. The inherited handleRequest then gets a
 * back-office RequestHandler built from that payload and the application version. The logger,
 * version and devices register are static, set once when the class loads, and shared by every
 * request this class serves.
 */
package si.quasara.android.pos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.http.HTTPBinding;

import org.apache.log4j.Logger;

import si.quasara.backoffice.BackOfficeDevicesRegister;
import si.quasara.backoffice.BackOfficeRequestHandler;
import si.quasara.common.Version;

/**
 * The service the tablets call at {address}/{deviceId}/{route}; start it with main.
 */
@WebServiceProvider
@BindingType(value = HTTPBinding.HTTP_BINDING)
public class AndroidPosService extends AndroidService {

    private static final Logger LOGGER = Logger.getLogger(AndroidPosService.class);

    private static final String DEFAULT_ADDRESS = "http://localhost:8080/android";

    /**
     * Read once when the class loads, from the classpath resource /version.properties. Its
     * "version" key must be major.minor.patch with an optional "-qualifier", as Version parses it,
     * or the class fails to initialize.
     */
    private static final Version APPLICATION_VERSION = readApplicationVersion();

    /**
     * Loaded when the class loads from stubs/devices.properties, resolved against the working
     * directory, so the service has to be started from the folder that holds it.
     */
    private static final AndroidDevicesRegister DEVICES_REGISTER =
            new BackOfficeDevicesRegister(Paths.get("stubs", "devices.properties"));

    public static void main(String[] args) {
        // With no argument the endpoint listens at DEFAULT_ADDRESS; the service test passes an
        // address with a free port instead.
        String address = args.length > 0 ? args[0] : DEFAULT_ADDRESS;
        Endpoint.publish(address, new AndroidPosService());
        LOGGER.info("Android POS service published at " + address);
    }

    @Override
    public Source invoke(Source request) {
        // Read before the try so the catch can still name the path in its error answer.
        String pathInfo = getPathInfo();
        try {
            if (isDebugLogging()) {
                LOGGER.debug("Request: " + pathInfo + clientVersionInfo());
            }
            String payload = getRequestPayload(request);
            // A new handler is built for each request, bound to this request's payload.
            String response = handleRequest(BackOfficeRequestHandler.create(payload, APPLICATION_VERSION));
            return new StreamSource(new StringReader(response));
        } catch (Exception ex) {
            // A failure here, such as a refused device or an id that won't parse, is turned into
            // an error body instead of escaping invoke.
            return new StreamSource(new StringReader(handleException(pathInfo, isDebugLogging(), ex)));
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected boolean isDebugLogging() {
        return LOGGER.isDebugEnabled();
    }

    @Override
    protected AndroidDevicesRegister getDevicesRegister() {
        return DEVICES_REGISTER;
    }

    @Override
    protected String getInvalidServiceInstanceErrorMessage() {
        return "The service was restarted. Connect to it again.";
    }

    @Override
    protected String getInvalidRequestIdErrorMessage() {
        return "This request was already processed.";
    }

    private static Version readApplicationVersion() {
        Properties properties = new Properties();
        try (InputStream in = AndroidPosService.class.getResourceAsStream("/version.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Version(properties.getProperty("version"));
    }
}
