/*
 * Provides SHA-512 with ECDSA by passing CKM_ECDSA_SHA512 and the digest name "SHA512" to
 * ECDSADelegateSignatureSpi.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.NoSuchAlgorithmException;

public class SHA512withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public SHA512withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        super(PKCS11Constants.CKM_ECDSA_SHA512, "SHA512");
    }

}
