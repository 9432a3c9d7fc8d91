/*
 * Signs and verifies ECDSA with the token's raw CKM_ECDSA mechanism, while the message is hashed
 * in software by the MessageDigest given to the constructor. The init methods only store the key,
 * and update feeds the digest. engineSign and engineVerify each borrow a pooled session, take the
 * digest, which also resets it for the next message, and run the single-part token operation.
 * Before verifying, the caller's signature bytes are converted with PKCS11ECUtil using the public
 * key size.
 */
package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11PublicKey;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECUtil;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Signature implementation using the raw CKM_ECDSA mechanism on a digest
 * computed in software.
 */
public class ECDSARawSignatureSpiImpl extends ECDSASignatureImpl {
	/**
	 * Shared by all instances and used both for the token calls and for the name that getMechanism
	 * reports.
	 */
	private static final Mechanism ECDSA = new Mechanism(PKCS11Constants.CKM_ECDSA);
	private MessageDigest m_messageDigest = null;

	private PKCS11PrivateKey m_privateKey = null;
	private PKCS11PublicKey m_publicKey = null;

	public ECDSARawSignatureSpiImpl(MessageDigest messageDigest) {
		m_messageDigest = messageDigest;
	}

	@Override
	public String getMechanism() {
		return ECDSA.getName();
	}

	@Override
	public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof PKCS11PrivateKey)) {
			throw new InvalidKeyException("not a PKCS#11 key");
		}

		// No token access happens here, so an unusable key only shows up at engineSign.
		m_privateKey = (PKCS11PrivateKey) privateKey;
	}

	@Override
	public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (!(publicKey instanceof PKCS11PublicKey)) {
			throw new InvalidKeyException("not a PKCS#11 key");
		}

		m_publicKey = (PKCS11PublicKey) publicKey;
	}

	@Override
	public void engineUpdate(byte b) throws SignatureException {
		byte[] data = new byte[] { b };
		engineUpdate(data, 0, 1);
	}

	@Override
	public void engineUpdate(byte in[], int offset, int len) throws SignatureException {
		// Feed data into the message digest for later signing
		m_messageDigest.update(in, offset, len);
	}

	@Override
	public byte[] engineSign() throws SignatureException {
		if (m_privateKey == null) {
			throw new IllegalStateException("SignatureSpiImpl.engineSign(sign not initialized)");
		}

		SessionPool sessionPool = getSessionPool(m_privateKey);
		PooledSession pooledSession = null;
		try {
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();

			// Taking the digest resets it, so if signing fails after this point the message must
			// be fed again.
			byte[] hashedData = m_messageDigest.digest();

			session.signInit(ECDSA, m_privateKey.getPKCS11Key());
			// For keys that need authentication on each use, PKCS#11 requires the context-specific
			// login after signInit and before sign, which is why reLogin sits between them.
			if (m_privateKey.isAlwaysAuthenticate()) {
				char[] userPin = m_privateKey.getUserPin();
				session.reLogin(userPin);
			}
			// The token returns r and s simply concatenated; ECDSADelegateSignatureSpi DER-encodes
			// this when its configuration asks for it.
			return session.sign(hashedData);
		} catch (TokenException e) {
			throw new SignatureException("SignatureSpiImpl.engineSign(" + e.getMessage() + ")", e);
		} finally {
			if (pooledSession != null)
				sessionPool.releaseSession(pooledSession);
		}
	}

	@Override
	public boolean engineVerify(byte[] sigBytes) throws SignatureException {
		if (m_publicKey == null) {
			throw new IllegalStateException("SignatureSpiImpl.engineSign(sign not initialized)");
		}

		SessionPool sessionPool = getSessionPool(m_publicKey);
		PooledSession pooledSession = null;
		int keySize = m_publicKey.getKeySize();
		try {
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();

			byte[] hashedData = m_messageDigest.digest();

			session.verifyInit(ECDSA, m_publicKey.getPKCS11Key());

			// A parse failure becomes SignatureException, while any TokenException, including a
			// signature rejected by verify, yields false.
			byte[] signature = PKCS11ECUtil.parseEcSignature(sigBytes, keySize);
			session.verify(hashedData, signature);

			return true;
		} catch (PKCS11Exception e) {
			throw new SignatureException("unable to parse signature", e);
		} catch (TokenException e) {
			return false;
		} finally {
			if (pooledSession != null)
				sessionPool.releaseSession(pooledSession);
		}
	}

	/**
	 * Parameters are ignored, and engineGetParameter returns null for every name.
	 */
	@Override
	public void engineSetParameter(String param, Object value) throws InvalidParameterException {
		// NOP
	}

	@Override
	public Object engineGetParameter(String param) throws InvalidParameterException {
		// NOP
		return null;
	}
}
