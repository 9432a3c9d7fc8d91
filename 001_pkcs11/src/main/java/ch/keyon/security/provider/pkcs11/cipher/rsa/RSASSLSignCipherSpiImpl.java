/*
 * Turns an encrypt-mode doFinal with a token private key into a one-part signature on the token,
 * and leaves every other mode and key to the inherited token cipher. engineInit records the key
 * only in that case, and engineDoFinal checks it. With a recorded key, engineDoFinal copies the
 * input, borrows a session from the pool tied to the key's configuration, signs, and hands the
 * session back.
 */
package ch.keyon.security.provider.pkcs11.cipher.rsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * "RSA/ECB/SSLSign": encrypting with a token private key, as SSL client authentication does, is a
 * CKM_RSA_PKCS signature of the input on the token; every other use is RSA/ECB/HardwareRSA.
 */
public class RSASSLSignCipherSpiImpl extends RSACipherSpiImpl {

    /**
     * Set by each engineInit and non-null only for ENCRYPT_MODE with a PKCS11PrivateKey, so a
     * later init in another mode or with another key clears it.
     */
    private PKCS11PrivateKey m_signKey = null;

    @Override
    protected void engineInit(final int opmode, final Key key, final SecureRandom secureRandom) throws InvalidKeyException {
        // Runs before m_signKey is assigned, so an exception from the parent init leaves the
        // previous m_signKey in place.
        super.engineInit(opmode, key, secureRandom);
        m_signKey = (opmode == Cipher.ENCRYPT_MODE && key instanceof PKCS11PrivateKey) ? (PKCS11PrivateKey) key : null;
    }

    @Override
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws BadPaddingException, IllegalBlockSizeException {
        if (m_signKey == null) {
            return super.engineDoFinal(input, inputOffset, inputLen);
        }
        // Copies only the requested slice, because sign takes a whole array.
        final byte[] data = new byte[inputLen];
        System.arraycopy(input, inputOffset, data, 0, inputLen);
        final SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_signKey.getSessionPoolConfiguration());
        PooledSession pooledSession = null;
        try {
            pooledSession = sessionPool.acquireSession(true);
            final Session session = pooledSession.getSession();
            session.signInit(new Mechanism(PKCS11Constants.CKM_RSA_PKCS), m_signKey.getPKCS11Key());
            return session.sign(data);
        } catch (TokenException e) {
            // doFinal cannot declare TokenException, so a token error surfaces as an unchecked
            // exception that carries the token's message.
            throw new UnsupportedOperationException("RSASSLSignCipherSpiImpl.engineDoFinal(" + e.getMessage() + ")");
        } finally {
            // Runs after signing and after a token error alike, so the borrowed session goes back
            // to the pool.
            sessionPool.releaseSession(pooledSession);
        }
    }
}
