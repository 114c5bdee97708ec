// Stand-in for the OIM client API's tcCryptoUtil: signs a user name with a SHA-256 digest of the
// user and the key name. Not the vendor's class.
package com.thortech.xl.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class tcCryptoUtil {

    public static tcSignatureMessage sign(String user, String keyName) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] signature = digest.digest((user + ":" + keyName).getBytes(StandardCharsets.UTF_8));
        return new tcSignatureMessage(user, signature);
    }
}
