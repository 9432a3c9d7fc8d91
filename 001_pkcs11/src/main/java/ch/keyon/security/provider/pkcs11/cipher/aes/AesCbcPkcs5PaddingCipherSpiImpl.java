package ch.keyon.security.provider.pkcs11.cipher.aes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * AES in CBC mode with PKCS#5 padding (CKM_AES_CBC_PAD).
 */
public class AesCbcPkcs5PaddingCipherSpiImpl extends AesCipherSpiImpl {

    public AesCbcPkcs5PaddingCipherSpiImpl() {
        // The token adds and strips the padding, so input need not fill whole 16-byte blocks.
        super(new Mechanism(PKCS11Constants.CKM_AES_CBC_PAD));
    }
}
