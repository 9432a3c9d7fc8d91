package ch.keyon.security.provider.pkcs11.cipher.cast;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * CAST5 in CBC mode without padding (CKM_CAST5_CBC).
 */
public class Cast5CbcCipherSpiImpl extends Cast5CipherSpiImpl {

    public Cast5CbcCipherSpiImpl() {
        // The inherited CBC constructor starts this mechanism with a zero 8-byte IV.
        super(new Mechanism(PKCS11Constants.CKM_CAST5_CBC));
    }
}
