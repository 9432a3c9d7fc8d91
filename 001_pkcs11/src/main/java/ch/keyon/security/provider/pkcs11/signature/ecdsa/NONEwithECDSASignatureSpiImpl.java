package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import java.security.NoSuchAlgorithmException;

public class NONEwithECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    /**
     * CKM_ECDSA signs data as given, with no digest applied by the token.
     */
    public NONEwithECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        // CKM_ECDSA
        super(4161L, "NULL");
    }
    
}
