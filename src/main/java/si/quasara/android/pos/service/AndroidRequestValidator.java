/*
 * Remembers recent request UUIDs per device so repeats can be detected, and holds a random id made
 * once per instance. addProcessedRequest appends to the device's bounded deque and
 * wasAlreadyProcessed searches it, so detection only covers the last 20 recorded UUIDs.
 */
package si.quasara.android.pos.service;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AndroidRequestValidator {
    private static final int HISTORY_SIZE_PER_DEVICE = 20;

    private static AndroidRequestValidator instance;
    private Map<String, Deque<String>> processedRequests = new HashMap<>();
    /**
     * Fixed for the life of this single shared instance, so isInstanceIdValid matches only ids
     * handed out by getInstanceId here.
     */
    private String instanceId = UUID.randomUUID().toString();

    private AndroidRequestValidator() {
    }

    public static AndroidRequestValidator getInstance() {
        if (instance == null) {
            instance = new AndroidRequestValidator();
        }
        return instance;
    }

    public void addProcessedRequest(RequestId requestId) {
        String deviceId = requestId.getDeviceId();
        if (!processedRequests.containsKey(deviceId)) {
            processedRequests.put(deviceId, new ArrayDeque<>());
        }
        Deque<String> deviceUUIDs = processedRequests.get(deviceId);
        // A UUID added twice takes two slots.
        deviceUUIDs.addLast(requestId.getUuid());
        // Adding a 21st UUID evicts the oldest, keeping size at 20; an evicted UUID is no longer
        // reported as processed.
        if (deviceUUIDs.size() > HISTORY_SIZE_PER_DEVICE) {
            deviceUUIDs.removeFirst();
        }
    }

    public boolean wasAlreadyProcessed(RequestId requestId) {
        // The key check comes first so unseen devices return false without calling contains on a
        // missing deque.
        return processedRequests.containsKey(requestId.getDeviceId())
                && processedRequests.get(requestId.getDeviceId()).contains(requestId.getUuid());
    }

    public boolean isInstanceIdValid(String instanceId) {
        return this.instanceId.equals(instanceId);
    }

    public String getInstanceId() {
        return this.instanceId;
    }
}
