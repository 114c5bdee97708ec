package branobex.integration;

/**
 * Base64 decoding for HTTP Basic credentials, handed on to java.util.Base64.
 */
public class Base64 {

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s.trim());
    }
}
