/*
 * Serves a path-based HTTP API for point-of-sale clients. Each request path starts with a device
 * UUID segment, the rest selects one RequestHandler operation, and the reply is CSV wrapped in a
 * <csv ...> element whose opening tag carries key/value attributes. handleRequest strips the UUID
 * and runs validate against the device register and the shared request validator. It then writes a
 * placeholder header line, dispatches, and calls finalizeResponse, which records the request id
 * and swaps the placeholder for the collected attributes. Clients whose Client-version header is
 * above 1.86 get replies encrypted inside <data> and send encrypted payloads that
 * getRequestPayload unwraps, with GCM used only above 1.94; handleException builds the same
 * envelope carrying error attributes.
 */
package si.quasara.android.pos.service;

import com.csvreader.CsvWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingType;
import javax.xml.ws.Provider;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.http.HTTPBinding;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Concrete subclasses supply the logger, the device register, the debug flag and the two
 * validation error messages used here.
 */
@WebServiceProvider
@BindingType(value = HTTPBinding.HTTP_BINDING)
public abstract class AndroidService implements Provider<Source> {

    public static final int VERSION = 72;

    /**
     * Placeholder written as the first line of every response; handleAttributes later replaces it
     * with the real opening tag, because the attributes are only known after the handler has run.
     */
    protected static final String CSV_ATTRIBUTES = "<csv[ATTRIBUTES]>";

    protected static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Clients whose version compares greater than this one get encrypted responses and must send
     * encrypted payloads.
     */
    private static final AndroidPosVersion LAST_NON_CRYPTO_VERSION = new AndroidPosVersion("1.86");
    /**
     * Encrypting clients above this version use GCM; those at or below it call encrypt and decrypt
     * with the GCM flag false.
     */
    private static final AndroidPosVersion LAST_ECB_CRYPTO_VERSION = new AndroidPosVersion("1.94");

    /**
     * Injected by the container; each getter below reads the message context of the current
     * request from it.
     */
    @Resource
    private WebServiceContext context;

    protected abstract Logger getLogger();

    /**
     * Returns the full response body; validation failures and handler IOExceptions propagate to
     * the caller with no response built.
     */
    protected String handleRequest(RequestHandler hn)
            throws AndroidServiceValidationException, IOException {
        // For "/abc/orders/5" the device UUID "abc" is removed, leaving "/orders/5"; all matches
        // below work on this remainder.
        String pathInfo = getPathInfoWithoutDeviceUUID();

        // Validation runs before any handler call, so an unregistered or disabled device, or an
        // already processed request id, never reaches the handler.
        validate(pathInfo);

        StringWriter sw = new StringWriter();
        // The placeholder line is already in sw at this point, so every CSV row a handler writes
        // lands after it.
        CsvWriter vo = getCsvWriter(sw);
        // Handlers that report scalar results put them here instead of writing rows; the map ends
        // up in the opening csv tag.
        Map<String, String> attributes = new HashMap<String, String>();

        // The -1 limit keeps trailing empty segments, so indexes line up with the path:
        // "/orders/5" gives ["", "orders", "5"], so params[2] is the id.
        String[] params = pathInfo.split("/", -1);

        // Branches are tested in order and the first match wins; if nothing matches, no handler
        // runs and the reply is an empty csv element with no attributes.
        if (pathInfo.equals("/organizations")) {
            hn.writeOrganizationUnits(vo);
        } else if (pathInfo.equals("/ping")) {
            hn.ping();
        } else if (pathInfo.equals("/version")) {
            hn.writeVersion(vo);
        } else if (pathInfo.matches("/version/[0-9]+")) {
            hn.writeVersion(vo, Integer.parseInt(params[2]));
        } else if (pathInfo.equals("/devicedata")) {
            hn.writeDeviceData(vo);
        } else if (pathInfo.equals("/inventories")) {
            hn.writeInventories(vo);
        } else if (pathInfo.equals("/users")) {
            hn.writeUsers(vo);
        } else if (pathInfo.matches("/user/[0-9]+/validateWorkingHours")) {
            hn.validateWorkingHours(vo, attributes, Long.parseLong(params[2]));
        } else if (pathInfo.equals("/comments")) {
            hn.writeComments(vo);
        } else if (pathInfo.equals("/catalog/categories")) {
            hn.writeCatalogCategories(vo);
        } else if (pathInfo.equals("/catalog/products")) {
            hn.writeCatalogProducts(vo);
        } else if (pathInfo.matches("/catalog/product/[0-9]+/stock")) {
            // "/catalog/product/42/stock" splits into ["", "catalog", "product", "42", "stock"],
            // so index 3 holds the product id.
            long id = Long.parseLong(params[3]);
            hn.getInventoryAmount(attributes, id);
        } else if (pathInfo.equals("/catalog/comments")) {
            hn.writeCatalogComments(vo);
        } else if (pathInfo.equals("/servicepoints")) {
            hn.writeServicePoints(vo);
        } else if (pathInfo.equals("/salescodes")) {
            hn.writeSalesCodes(vo);
        } else if (pathInfo.equals("/courses")) {
            hn.writeCourses(vo);
        } else if (pathInfo.equals("/customers")) {
            hn.writeCustomers(vo);
        } else if (pathInfo.equals("/paymentmethods")) {
            hn.writePaymentMethods(vo);
        } else if (pathInfo.equals("/catalog/shortcuts")) {
            hn.writeShortcuts(vo);
        } else if (pathInfo.equals("/settings")) {
            hn.writeSettings(vo);
        } else if (pathInfo.matches("/authenticate")) {
            hn.authenticate(vo, attributes);
        } else if (pathInfo.matches("/inventory/[0-9]+/products")) {
            long inventoryId = Long.parseLong(params[2]);
            hn.writeInventoryProducts(vo, inventoryId);
        } else if (pathInfo.matches("/inventory/[0-9]+/departments")) {
            long inventoryId = Long.parseLong(params[2]);
            hn.writeInventoryDepartments(vo, inventoryId);
        } else if (pathInfo.matches("/inventory/[0-9]+/inventoryRevision")) {
            long inventoryId = Long.parseLong(params[2]);
            hn.createInventoryRevision(inventoryId);
        } else if (pathInfo.matches("/orders/merge")) {
            hn.mergeOrders(attributes);
        } else if (pathInfo.matches("/orders.*")) {
            Long userId = null;
            if (pathInfo.matches("/orders/[0-9]+")) {
                userId = Long.parseLong(params[2]);
            }
            hn.writeOrders(vo, attributes, userId);
        } else if (pathInfo.matches("/order/get/[0-9]+")) {
            // "/order/get/9" puts the order id 9 at index 3.
            Long id = Long.parseLong(params[3]);
            hn.writeOrder(vo, attributes, id);
        } else if (pathInfo.matches("/order/save")) {
            hn.saveOrder(attributes);
        } else if (pathInfo.matches("/order/alterComment/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.alterOrderComment(id, userId);
        } else if (pathInfo.matches("/order/alterSalesCode/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.alterSalesCode(id, userId);
        } else if (pathInfo.matches("/order/transferUser/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.transferOrder(attributes, id, userId);
        } else if (pathInfo.matches("/order/changeServicePoint/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.changeServicePoint(attributes, id, userId);
        } else if (pathInfo.matches("/order/issueInvoice/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.issueInvoice(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/printInvoice/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            // Here the user id is passed before the order id, unlike the neighbouring calls.
            hn.printInvoice(vo, userId, id);
        } else if (pathInfo.matches("/order/print/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.printSalesOrder(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/printDocument/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.printDocument(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/printDispatchDocument/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.printDispatchDocument(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/issueDispatchDocument/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.issueDispatchDocument(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/issueRepresentation/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.issueRepresentation(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/proceedWithNextCourse/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.proceedWithNextCourse(vo, attributes, id, userId);
        } else if (pathInfo.matches("/roomData/[A-Z0-9]+")) {
            String roomNumber = params[2];
            hn.writeRoomData(vo, roomNumber);
        } else if (pathInfo.matches("/order/issueRoomCharge/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.issueRoomCharge(vo, attributes, id, userId);
        } else if (pathInfo.matches("/roomCharge/guests/[A-Z0-9]+")) {
            String roomNumber = params[3];
            hn.findGuests(vo, roomNumber);
        } else if (pathInfo.matches("/roomCharge/issueDispatchDocument/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.issueRoomChargeDocument(vo, attributes, id, userId);
        } else if (pathInfo.matches("/order/split")) {
            hn.splitOrder(attributes);
        } else if (pathInfo.matches("/message")) {
            hn.addMessage();
        }else if (pathInfo.matches("/invoice/increasePrintCounter/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.increaseInvoicePrintCounter(attributes, id, userId);
        }else if (pathInfo.matches("/invoice/alterPayments/[0-9]+/[0-9]+")) {
            Long id = Long.parseLong(params[3]);
            long userId = Long.parseLong(params[4]);
            hn.alterPayments(attributes, id, userId);
        }else if (pathInfo.matches("/invoice/latest/[0-9]+")) {
            // "/invoice/latest/4" gives user id 4 from index 3.
            long userId = Long.parseLong(params[3]);
            hn.getLatestInvoices(vo, attributes, userId);
        }else if (pathInfo.matches("/invoice/last/[0-9]+")) {
            long userId = Long.parseLong(params[3]);
            hn.getLastInvoice(vo, attributes, userId);
        }else if(pathInfo.matches("/paymentPlugin/transaction/status/.*")) {
            String transactionId = params[4];
            hn.getPaymentPluginTransactionStatus(vo, attributes, transactionId);
        }else if(pathInfo.matches("/paymentPlugin/transaction/cancel/[0-9]+/.+")) {
            // Index 4 is the user id and index 5 the transaction id, which the ".+" requires to be
            // non-empty.
            long userId = Long.parseLong(params[4]);
            String transactionId = params[5];
            hn.cancelPaymentPluginTransaction(vo, attributes, userId, transactionId);
        }else if(pathInfo.matches("/paymentPlugin/retrieveReceiptForTip/.+")) {
            String transactionId = params[3];
            hn.retrieveReceiptForTip(vo, attributes, transactionId);
        }
        else if(pathInfo.matches("/paymentPlugin/printSlip/.+")) {
            String transactionId = params[3];
            hn.printSlip(vo, attributes, transactionId);
        }
        else if(pathInfo.matches("/printer/test")) {
            hn.printTestPage(vo, attributes);
        }
        else if(pathInfo.matches("/paymentPlugin/startDelayedTransaction/[A-Z0-9_]*/.+")) {
            String paymentPluginType = params[3];
            String paymentPluginMethodUUID = params[4];
            hn.startDelayedTransaction(attributes, paymentPluginType, paymentPluginMethodUUID);
        }
        else if(pathInfo.matches("/paymentPlugin/bon/balance/.*")) {
            String uuid = params[4];
            String name = params[5];
            String surname = params[6];
            hn.bonPluginCheckBalance(attributes, uuid, name, surname);
        }
        else if(pathInfo.matches("/paymentPlugin/bon/validateDocument")) {
            hn.bonValidateDocument(attributes);
        }
        else if(pathInfo.matches("/paymentPlugin/bon/depositDocument/[0-9]+")) {
            long invoiceId = Long.parseLong(params[4]);
            hn.bonPluginDepositDocument(attributes, invoiceId);
        }
        else if(pathInfo.matches("/paymentPlugin/bon/cancelPayment/[0-9]+/[0-9]+")) {
            // Index 4 is the invoice id and index 5 the id of the source invoice payment.
            long invoiceId = Long.parseLong(params[4]);
            long sourceInvoicePaymentId = Long.parseLong(params[5]);
            hn.bonPluginCancelPayment(attributes, invoiceId, sourceInvoicePaymentId);
        }

        // Reached only after a handler returned normally, so a request id is recorded as processed
        // only for requests that completed.
        String out = finalizeResponse(sw, vo, attributes);

        if (supportsEncryption()) {
            if (isDebugLogging()) {
                getLogger().info("Response before encryption: " + out);
            }
            // The UTF-8 bytes of the whole CSV envelope are encrypted and the resulting text is
            // wrapped in a data element; the debug log above shows the plain reply.
            out = "<data>" + AndroidPosCryptUtils.getInstance().encrypt(out.getBytes(StandardCharsets.UTF_8), useGCMEncryption()) + "</data>";
        }

        return out;
    }

    protected abstract boolean isDebugLogging();

    /**
     * True when the Client-version header compares greater than 1.86; the version is re-parsed
     * from the header on each call.
     */
    protected boolean supportsEncryption() {
        return getAndroidPosVersion().isGreaterThan(LAST_NON_CRYPTO_VERSION);
    }

    /**
     * True only when the client version compares greater than 1.94; the result picks the mode
     * passed to encrypt and decrypt.
     */
    protected boolean useGCMEncryption() {
        return getAndroidPosVersion().isGreaterThan(LAST_ECB_CRYPTO_VERSION);
    }

    /**
     * Replaces the placeholder in the finished text; with an empty map the tag becomes just
     * "<csv>", and {"error": "Bad id"} gives <csv error="Bad_id">.
     */
    protected String handleAttributes(String vo, Map<String, String> attributes) {
        vo = vo.replace(CSV_ATTRIBUTES,
                "<csv" + attributesToString(attributes) + ">");
        return vo;
    }

    /**
     * Each entry becomes a leading space, the key and the quoted value; HashMap iteration means
     * attribute order is not fixed, and keys are appended unescaped.
     */
    private String attributesToString(Map<String, String> attributes) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            // Null values become empty strings, written as key="".
            String value = emptyIfNull(attribute.getValue());
            // Spaces become underscores, so "Bad id" is sent as "Bad_id".
            value = value.replaceAll(" ", "_");
            // Ampersands are escaped before quotes; in the other order, the & inside a newly added
            // &quot; would be escaped again into &amp;quot;.
            value = value.replaceAll("&", "&amp;");
            value = value.replaceAll("\"", "&quot;");
            // Line feeds become the literal %NEWLINE% token and carriage returns are dropped, so
            // "a\r\nb" ends as "a%NEWLINE%b" and the tag stays on one line.
            value = value.replaceAll("\\n", "%NEWLINE%");
            value = value.replaceAll("\\r", "");
            sb.append(" ").append(attribute.getKey()).append("=\"")
                    .append(value).append("\"");
        }
        return sb.toString();
    }

    /**
     * Raw path after the endpoint address, still including the leading device UUID segment.
     */
    protected String getPathInfo() {
        MessageContext m = context.getMessageContext();
        return (String) m.get(MessageContext.PATH_INFO);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, List<String>> getRequestHeaders() {
        MessageContext m = context.getMessageContext();
        return (Map<String, List<String>>) m.get(MessageContext.HTTP_REQUEST_HEADERS);
    }

    /**
     * Returns the first value of the Payload-signature header, or null when it is absent.
     */
    protected String getSignature() {
        return getRequestHeaderValue("Payload-signature");
    }

    private String getRequestServiceInstanceId() {
        return getRequestHeaderValue("Service-instance-id");
    }

    /**
     * A missing Request-id header yields null, which turns off both the repeat check in validate
     * and the recording in handleRequestId.
     */
    private RequestId getRequestId() {
        String val = getRequestHeaderValue("Request-id");
        if (val == null) {
            return null;
        }

        return new RequestId(val);
    }

    /**
     * Gives a ready-to-append suffix for log messages, or "" when no Client-version header was
     * sent.
     */
    protected String clientVersionInfo() {
        String clientVersion = getClientAppVersion();
        if (clientVersion != null) {
            return " Client version: " + clientVersion;
        }
        return "";
    }

    /**
     * Marks this request id as processed in the shared validator, so a later request with the same
     * id fails validate with INVALID_REQUEST_ID.
     */
    protected void handleRequestId() {
        RequestId requestId = getRequestId();
        if (requestId != null) {
            AndroidRequestValidator.getInstance().addProcessedRequest(requestId);
        }
    }

    protected String getClientAppVersion() {
        return getRequestHeaderValue("Client-version");
    }

    protected String getUserAgent() {
        return getRequestHeaderValue("User-agent");
    }

    /**
     * Passes the raw Client-version header to AndroidPosVersion, including null when the header is
     * missing.
     */
    protected AndroidPosVersion getAndroidPosVersion() {
        return new AndroidPosVersion(getClientAppVersion());
    }

    /**
     * Looks the key up exactly as given and returns only the first value of a repeated header;
     * absent headers give null.
     */
    private String getRequestHeaderValue(String key) {
        MessageContext m = context.getMessageContext();

        @SuppressWarnings("unchecked")
        Map<String, List<String>> headers = (Map<String, List<String>>) m
                .get(MessageContext.HTTP_REQUEST_HEADERS);

        if (!headers.containsKey(key)) {
            return null;
        }

        return headers.get(key).get(0);
    }

    /**
     * "/abc/orders".split("/") gives ["", "abc", "orders"], so index 1 is the device UUID; a path
     * with no segment gives "".
     */
    protected String getDeviceUUID() {
        String pathInfo = getPathInfo();
        String params[] = pathInfo.split("/");
        if (params.length > 1) {
            return params[1];
        } else {
            return "";
        }
    }

    /**
     * Checks run in a fixed order (registered, enabled, default inventory set, then service
     * instance id and request id), and the first failure throws.
     */
    private void validate(String pathInfo) throws AndroidServiceValidationException {
        String deviceUUID = getDeviceUUID();

        // All three device checks report INVALID_DEVICE_ID and differ only in their message.
        if (!getDevicesRegister().isRegistered(deviceUUID)) {
            throw new AndroidServiceValidationException(
                    "Device authentication failed",
                    AndroidServiceValidationException.ExceptionType.INVALID_DEVICE_ID);
        }

        if (!getDevicesRegister().isEnabled(deviceUUID)) {
            throw new AndroidServiceValidationException(
                    "Delovna postaja je onemogočena. Nadaljne delo ni mogoče. Pokličite Acmesoft servis 01-555-01-23",
                    AndroidServiceValidationException.ExceptionType.INVALID_DEVICE_ID);
        }

        if (!getDevicesRegister().isInventorySet(deviceUUID)) {
            throw new AndroidServiceValidationException(
                    "Default inventory for android workstation is not set",
                    AndroidServiceValidationException.ExceptionType.INVALID_DEVICE_ID);
        }

        // version requests skip the service instance and request id checks
        boolean isVersionPath = pathInfo.equals("/version")
                || pathInfo.matches("/version/[0-9]+");

        // Returning here also skips the request id check, so version requests are never refused as
        // repeats.
        if (isVersionPath) {
            return;
        }

        // The instance id check runs only when the Service-instance-id header is present; requests
        // without it pass.
        String instanceId = getRequestServiceInstanceId();
        if (instanceId != null) {
            if (!AndroidRequestValidator.getInstance().isInstanceIdValid(instanceId)) {
                throw new AndroidServiceValidationException(
                        getInvalidServiceInstanceErrorMessage(),
                        AndroidServiceValidationException.ExceptionType.INVALID_SERVICE_INSTANCE_ID);
            }
        }

        // A request id already recorded by handleRequestId is refused; without the header no
        // repeat check is made.
        RequestId requestId = getRequestId();
        if (requestId != null) {
            if (AndroidRequestValidator.getInstance().wasAlreadyProcessed(requestId)) {
                throw new AndroidServiceValidationException(
                        getInvalidRequestIdErrorMessage(),
                        AndroidServiceValidationException.ExceptionType.INVALID_REQUEST_ID);
            }
        }
    }

    protected abstract AndroidDevicesRegister getDevicesRegister();

    protected abstract String getInvalidServiceInstanceErrorMessage();

    protected abstract String getInvalidRequestIdErrorMessage();

    /**
     * Builds a complete reply for a failed request: an empty CSV body whose opening tag holds
     * error and, for validation failures, errorType, encrypted the same way as a normal reply.
     */
    protected String handleException(String pathInfo, boolean isDebugLogging, Exception ex) {
        Map<String, String> attributes = new HashMap<String, String>();
        // Only validation exceptions carry an errorType attribute, set from the enum constant
        // name, such as INVALID_REQUEST_ID.
        if (ex instanceof AndroidServiceValidationException) {
            attributes.put("error", ex.getMessage());
            attributes.put("errorType",
                    ((AndroidServiceValidationException) ex)
                            .getType().name());
            getLogger().error("Android service validation exception: " + pathInfo,
                    ex);
        } else if (ex instanceof ConcurrentModificationException) {
            attributes.put("error", ex.getMessage());
            getLogger().error("Android service validation exception: " + pathInfo,
                    ex);

        } else {
            // Other exceptions use the localized message, which may be null and is then written as
            // error="".
            attributes.put("error", ex.getLocalizedMessage());
            getLogger().error("Cannot process request: " + pathInfo, ex);
        }

        // No request id is recorded on this path, so a failed request can be sent again with the
        // same Request-id.
        String out = CSV_ATTRIBUTES + "\n" + "</csv>\n";
        out = handleAttributes(out, attributes);
        // The parameter controls this error log line, while the encryption log below uses the
        // subclass isDebugLogging method.
        if (isDebugLogging) {
            getLogger().info("Error response: " + out);
        }

        if (supportsEncryption()) {
            if (isDebugLogging()) {
                getLogger().info("Response before encryption: " + out);
            }
            out = "<data>" + AndroidPosCryptUtils.getInstance().encrypt(out.getBytes(StandardCharsets.UTF_8), useGCMEncryption()) + "</data>";
        }
        return out;
    }

    /**
     * The placeholder is appended to sw straight away, before any row, so it is always the first
     * line of the body.
     */
    protected CsvWriter getCsvWriter(StringWriter sw) {
        CsvWriter vo = new CsvWriter(sw, ',');
        sw.append(CSV_ATTRIBUTES).append("\n");
        return vo;
    }

    /**
     * Must run after the handler finishes: it records the request id, flushes rows the CsvWriter
     * may still hold into sw, closes the element, then swaps in the attributes.
     */
    private String finalizeResponse(StringWriter sw, CsvWriter vo,
                                    Map<String, String> attributes) throws IOException {
        handleRequestId();

        // Flushing before the closing tag is appended keeps every row inside the csv element.
        vo.flush();
        sw.append("</csv>\n");

        return handleAttributes(sw.toString(), attributes);
    }

    /**
     * Drops the UUID and its leading slash: for "/abc/orders" with UUID "abc", the substring
     * starts at index 4 and gives "/orders".
     */
    protected String getPathInfoWithoutDeviceUUID() {
        return getPathInfo().substring(getDeviceUUID().length() + 1);
    }

    private String emptyIfNull(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * Returns null for a null source, the plain text for non-encrypting clients, and otherwise the
     * decrypted content of the wrapping element.
     */
    protected String getRequestPayload(Source request) {
        if (request == null)
            return null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // An identity transform serializes the incoming XML source into bytes, which are read
            // back as UTF-8.
            transformer.transform(request, new StreamResult(output));
            String out = new String(output.toByteArray(), StandardCharsets.UTF_8);

            if (!supportsEncryption()) {
                return out;
            }

            // Line breaks are stripped so the ciphertext text node holds no CR or LF when it is
            // passed to decrypt.
            out = out.replaceAll("(\\r|\\n)", "");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // With this feature set, a payload carrying a DOCTYPE declaration fails to parse and
            // surfaces as the RuntimeException below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(out));
            Document doc = db.parse(is);
            // Takes the first child of the root element as the ciphertext, such as the text inside
            // <data>...</data>.
            out = doc.getDocumentElement().getFirstChild().getNodeValue();

            return AndroidPosCryptUtils.getInstance().decrypt(out.getBytes(StandardCharsets.UTF_8), useGCMEncryption());
        } catch (TransformerException | ParserConfigurationException | IOException | SAXException e) {
            // Transform, parser configuration, parse and I/O failures all surface as an unchecked
            // exception with this message.
            throw new RuntimeException("Cannot read data from request", e);
        }
    }
}
