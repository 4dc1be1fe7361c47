/*
 * Checked exception for a refused request, carrying which check failed: an unknown device id, a
 * stale service instance id or a request id already seen.
 */
package si.quasara.android.pos.service;

public class AndroidServiceValidationException extends Exception {

    public enum ExceptionType {
        INVALID_DEVICE_ID, INVALID_SERVICE_INSTANCE_ID, INVALID_REQUEST_ID
    }

    private final ExceptionType type;

    public AndroidServiceValidationException(String message, ExceptionType type) {
        super(message);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }
}
