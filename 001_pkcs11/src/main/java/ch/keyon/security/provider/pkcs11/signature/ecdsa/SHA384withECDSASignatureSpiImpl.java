/*
 * Provides SHA-384 with ECDSA by passing CKM_ECDSA_SHA384 and the digest name "SHA384" to
 * ECDSADelegateSignatureSpi.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.NoSuchAlgorithmException;

public class SHA384withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public SHA384withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        super(PKCS11Constants.CKM_ECDSA_SHA384, "SHA384");
    }

}
