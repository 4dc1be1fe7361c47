// Stand-in for the shop's back office, which is not part of this project: the register of the
// Android devices, read from a properties file (stubs/devices.properties).
package si.quasara.backoffice;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import si.quasara.android.pos.service.AndroidDevicesRegister;

public class BackOfficeDevicesRegister implements AndroidDevicesRegister {
    private final Properties devices = new Properties();

    public BackOfficeDevicesRegister(Path file) {
        try (Reader reader = Files.newBufferedReader(file)) {
            devices.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isRegistered(String deviceId) {
        return devices.containsKey(deviceId);
    }

    @Override
    public boolean isInventorySet(String deviceId) {
        return flags(deviceId).contains("inventory");
    }

    @Override
    public boolean isEnabled(String deviceId) {
        return flags(deviceId).contains("enabled");
    }

    private List<String> flags(String deviceId) {
        return Arrays.asList(devices.getProperty(deviceId, "").split(","));
    }
}
