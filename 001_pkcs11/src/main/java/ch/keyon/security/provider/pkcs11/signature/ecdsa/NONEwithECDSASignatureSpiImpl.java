/*
 * Provides unhashed ECDSA by passing CKM_ECDSA and the digest name "NULL" to
 * ECDSADelegateSignatureSpi.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.NoSuchAlgorithmException;

public class NONEwithECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    public NONEwithECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        super(PKCS11Constants.CKM_ECDSA, "NULL");
    }
    
}
