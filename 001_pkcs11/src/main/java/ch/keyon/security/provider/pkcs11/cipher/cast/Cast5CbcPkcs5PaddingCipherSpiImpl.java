package ch.keyon.security.provider.pkcs11.cipher.cast;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * CAST5 in CBC mode with PKCS#5 padding (CKM_CAST5_CBC_PAD).
 */
public class Cast5CbcPkcs5PaddingCipherSpiImpl extends Cast5CipherSpiImpl {

    public Cast5CbcPkcs5PaddingCipherSpiImpl() {
        // The token adds and strips the padding, so input need not fill whole 8-byte blocks.
        super(new Mechanism(PKCS11Constants.CKM_CAST5_CBC_PAD));
    }
}
