package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import java.security.NoSuchAlgorithmException;

public class SHA384withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    /**
     * The token hashes with SHA-384 under CKM_ECDSA_SHA384 before signing.
     */
    public SHA384withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        // CKM_ECDSA_SHA384
        super(4165L, "SHA384");
    }

}
