package ch.keyon.security.provider.pkcs11.cipher.aes;

import ch.keyon.security.provider.pkcs11.cipher.CipherSpiImpl;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * AES in ECB mode without padding (CKM_AES_ECB) on the token; the base of the CBC modes.
 */
public class AesCipherSpiImpl extends CipherSpiImpl {

    /**
     * Every AES mode here works on 16-byte blocks, and the CBC IV is also 16 bytes.
     */
    private static final int BLOCK_SIZE = 16;

    public AesCipherSpiImpl() {
        super(new Mechanism(PKCS11Constants.CKM_AES_ECB));
    }

    /**
     * A CBC mechanism, with a zero IV until one is given.
     */
    protected AesCipherSpiImpl(final Mechanism mechanism) {
        super(mechanism);
        // Only the CBC constructor sets an IV, one block long; ECB takes none.
        setIV(BLOCK_SIZE);
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK_SIZE;
    }
}
