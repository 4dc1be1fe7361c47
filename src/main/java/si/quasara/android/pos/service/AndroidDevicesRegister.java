/*
 * Answers yes/no status questions about a device identified by its id string.
 */
package si.quasara.android.pos.service;

public interface AndroidDevicesRegister {
    boolean isRegistered(String deviceId);
    boolean isInventorySet(String deviceId);
    boolean isEnabled(String deviceId);
}
