/*
 * Round-trips a UTF-8 CSV text with a non-ASCII letter through both modes of AndroidPosCryptUtils.
 * It also checks that GCM output differs on each call and that a changed character is refused.
 */
package si.quasara.android.pos.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AndroidPosCryptUtilsTest {

    private static final String TEXT = "<csv>\n72,račun\n</csv>\n";

    @Test
    public void encryptsAndDecryptsByEcbAndGcm() {
        AndroidPosCryptUtils crypt = AndroidPosCryptUtils.getInstance();
        byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);

        String ecb = crypt.encrypt(text, false);
        assertEquals(TEXT, crypt.decrypt(ecb.getBytes(StandardCharsets.UTF_8), false));

        String gcm = crypt.encrypt(text, true);
        assertEquals(TEXT, crypt.decrypt(gcm.getBytes(StandardCharsets.UTF_8), true));
        assertNotEquals(gcm, crypt.encrypt(text, true));

        // Character 20 starts the sixth four-character Base64 group, so it alters decoded byte 15.
        // Swapping A and B flips one bit there, which GCM decryption must refuse.
        char changed = gcm.charAt(20) == 'A' ? 'B' : 'A';
        String tampered = gcm.substring(0, 20) + changed + gcm.substring(21);
        assertThrows(IllegalStateException.class,
                () -> crypt.decrypt(tampered.getBytes(StandardCharsets.UTF_8), true));
    }
}
