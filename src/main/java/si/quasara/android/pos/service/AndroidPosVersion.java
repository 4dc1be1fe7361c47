package si.quasara.android.pos.service;

import java.util.Arrays;

/**
 * The client's version from the "Client-version" header, such as "1.94" or "1.95.2". A client
 * that sends none (null) counts as older than every version.
 */
public class AndroidPosVersion {
    private final int[] numbers;

    public AndroidPosVersion(String version) {
        this.numbers = version == null ? new int[0]
                : Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public boolean isGreaterThan(AndroidPosVersion other) {
        return Arrays.compare(numbers, other.numbers) > 0;
    }
}
