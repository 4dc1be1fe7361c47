/*
 * Checks the version record and the helpers that AndroidServiceAction gives its subclasses for
 * reading a posted CSV document.
 */
package si.quasara.android.pos.service.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

import si.quasara.common.Version;

public class AndroidServiceActionTest {

    /**
     * A do-nothing subclass, there only to reach the helpers.
     */
    private static class Action extends AndroidServiceAction {
        @Override
        public void execute() {
        }
    }

    private static String writeVersion(String version) throws IOException {
        StringWriter out = new StringWriter();
        CsvWriter csv = new CsvWriter(out, ',');
        new WriteVersionAction(csv, new Version(version)).execute();
        csv.flush();
        // trim removes the record's line ending before the suffix is checked.
        return out.toString().trim();
    }

    @Test
    public void writesTheVersionWithoutItsQualifier() throws IOException {
        assertTrue(writeVersion("1.2.3-beta").endsWith(",1,2,3,1.2.3"));
        assertTrue(writeVersion("1.2.3").endsWith(",1,2,3,1.2.3"));
    }

    @Test
    public void readsPostedDocuments() throws IOException {
        Action action = new Action();
        String root = action.getRootElement(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<csv a=\"x_y\" b=\"1&amp;2\" c=\"l1%NEWLINE%l2\" xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "\r\n1,2\n"));
        // The root element comes back without the declaration, the xmlns attribute or the lines
        // after it.
        assertEquals("<csv a=\"x_y\" b=\"1&amp;2\" c=\"l1%NEWLINE%l2\">", root);
        // In attribute values, underscores become spaces, &amp; becomes & and %NEWLINE% becomes a
        // line break.
        assertEquals(Map.of("a", "x y", "b", "1&2", "c", "l1\nl2"), action.parseAttributes(root));
        assertTrue(action.parseAttributes("<csv>").isEmpty());

        StringReader reader = new StringReader("one\ntwo\nthree\n");
        // After two lines are skipped, the reader stands at the start of "three".
        action.skipLines(reader, 2);
        assertEquals('t', reader.read());
        assertEquals('h', reader.read());

        // Empty text, and null in either case, read as null rather than as a number.
        for (String empty : new String[] {"", "null", "NULL"}) {
            assertNull(AndroidServiceAction.getInteger(empty));
            assertNull(AndroidServiceAction.getBigDecimal(empty));
        }
        assertEquals(Integer.valueOf(12), AndroidServiceAction.getInteger("12"));
        assertEquals(new BigDecimal("1.50"), AndroidServiceAction.getBigDecimal("1.50"));
    }
}
