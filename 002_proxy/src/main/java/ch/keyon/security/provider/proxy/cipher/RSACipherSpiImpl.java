/*
 * Adds RSA's block size and key size to the forwarding cipher; the no-argument constructor uses
 * the bare name "RSA", while the others pass a given name and the zero-padding choice through.
 */
package ch.keyon.security.provider.proxy.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSACipherSpiImpl extends CipherSpiImpl {

    public RSACipherSpiImpl() {
        super("RSA");
    }

    public RSACipherSpiImpl(String algorithm) {
        super(algorithm);
    }

    public RSACipherSpiImpl(String algorithm, boolean noPadding) {
        super(algorithm, noPadding);
    }

    /**
     * Zero tells the JCE that RSA is not treated as a block cipher here.
     */
    protected int engineGetBlockSize() {
        return 0;
    }

    /**
     * A key's size is its modulus bit length, e.g. 2048 for a 2048-bit modulus; a key that
     * implements neither RSA interface, or has a null modulus, gets 512.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // use the modulus length if known, otherwise the default of 512 bits
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) key;
            if (rsaPublicKey.getModulus() != null) {
                return rsaPublicKey.getModulus().bitLength();
            } else {
                return 512;
            }
        } else if (key instanceof RSAPrivateKey) {
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;
            if (rsaPrivateKey.getModulus() != null) {
                return rsaPrivateKey.getModulus().bitLength();
            } else {
                return 512;
            }
        } else {
            return 512;
        }
    }
}
