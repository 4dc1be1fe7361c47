/*
 * Encrypts and decrypts byte arrays with one AES key, giving and taking Base64 text. Both modes go
 * through run, which makes a fresh Cipher for each call and turns any GeneralSecurityException
 * into an IllegalStateException. The GCM pair share one layout: encrypt writes the IV before the
 * ciphertext, and decrypt reads it back from there.
 */
package si.quasara.android.pos.service;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with a 16 character key: ECB with PKCS5 padding, or GCM with a random 12-byte IV
 * written before the ciphertext. Encrypted texts are Base64.
 */
public class CryptUtils {
    private static final String ECB = "AES/ECB/PKCS5Padding";
    private static final String GCM = "AES/GCM/NoPadding";
    /**
     * GCM takes a 12-byte IV directly, and 128 tag bits make a 16-byte authentication tag that
     * doFinal appends to the ciphertext.
     */
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    private final SecretKeySpec key;
    /**
     * One generator per instance gives each encrypt call a fresh IV, so the same text encrypts to
     * different output each time.
     */
    private final SecureRandom random = new SecureRandom();

    public CryptUtils(String key) {
        // The key's UTF-8 bytes must be 16, 24 or 32 long; any other length fails later in run's
        // init, not here.
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encryptECB(byte[] value) {
        return Base64.getEncoder().encodeToString(run(ECB, Cipher.ENCRYPT_MODE, null, value, 0));
    }

    public String decryptECB(byte[] value) {
        byte[] data = Base64.getDecoder().decode(value);
        return new String(run(ECB, Cipher.DECRYPT_MODE, null, data, 0), StandardCharsets.UTF_8);
    }

    public String encrypt(byte[] value) {
        byte[] iv = new byte[GCM_IV_LENGTH];
        random.nextBytes(iv);
        byte[] encrypted = run(GCM, Cipher.ENCRYPT_MODE, new GCMParameterSpec(GCM_TAG_BITS, iv), value, 0);
        // The IV is copied first, then the ciphertext with its tag. Example: a 10-byte value gives
        // 26 encrypted bytes, 38 in all, which Base64 writes as 52 characters.
        byte[] data = Arrays.copyOf(iv, GCM_IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, data, GCM_IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(data);
    }

    public String decrypt(byte[] value) {
        byte[] data = Base64.getDecoder().decode(value);
        // The IV is the first 12 decoded bytes, which is why run is then started at offset 12.
        GCMParameterSpec iv = new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH);
        return new String(run(GCM, Cipher.DECRYPT_MODE, iv, data, GCM_IV_LENGTH), StandardCharsets.UTF_8);
    }

    private byte[] run(String transformation, int mode, AlgorithmParameterSpec parameters, byte[] input,
                       int offset) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, key, parameters);
            // In GCM a changed byte fails the tag check here, and the catch rethrows that as
            // IllegalStateException.
            return cipher.doFinal(input, offset, input.length - offset);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES " + transformation + " failed", e);
        }
    }
}
