/*
 * Computes an HMAC on a PKCS#11 token. engineInit only records the key and optional IV; the first
 * update or doFinal after that borrows a session from the pool matching the key's configuration
 * and starts signInit with the mechanism the subclass passed in. Later updates stream data through
 * signUpdate, and doFinal returns signFinal and hands the session back. The flag m_initialized and
 * the held m_pooledSession together track an open sign operation, and cleanUp clears both on init,
 * on errors, after doFinal and at finalization.
 */
package ch.keyon.security.provider.pkcs11.hmac;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HmacSpiImpl extends MacSpi {

	/** Has this buffer been initialized. */
	private boolean m_initialized = false;

	/**
	 * Session borrowed for the current sign operation; it stays set from the first update until
	 * cleanUp returns it to the pool.
	 */
	private PooledSession m_pooledSession = null;
	
	/** The PKCS11 key used for the MAC. */
	private PKCS11Key m_p11Key = null;

	/**
	 * The mechanism: needs to be set in the subclasses.
	 */
	private Mechanism m_mechanism = new Mechanism(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_SHA256_HMAC);
	
	/** The mac length in bytes. */
	private int m_macLength = 256 / 8;

	/**
	 * Subclasses pass the mechanism and output size, for example SHA-256 HMAC with 256/8 = 32
	 * bytes, which engineGetMacLength then reports.
	 */
	public HmacSpiImpl(Mechanism mechanism, int macLength) {
		m_mechanism = mechanism;
		m_macLength = macLength;
	}
	
	@Override
	protected byte[] engineDoFinal() {
		// TODO: refactor using encapsulation
		try {
			Session session = getInitializedSession();
			return session.signFinal();
		} catch (TokenException e) {
			throw new UnsupportedOperationException("MacSpiImpl.engineDoFinal(" + e.getMessage() + ")");
		} finally {
			// Runs on success and on failure, so the session goes back to the pool and the next
			// update starts a new signInit.
			cleanUp();
		}
	}

	@Override
	protected int engineGetMacLength() {
		return m_macLength;
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
		
		// Ends any operation still open under a previous key before the key is replaced.
		cleanUp();

		if (key instanceof PKCS11Key) {
			m_p11Key = (PKCS11Key) key;
		} else if (key instanceof SecretKeySpec) {
			SecretKeySpec secretKeySpec = (SecretKeySpec) key;
			// workaround...
			try {
				// TODO: the key generator type could be made configurable
				SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("Generic", "PKCS11");
				// A plain SecretKeySpec is turned into a token key through the "PKCS11" provider's
				// "Generic" factory; any failure there, including the non-PKCS11Key case thrown
				// just below, is caught and rethrown as InvalidKeyException.
				SecretKey secretKey = secretKeyFactory.generateSecret(secretKeySpec);
				if (secretKey instanceof PKCS11Key) {
					m_p11Key = (PKCS11Key) secretKey;
				} else {
					throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName());
				}
			} catch (Exception e) {
				throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName(), e);
			}
		} else {
			throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName());
		}
		
		// Only an IvParameterSpec is applied; null or any other spec leaves the mechanism's
		// parameters as they were.
		if (algorithmParameterSpec instanceof IvParameterSpec) {
			IvParameterSpec ivParamterSpec = (IvParameterSpec) algorithmParameterSpec;
			if (ivParamterSpec != null) {
				initIv(ivParamterSpec);
			}
		}

	}

	/**
	 * Only drops the flag; a session still held is released and replaced on the next
	 * getInitializedSession call.
	 */
	@Override
	protected void engineReset() {
		// TODO: refactor using encapsulation
		m_initialized = false;
	}

	@Override
	protected void engineUpdate(byte input) {
		byte[] data = { input };
		engineUpdate(data, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] input, int inputOffset, int inputLen) {
		// TODO: refactor into encapsulation that makes sure that initialization is called properly
		if (input != null) {
			// signUpdate takes a whole array, so the requested slice is copied first; for example,
			// offset 4 and length 3 copy input[4..6] into a 3-byte array.
			byte[] data = new byte[inputLen];
			System.arraycopy(input, inputOffset, data, 0, inputLen);

			try {
				Session session = getInitializedSession();
				session.signUpdate(data);
			} catch (TokenException e) {
				// Releasing the session here means the next update starts over with a fresh
				// signInit.
				cleanUp();
				throw new UnsupportedOperationException("MacSpiImpl.engineUpdate(" + e.getMessage() + ")");
			} catch (RuntimeException e) {
				cleanUp();
				throw e;
			}
		}
	}

	/**
	 * Initializes the PKCS11 mechanism with the initialization vector.
	 */
	private void initIv(IvParameterSpec ivParamterSpec) {
		// Init vector
		byte[] encryptInitializationVector = ivParamterSpec.getIV();
		byte[] iv = new byte[encryptInitializationVector.length];
		System.arraycopy(encryptInitializationVector, 0, iv, 0, encryptInitializationVector.length);
		
		InitializationVectorParameters ivParameters = new InitializationVectorParameters(iv);
		m_mechanism.setParameters(ivParameters);
	}
	
	/** 
	 * Gets the PKCS11 session properly initizlied for signing/hashing.
	 */
	private Session getInitializedSession() {
		// signInit runs once per operation, and later calls return the same session until cleanUp
		// clears the flag.
		if (!m_initialized) {
			
			SessionPool sessionPool = getSessionPool();
			
			if (m_pooledSession != null) {
				// this should never happen!
				sessionPool.releaseSession(m_pooledSession);
			}
			
			m_pooledSession = sessionPool.acquireSession(true);
			Session session = m_pooledSession.getSession();
			try {
				// A failed signInit leaves the flag false while the session is still held; the
				// callers' cleanUp then releases it.
				session.signInit(m_mechanism, m_p11Key.getPKCS11Key());
			} catch (TokenException e) {
				throw new UnsupportedOperationException(e.getMessage());
			}
			m_initialized = true;
		}
		return m_pooledSession.getSession();
	}
	
	private void cleanUp() {
		m_initialized = false;
		
		if (m_pooledSession == null) {
			// already done;
			return;
		}
		
		SessionPool sessionPool = getSessionPool();
		sessionPool.releaseSession(m_pooledSession);
		m_pooledSession = null;
	}
	
	@Override
	protected void finalize() throws Throwable {
		cleanUp();
		super.finalize();
	}
	
	/**
	 * Looks the pool up again from the key's configuration on each call, so engineInit must have
	 * set m_p11Key first; a missing configuration or pool raises IllegalStateException.
	 */
	private SessionPool getSessionPool() throws IllegalStateException {
		SessionPoolConfiguration config = m_p11Key.getSessionPoolConfiguration();
		if (config == null) {
			throw new IllegalStateException("Could not get session pool configuration for key: " + m_p11Key);
		}
		
		SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(config);
		if (sessionPool == null) {
			throw new IllegalStateException("Could not get session pool for key: " + m_p11Key);
		}
		
		return sessionPool;
	}
}
