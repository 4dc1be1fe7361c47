/*
 * Gives one lazily created shared helper built on CryptUtils with a fixed constructor argument,
 * and picks the inherited encrypt/decrypt or their ECB variants per call by a flag.
 */
package si.quasara.android.pos.service;

public class AndroidPosCryptUtils extends CryptUtils {

    private static AndroidPosCryptUtils instance;

    public static AndroidPosCryptUtils getInstance() {
        if (instance == null) {
            instance = new AndroidPosCryptUtils();
        }
        return instance;
    }

    private AndroidPosCryptUtils() {
        super("AES_KEY_16_CHARS");
    }

    /**
     * True calls the inherited encrypt, false calls encryptECB; decrypt below uses the same flag
     * mapping.
     */
    public String encrypt(byte[] value, boolean useGCM){
        return useGCM ? encrypt(value) : encryptECB(value);
    }

    public String decrypt(byte[] value, boolean useGCM){
        return useGCM ? decrypt(value) : decryptECB(value);
    }
}
