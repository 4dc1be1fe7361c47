/*
 * Declares the back-office operations behind the tablet routes. The service builds one
 * implementation for each request from the posted payload and calls one method for it. Methods
 * given a CsvWriter answer by writing records into it; those without one write no record of their
 * own. Path values reach the methods as parameters. The service test expects
 * /order/issueInvoice/5/7 to call issueInvoice with id 5 and userId 7, and /roomCharge/guests/A12
 * to call findGuests with A12.
 */
package si.quasara.android.pos.service;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;

/**
 * The back office's side of one request: AndroidService.handleRequest calls one method a route.
 */
public interface RequestHandler {
    void writeOrganizationUnits(CsvWriter vo) throws IOException;

    /**
     * Takes nothing and writes nothing. The service test uses it to check the Service-Instance-Id
     * and Request-Id headers.
     */
    void ping() throws IOException;

    /**
     * In the back office both writeVersion forms run WriteVersionAction, which ends the record
     * with major, minor and patch and the unqualified version, as in 1,2,3,1.2.3 for 1.2.3-beta.
     */
    void writeVersion(CsvWriter vo) throws IOException;

    /**
     * The back office treats this form like the one above and leaves the int unused.
     */
    void writeVersion(CsvWriter vo, int version) throws IOException;

    void writeDeviceData(CsvWriter vo) throws IOException;

    void writeInventories(CsvWriter vo) throws IOException;

    void writeUsers(CsvWriter vo) throws IOException;

    void validateWorkingHours(CsvWriter vo, Map<String, String> attributes, long userId) throws IOException;

    void writeComments(CsvWriter vo) throws IOException;

    void writeCatalogCategories(CsvWriter vo) throws IOException;

    void writeCatalogProducts(CsvWriter vo) throws IOException;

    /**
     * Unlike its neighbours it gets no CsvWriter, so the amount it finds is not written to the
     * response through this call.
     */
    void getInventoryAmount(Map<String, String> attributes, long productId) throws IOException;

    void writeCatalogComments(CsvWriter vo) throws IOException;

    void writeServicePoints(CsvWriter vo) throws IOException;

    void writeSalesCodes(CsvWriter vo) throws IOException;

    void writeCourses(CsvWriter vo) throws IOException;

    void writeCustomers(CsvWriter vo) throws IOException;

    void writePaymentMethods(CsvWriter vo) throws IOException;

    void writeShortcuts(CsvWriter vo) throws IOException;

    void writeSettings(CsvWriter vo) throws IOException;

    void authenticate(CsvWriter vo, Map<String, String> attributes) throws IOException;

    void writeInventoryProducts(CsvWriter vo, long inventoryId) throws IOException;

    void writeInventoryDepartments(CsvWriter vo, long inventoryId) throws IOException;

    void createInventoryRevision(long inventoryId) throws IOException;

    void mergeOrders(Map<String, String> attributes) throws IOException;

    /**
     * Here the user id is a boxed Long and may be null, unlike the primitive long userId of most
     * other methods, which a caller cannot pass as null.
     */
    void writeOrders(CsvWriter vo, Map<String, String> attributes, Long userId) throws IOException;

    void writeOrder(CsvWriter vo, Map<String, String> attributes, Long id) throws IOException;

    void saveOrder(Map<String, String> attributes) throws IOException;

    void alterOrderComment(Long id, long userId) throws IOException;

    void alterSalesCode(Long id, long userId) throws IOException;

    void transferOrder(Map<String, String> attributes, Long id, long userId) throws IOException;

    void changeServicePoint(Map<String, String> attributes, Long id, long userId) throws IOException;

    void issueInvoice(CsvWriter vo, Map<String, String> attributes, Long id, long userId) throws IOException;

    /**
     * Takes userId before id, the reverse of the order methods around it, so callers must pass the
     * two in this order.
     */
    void printInvoice(CsvWriter vo, long userId, Long id) throws IOException;

    void printSalesOrder(CsvWriter vo, Map<String, String> attributes, Long id, long userId) throws IOException;

    void printDocument(CsvWriter vo, Map<String, String> attributes, Long id, long userId) throws IOException;

    void printDispatchDocument(CsvWriter vo, Map<String, String> attributes, Long id, long userId)
            throws IOException;

    void issueDispatchDocument(CsvWriter vo, Map<String, String> attributes, Long id, long userId)
            throws IOException;

    void issueRepresentation(CsvWriter vo, Map<String, String> attributes, Long id, long userId)
            throws IOException;

    void proceedWithNextCourse(CsvWriter vo, Map<String, String> attributes, Long id, long userId)
            throws IOException;

    /**
     * Room numbers stay text, so values such as A12 pass through unparsed.
     */
    void writeRoomData(CsvWriter vo, String roomNumber) throws IOException;

    void issueRoomCharge(CsvWriter vo, Map<String, String> attributes, Long id, long userId) throws IOException;

    void findGuests(CsvWriter vo, String roomNumber) throws IOException;

    void issueRoomChargeDocument(CsvWriter vo, Map<String, String> attributes, Long id, long userId)
            throws IOException;

    void splitOrder(Map<String, String> attributes) throws IOException;

    void addMessage() throws IOException;

    void increaseInvoicePrintCounter(Map<String, String> attributes, Long id, long userId) throws IOException;

    void alterPayments(Map<String, String> attributes, Long id, long userId) throws IOException;

    void getLatestInvoices(CsvWriter vo, Map<String, String> attributes, long userId) throws IOException;

    void getLastInvoice(CsvWriter vo, Map<String, String> attributes, long userId) throws IOException;

    void getPaymentPluginTransactionStatus(CsvWriter vo, Map<String, String> attributes, String transactionId)
            throws IOException;

    /**
     * userId comes before transactionId: /paymentPlugin/transaction/cancel/7/TX9 is expected to
     * give userId 7 and transaction TX9.
     */
    void cancelPaymentPluginTransaction(CsvWriter vo, Map<String, String> attributes, long userId,
                                        String transactionId) throws IOException;

    void retrieveReceiptForTip(CsvWriter vo, Map<String, String> attributes, String transactionId)
            throws IOException;

    void printSlip(CsvWriter vo, Map<String, String> attributes, String transactionId) throws IOException;

    void printTestPage(CsvWriter vo, Map<String, String> attributes) throws IOException;

    /**
     * Gets no writer, so it answers with no record of its own.
     */
    void startDelayedTransaction(Map<String, String> attributes, String paymentPluginType,
                                 String paymentPluginMethodUUID) throws IOException;

    void bonPluginCheckBalance(Map<String, String> attributes, String uuid, String name, String surname)
            throws IOException;

    void bonValidateDocument(Map<String, String> attributes) throws IOException;

    void bonPluginDepositDocument(Map<String, String> attributes, long invoiceId) throws IOException;

    /**
     * Both ids are primitive longs, so both must be present before the call.
     */
    void bonPluginCancelPayment(Map<String, String> attributes, long invoiceId, long sourceInvoicePaymentId)
            throws IOException;
}
