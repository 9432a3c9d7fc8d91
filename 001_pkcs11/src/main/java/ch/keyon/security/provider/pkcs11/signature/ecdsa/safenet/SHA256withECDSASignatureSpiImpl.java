/*
 * Provides SHA-256 with ECDSA by giving ECDSADelegateSignatureSpi a numeric mechanism code,
 * instead of the PKCS11Constants value, together with the digest name "SHA256".
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa.safenet;

import ch.keyon.security.provider.pkcs11.signature.ecdsa.ECDSADelegateSignatureSpi;

import java.security.NoSuchAlgorithmException;

public class SHA256withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public SHA256withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        // vendor-defined mechanism
        super(2147483939L, "SHA256");
    }
}
