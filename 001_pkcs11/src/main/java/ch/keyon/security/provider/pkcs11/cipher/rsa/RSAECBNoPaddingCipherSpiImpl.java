/*
 * Selects the raw RSA mechanism for the token cipher; all processing and the zero block size come
 * from RSACipherSpiImpl.
 */
package ch.keyon.security.provider.pkcs11.cipher.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * "RSA/ECB/NoPadding": raw RSA (CKM_RSA_X_509) on the token.
 */
public class RSAECBNoPaddingCipherSpiImpl extends RSACipherSpiImpl {

    public RSAECBNoPaddingCipherSpiImpl() {
        super(new Mechanism(PKCS11Constants.CKM_RSA_X_509));
    }
}
