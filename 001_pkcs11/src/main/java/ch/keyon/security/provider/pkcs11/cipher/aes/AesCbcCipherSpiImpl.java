package ch.keyon.security.provider.pkcs11.cipher.aes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * AES in CBC mode without padding (CKM_AES_CBC).
 */
public class AesCbcCipherSpiImpl extends AesCipherSpiImpl {

    public AesCbcCipherSpiImpl() {
        // The inherited CBC constructor starts this mechanism with a zero 16-byte IV until init
        // supplies one.
        super(new Mechanism(PKCS11Constants.CKM_AES_CBC));
    }
}
