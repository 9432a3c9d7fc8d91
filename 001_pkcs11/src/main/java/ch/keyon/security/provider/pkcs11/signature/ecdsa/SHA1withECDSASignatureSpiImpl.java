/*
 * Provides SHA-1 with ECDSA by passing CKM_ECDSA_SHA1 and the digest name "SHA-1" to
 * ECDSADelegateSignatureSpi.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.NoSuchAlgorithmException;

public class SHA1withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public SHA1withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        super(PKCS11Constants.CKM_ECDSA_SHA1, "SHA-1");
    }

}
