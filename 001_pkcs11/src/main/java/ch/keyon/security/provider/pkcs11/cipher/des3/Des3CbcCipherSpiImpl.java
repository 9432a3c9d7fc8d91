package ch.keyon.security.provider.pkcs11.cipher.des3;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Triple DES in CBC mode without padding (CKM_DES3_CBC).
 */
public class Des3CbcCipherSpiImpl extends Des3CipherSpiImpl {

    public Des3CbcCipherSpiImpl() {
        // The inherited CBC constructor starts this mechanism with a zero 8-byte IV.
        super(new Mechanism(PKCS11Constants.CKM_DES3_CBC));
    }
}
