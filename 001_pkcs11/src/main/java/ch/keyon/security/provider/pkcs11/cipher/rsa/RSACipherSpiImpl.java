package ch.keyon.security.provider.pkcs11.cipher.rsa;

import ch.keyon.security.provider.pkcs11.cipher.CipherSpiImpl;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * "RSA/ECB/HardwareRSA": RSA with PKCS#1 padding (CKM_RSA_PKCS) on the token.
 */
public class RSACipherSpiImpl extends CipherSpiImpl {

    public RSACipherSpiImpl() {
        super(new Mechanism(PKCS11Constants.CKM_RSA_PKCS));
    }

    /**
     * Lets a subclass run another RSA mechanism with the same handling.
     */
    protected RSACipherSpiImpl(final Mechanism mechanism) {
        super(mechanism);
    }

    /**
     * RSA is no block cipher here.
     */
    @Override
    protected int engineGetBlockSize() {
        // Zero means this cipher is not a block cipher.
        return 0;
    }
}
