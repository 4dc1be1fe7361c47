/*
 * Keeps the full text and parses three numbers from the part before the first hyphen:
 * "1.0.0-SNAPSHOT" gives 1, 0 and 0, while getFullVersion still returns the qualifier. Fewer than
 * three dotted parts, or a part that isn't a number, throws; a fourth part is ignored.
 */
package si.quasara.common;

/**
 * A version text such as "1.0.0-SNAPSHOT": major.minor.patch, then an optional "-qualifier".
 */
public class Version {
    private final String fullVersion;
    private final int major;
    private final int minor;
    private final int patch;

    public Version(String fullVersion) {
        this.fullVersion = fullVersion;
        String[] numbers = fullVersion.split("-", 2)[0].split("\\.");
        this.major = Integer.parseInt(numbers[0]);
        this.minor = Integer.parseInt(numbers[1]);
        this.patch = Integer.parseInt(numbers[2]);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public String getFullVersion() {
        return fullVersion;
    }
}
