/*
 * Runs ECDSA signing and verification on a PKCS#11 token, holding one pooled session per
 * operation. An init call checks the key type, borrows a session from the key's pool, starts the
 * token operation and records whether it signs or verifies. Updates stream data into that session,
 * and engineSign or engineVerify finishes it and returns the session to the pool whether it
 * succeeds or fails. A token failure during init or update also hands the session back and clears
 * it, so a new init is required before any further update, sign or verify.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11PublicKey;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECUtil;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public class ECDSASignatureSpiImpl extends ECDSASignatureImpl {

    /**
     * Mechanism passed to signInit and verifyInit; it is fixed at construction, and if it is null
     * getMechanism reports a placeholder name instead of failing.
     */
    private Mechanism m_mechanism = null;
    private PKCS11PrivateKey m_privateKey = null;
    private PKCS11PublicKey m_publicKey = null;
    /**
     * The borrowed pool entry and its session are non-null only between a successful init and the
     * final sign, the final verify or a token failure; m_session being null is the not-initialised
     * test used by update, sign and verify.
     */
    private PooledSession m_pooledSession = null;
    private Session m_session = null;
    /**
     * Chooses signUpdate or verifyUpdate and is set by whichever init ran last.
     */
    private boolean m_modeSign = true;
    
    public ECDSASignatureSpiImpl(Mechanism mechanism) {
        super();
        m_mechanism = mechanism;
    }
    
    public String getMechanism() {
        if(m_mechanism == null) {
            return "undefined mechanism";
        }
        
        return m_mechanism.getName();
    }

    /**
     * Only PKCS11PrivateKey instances are accepted, since the token handle comes from
     * getPKCS11Key() and the session comes from that key's pool.
     */
    public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof PKCS11PrivateKey)) {
            throw new InvalidKeyException("not a PKCS#11 key");
        }
        
        m_privateKey = (PKCS11PrivateKey)privateKey;
                
        SessionPool sessionPool = getSessionPool(m_privateKey);
        
        // return a session left over from a previous init to the pool
        // before acquiring a new one
        if(m_pooledSession != null) {
            // Initialising again without finishing hands the earlier session back, so repeated
            // inits do not drain the pool.
            sessionPool.releaseSession(m_pooledSession);            
            m_session = null;
        }
        
        m_pooledSession = sessionPool.acquireSession(true);
        m_session = m_pooledSession.getSession();
        
        try {
            m_modeSign = true;
            m_session.signInit(m_mechanism, m_privateKey.getPKCS11Key());            
            // Keys flagged always-authenticate get a reLogin with the user PIN right after
            // signInit and before any data is sent.
            if (m_privateKey.isAlwaysAuthenticate()) {
                char[] userPin = m_privateKey.getUserPin();
                m_session.reLogin(userPin);
            }
        } catch (TokenException e) {
            // On failure the session goes back to the pool and both fields are cleared, so a
            // following update throws IllegalStateException instead of using a half-initialised
            // session.
            sessionPool.releaseSession(m_pooledSession);
            m_pooledSession = null;
            m_session = null;
            throw new InvalidKeyException("Error while sign init: " + e.getMessage(), e);
        }

    }
    
    /**
     * Mirrors engineInitSign for public keys, without the reLogin step; any m_privateKey left from
     * an earlier sign init stays set.
     */
    public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof PKCS11PublicKey)) {
            throw new InvalidKeyException("not a PKCS#11 key");
        }
        
        m_publicKey = (PKCS11PublicKey)publicKey;
        
        SessionPool sessionPool = getSessionPool(m_publicKey);
        
        // return a session left over from a previous init to the pool
        // before acquiring a new one
        if(m_pooledSession != null) {
            sessionPool.releaseSession(m_pooledSession);
            m_session = null;
        }
        
        m_pooledSession = sessionPool.acquireSession(true);
        m_session = m_pooledSession.getSession();
        
        try {
            m_modeSign = false;
            m_session.verifyInit(m_mechanism, m_publicKey.getPKCS11Key());
        } catch (TokenException e) {
            sessionPool.releaseSession(m_pooledSession);
            m_pooledSession = null;
            m_session = null;
            throw new InvalidKeyException("Error while sign init: " + e.getMessage(), e);
        }

    }

    /**
     * Wraps the byte in a one-element array so single-byte and bulk updates share one path.
     */
    public void engineUpdate(byte b) throws SignatureException {
        byte[] data = new byte[1];

        data[0] = b;
        engineUpdate(data, 0, 1);
    }

    public void engineUpdate(byte[] in, int offset, int len) throws SignatureException {
    	
        if (m_session == null) {
            throw new IllegalStateException("SignatureSpiImpl.engineUpdate(session not initialized)");
        }
    	
    	// The session call takes a whole array, so the requested slice is copied out first: offset
    	// 2 and len 3 on a 10-byte input send in[2], in[3] and in[4].
    	byte[] data = new byte[len];
    	System.arraycopy(in, offset, data, 0 , len);
    	    	
        try {
        	if(m_modeSign) {
        		m_session.signUpdate(data);
        	} else {
        		m_session.verifyUpdate(data);
        	}
        } catch (TokenException e) {
            // The pool used to hand back the failed session is found through whichever key is set,
            // and the private key is preferred when both are.
            PKCS11Key key = m_privateKey;
            if( key == null) {
                key = m_publicKey;
            }
            
            SessionPool sessionPool = getSessionPool(key);
            sessionPool.releaseSession(m_pooledSession);
            m_pooledSession = null;
            m_session = null;
        	throw new SignatureException("Error while sign update: " + e.getMessage(), e);        	
        }
        
    }

    public byte[] engineSign() throws SignatureException {
        if (m_privateKey == null || m_session == null) {
            throw new IllegalStateException("SignatureSpiImpl.engineSign(sign not initialized)");
        }
        
        try {
            return m_session.signFinal();
        } catch (TokenException e) {
            throw new SignatureException("SignatureSpiImpl.engineSign(" + e.getMessage() + ")", e);
        }  finally {
            SessionPool sessionPool = getSessionPool(m_privateKey);
            sessionPool.releaseSession(m_pooledSession);
            m_pooledSession = null;
            m_session = null;
        }
        
    }

    @Override 
    public boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (m_publicKey == null || m_session == null) {
            throw new IllegalStateException("SignatureSpiImpl.engineVerify(verify not initialized)");
        }
        
        // parse the encoded signature according to the key size
        
        int keySize = m_publicKey.getKeySize();
        
        try {
            // The key size tells parseEcSignature how to turn sigBytes into the form verifyFinal
            // takes, and an encoding it cannot parse surfaces as SignatureException.
            byte[] signature = PKCS11ECUtil.parseEcSignature(sigBytes, keySize);

            m_session.verifyFinal(signature);            
            return true;
        } catch (PKCS11Exception e) {
            throw new SignatureException("unable to parse signature", e);
        } catch (TokenException e) {
            return false;
        } finally {
            SessionPool sessionPool = getSessionPool(m_publicKey);
            sessionPool.releaseSession(m_pooledSession);
            m_pooledSession = null;
            m_session = null;
        } 
    }

    /**
     * Parameters are ignored: setting one does nothing and every get returns null.
     */
    public void engineSetParameter(String param, Object value) throws InvalidParameterException {
        // NOOP
    }

    public Object engineGetParameter(String param) throws InvalidParameterException {
        return null;
    }
}
