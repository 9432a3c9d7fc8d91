/*
 * Provides SHA-224 with ECDSA by passing CKM_ECDSA_SHA224 and the digest name "SHA224" to
 * ECDSADelegateSignatureSpi.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.NoSuchAlgorithmException;

public class SHA224withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public SHA224withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        super(PKCS11Constants.CKM_ECDSA_SHA224, "SHA224");
    }
}
