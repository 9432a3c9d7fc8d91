package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import java.security.NoSuchAlgorithmException;

public class SHA1withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    /**
     * The token hashes with SHA-1 under CKM_ECDSA_SHA1 before signing.
     */
    public SHA1withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        // CKM_ECDSA_SHA1
        super(4162L, "SHA-1");
    }

}
