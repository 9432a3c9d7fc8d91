/*
 * Abstract contract for ECDSA signature engines backed by a PKCS#11 token. Subclasses implement
 * the init, update, sign, verify, parameter and mechanism-name methods. getSessionPool is the one
 * concrete method, and it gives every subclass a single shared way to find the session pool that
 * supplies sessions for a given key.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public abstract class ECDSASignatureImpl {
    public ECDSASignatureImpl() {
        super();
    }
    
    public abstract void engineInitSign(PrivateKey privateKey) throws InvalidKeyException;

    public abstract void engineInitVerify(PublicKey publicKey) throws InvalidKeyException;
    
    public abstract void engineUpdate(byte b) throws SignatureException;

    public abstract void engineUpdate(byte[] in, int offset, int len) throws SignatureException;

    public abstract byte[] engineSign() throws SignatureException;

    public abstract boolean engineVerify(byte[] sigBytes) throws SignatureException;

    public abstract void engineSetParameter(String param, Object value) throws InvalidParameterException;

    public abstract Object engineGetParameter(String param) throws InvalidParameterException;

    public abstract String getMechanism();
    
    /**
     * Resolves the pool in two steps: first the key's configuration, then a lookup in the
     * SessionPoolManager singleton. If either step yields null, it throws IllegalStateException
     * naming the key, so a caller that gets a return value never gets a null pool.
     */
    public SessionPool getSessionPool(PKCS11Key key) throws IllegalStateException {
        // look up the session pool configured for the key
        SessionPoolConfiguration cfg = key.getSessionPoolConfiguration();
        if (cfg == null) {
            throw new IllegalStateException("Could not get session pool configuration for key: " + key);
        }
        
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(cfg);
        
        if (sessionPool == null) {
            throw new IllegalStateException("Could not get session pool for key: " + key);
        }

        return sessionPool;
    }

}
