package ch.keyon.security.provider.pkcs11.cipher.des3;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Triple DES in CBC mode with PKCS#5 padding (CKM_DES3_CBC_PAD).
 */
public class Des3CbcPkcs5PaddingCipherSpiImpl extends Des3CipherSpiImpl {

    public Des3CbcPkcs5PaddingCipherSpiImpl() {
        // The token adds and strips the padding, so input need not fill whole 8-byte blocks.
        super(new Mechanism(PKCS11Constants.CKM_DES3_CBC_PAD));
    }
}
