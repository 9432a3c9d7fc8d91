package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import java.security.NoSuchAlgorithmException;

public class SHA224withECDSASignatureSpiImpl extends ECDSADelegateSignatureSpi {

    /**
     * The token hashes with SHA-224 under CKM_ECDSA_SHA224 before signing.
     */
    public SHA224withECDSASignatureSpiImpl() throws NoSuchAlgorithmException {
        // CKM_ECDSA_SHA224
        super(4163L, "SHA224");
    }
}
