// Stand-in for the shop's back office (catalog, users, orders, invoices, rooms, printers and
// payment plugins), which is not part of this project. Both writeVersion forms run the project's
// WriteVersionAction and ping does nothing; every other call is logged with the posted payload,
// and where it is handed the CsvWriter it writes one record: the method's name, then its other
// arguments but the attributes map.
package si.quasara.backoffice;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import si.quasara.android.pos.service.RequestHandler;
import si.quasara.android.pos.service.actions.WriteVersionAction;
import si.quasara.common.Version;

public class BackOfficeRequestHandler implements InvocationHandler {
    private static final Logger LOGGER = Logger.getLogger(BackOfficeRequestHandler.class);

    private final String payload;
    private final Version applicationVersion;

    private BackOfficeRequestHandler(String payload, Version applicationVersion) {
        this.payload = payload;
        this.applicationVersion = applicationVersion;
    }

    public static RequestHandler create(String payload, Version applicationVersion) {
        return (RequestHandler) Proxy.newProxyInstance(RequestHandler.class.getClassLoader(),
                new Class<?>[] {RequestHandler.class}, new BackOfficeRequestHandler(payload, applicationVersion));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
        String name = method.getName();
        if (name.equals("writeVersion")) {
            new WriteVersionAction((CsvWriter) args[0], applicationVersion).execute();
        } else if (!name.equals("ping")) {
            LOGGER.info(name + " " + Arrays.toString(args) + ", payload: " + payload);
            CsvWriter csv = null;
            List<String> record = new ArrayList<>(List.of(name));
            for (Object arg : args == null ? new Object[0] : args) {
                if (arg instanceof CsvWriter) {
                    csv = (CsvWriter) arg;
                } else if (!(arg instanceof Map)) {
                    record.add(String.valueOf(arg));
                }
            }
            if (csv != null) {
                csv.writeRecord(record.toArray(new String[0]));
            }
        }
        return null;
    }
}
