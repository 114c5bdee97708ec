// Stand-in for the OIM client API's signed login message: the user and the signature that
// tcCryptoUtil.sign made. Not the vendor's class.
package com.thortech.xl.crypto;

public class tcSignatureMessage {

    String _user;
    byte[] _signature;

    public tcSignatureMessage(String user, byte[] signature) {
        _user = user;
        _signature = signature;
    }
}
