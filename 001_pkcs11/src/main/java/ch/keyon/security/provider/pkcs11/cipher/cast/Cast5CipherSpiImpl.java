package ch.keyon.security.provider.pkcs11.cipher.cast;

import ch.keyon.security.provider.pkcs11.cipher.CipherSpiImpl;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * CAST5 in ECB mode without padding (CKM_CAST5_ECB) on the token; the base of the CBC modes.
 */
public class Cast5CipherSpiImpl extends CipherSpiImpl {

    /**
     * CAST5 works on 8-byte blocks, and the CBC IV is also 8 bytes.
     */
    private static final int BLOCK_SIZE = 8;

    public Cast5CipherSpiImpl() {
        super(new Mechanism(PKCS11Constants.CKM_CAST5_ECB));
    }

    /**
     * A CBC mechanism, with a zero IV until one is given.
     */
    protected Cast5CipherSpiImpl(final Mechanism mechanism) {
        super(mechanism);
        // Only the CBC constructor sets an IV, one block long; ECB takes none.
        setIV(BLOCK_SIZE);
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }
}
