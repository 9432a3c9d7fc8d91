/*
 * Provides SHA-256 with ECDSA by passing CKM_ECDSA_SHA256 and the digest name "SHA256" to
 * ECDSADelegateSignatureSpi.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.NoSuchAlgorithmException;

public class SHA256withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public SHA256withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        super(PKCS11Constants.CKM_ECDSA_SHA256, "SHA256");
    }

}
