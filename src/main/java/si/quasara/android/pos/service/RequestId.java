/*
 * Splits a request id at its first colon: "TABLET1:ab:c" gives device "TABLET1" and uuid "ab:c".
 * With no colon, indexOf returns -1 and substring throws.
 */
package si.quasara.android.pos.service;

/**
 * The "Request-id" header's value "&lt;deviceId&gt;:&lt;uuid&gt;".
 */
public class RequestId {
    private final String deviceId;
    private final String uuid;

    public RequestId(String value) {
        int separator = value.indexOf(':');
        this.deviceId = value.substring(0, separator);
        this.uuid = value.substring(separator + 1);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUuid() {
        return uuid;
    }
}
