package su.lorbetro.app.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 helpers: streaming file hashing, byte digests and constant-time comparison. */
final class Sha256 {

    private Sha256() {
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked so callers never declare an exception that cannot occur.
            throw new IllegalStateException(e);   // every conforming Java platform has SHA-256
        }
    }

    /** Streams the file through the digest — never loads a large APK into the heap. */
    static String ofFile(File file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int read; (read = in.read(buf)) != -1; ) {
                digest.update(buf, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    static String ofBytes(byte[] data) {
        return toHex(newDigest().digest(data));
    }

    /** Comparison that does not leak the matching prefix length through timing. */
    static boolean matches(String actual, String expected) {
        // isEqual returns false when the lengths differ; both strings must use the same hex case,
        // because toHex only emits lowercase.
        return MessageDigest.isEqual(
                actual.getBytes(StandardCharsets.US_ASCII),
                expected.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Two lowercase hex chars per byte: 0xAB gives "ab", and -1 gives "ff" after masking to 255.
     */
    static String toHex(byte[] bytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            hex[i * 2] = alphabet[value >>> 4];
            hex[i * 2 + 1] = alphabet[value & 0x0F];
        }
        return new String(hex);
    }
}
