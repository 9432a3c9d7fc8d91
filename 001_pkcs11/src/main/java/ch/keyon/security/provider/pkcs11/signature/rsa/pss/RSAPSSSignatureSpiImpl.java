package ch.keyon.security.provider.pkcs11.signature.rsa.pss;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11PublicKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Signature SPI that runs RSA-PSS on a PKCS#11 token, borrowing a pooled session for each sign or
 * verify operation and returning it once the operation ends or fails.
 */
public class RSAPSSSignatureSpiImpl extends SignatureSpi
{

	// Operation mode constants
	private static final int SIGN = 0;
	private static final int VERIFY = 1;

	// Flag indicating whether the operation has been pre-init
	private boolean m_initialized = false;

	/** the mechanism */
	private Mechanism m_mechanism = null;

	/** the key */
	private PKCS11Key m_p11Key = null;

	/** the operation mode */
	private int m_opmode = SIGN;

	/**
	 * This is held only between the first update and the final call or cleanUp, and is null
	 * otherwise.
	 */
	private PooledSession m_pooledSession = null;

	/**
	 * The data for the plain PSS mechanism, which signs in a single part only; null for the others.
	 */
	private ByteArrayOutputStream m_data = null;

	/**
	 * Create a new SignatureSpiImpl.
	 * 
	 */
	public RSAPSSSignatureSpiImpl(Mechanism mechanism)
	{
		// The mechanism is cloned so that later setParameters calls change only this instance's
		// copy and not the shared one the caller passed in.
		m_mechanism = (Mechanism) mechanism.clone();
		if (m_mechanism.getMechanismCode() == PKCS11Constants.CKM_RSA_PKCS_PSS)
		{
			m_data = new ByteArrayOutputStream();
		}
	}

	/**
	 * Initialize this signature object with the specified private key for
	 * signing operations.
	 * 
	 * @param privateKey
	 *            The private key.
	 * @exception InvalidKeyException
	 *                If the key is no PKCS#11 private key.
	 */
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{

		// cleanup before we do anything
		cleanUp();

		// Any earlier key and session are already released by cleanUp, so a rejected key leaves
		// the object without a usable key.
		if (!(privateKey instanceof PKCS11PrivateKey))
		{
			throw new InvalidKeyException("not a PKCS#11 key");
		}
		else
		{
			m_p11Key = (PKCS11PrivateKey) privateKey;
		}

		// store value
		m_opmode = SIGN;
	}

	/**
	 * Initialize this signature object with the specified private key for
	 * signing operations.
	 * 
	 * @param privateKey
	 *            The private key.
	 * @param random
	 *            As secure random.
	 * @exception InvalidKeyException
	 *                If the key is no PKCS#11 private key.
	 */
	protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
	{
		// cleanup before we do anything
		cleanUp();

		// This check repeats the one in engineInitSign(PrivateKey), and the random source is
		// ignored because the token supplies the salt randomness.
		if (!(privateKey instanceof PKCS11PrivateKey))
		{
			throw new InvalidKeyException("not a PKCS#11 key");
		}
		engineInitSign(privateKey);
	}

	/**
	 * Initialize this signature object with the specified public key for
	 * verification operations.
	 * 
	 * @param publicKey
	 *            The public key.
	 * @exception InvalidKeyException
	 *                If the key is no PKCS#11 public key.
	 */
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
	{

		// cleanup before we do anything
		cleanUp();

		if (!(publicKey instanceof PKCS11PublicKey))
		{
			throw new InvalidKeyException("not a PKCS#11 key");
		}
		else
		{
			m_p11Key = (PKCS11PublicKey) publicKey;
		}

		m_opmode = VERIFY;
	}

	/**
	 * Update the data to be signed or verified using the specified byte. This
	 * method simply calls update(new byte[] {input}).
	 * 
	 * @param input
	 *            The data chunk.
	 * @exception SignatureException
	 *                If this method has not been properly initialized.
	 */
	protected void engineUpdate(byte input) throws java.security.SignatureException
	{

		// prepare input
		byte[] data = { input };

		// perform operation
		engineUpdate(data, 0, 1);
	}

	/**
	 * Update the data to be signed or verified, using the specified array of
	 * bytes, starting at the specified offset.
	 * 
	 * @param input
	 *            The data chunk.
	 * @param off
	 *            offset from which to start.
	 * @param len
	 *            The number of bytes to process.
	 * @exception SignatureException
	 *                If this method has not been properly initialized.
	 */
	protected void engineUpdate(byte[] input, int off, int len) throws java.security.SignatureException
	{

		// check if input is given
		if ((input == null))
		{
			// A null array is silently ignored rather than raising, so no session is acquired for
			// it.
			return;
		}

		// prepare input
		byte[] data = new byte[len];
		// Copies exactly len bytes, so an off/len range outside the array throws
		// IndexOutOfBoundsException, which the RuntimeException handler turns into a session
		// release.
		System.arraycopy(input, off, data, 0, len);

		if (m_data != null)
		{
			m_data.write(data, 0, len);
			return;
		}

		try
		{
			// The token operation is started lazily on the first update, so init itself never
			// touches the token.
			Session session = getInitializedSession();

			// do the right thing
			switch (m_opmode)
			{
				// sign
				case SIGN:
				{
					session.signUpdate(data);
					break;
				}
				case VERIFY:
				{
					session.verifyUpdate(data);
					break;
				}
				default:
				{
					throw new UnsupportedOperationException("SignatureSpiImpl.engineUpdate(" + m_opmode + ")");
				}
			}
		}
		catch (TokenException ex)
		{
			// The session is released on failure so the pool does not leak it, and the next update
			// starts a fresh token operation.
			cleanUp();
			throw new UnsupportedOperationException("SignatureSpiImpl.engineUpdate(" + ex.getMessage() + ")");
		}
		catch (RuntimeException ex)
		{
			cleanUp();
			throw ex;
		}
	}

	/**
	 * Finish this signature operation and return the resulting signature as an
	 * array of bytes.
	 * 
	 * @return the signature bytes of the signing operation's result.
	 * @exception SignatureException
	 *                If this signature object is not initialized properly, or
	 *                if this signature algorithm is unable to process the input
	 *                data provided.
	 */
	protected byte[] engineSign() throws SignatureException
	{
		// do we have m_opmode = sign correctly initialized?
		if (m_opmode != SIGN)
		{
			// This is a runtime exception rather than a SignatureException, so callers that catch
			// only SignatureException will not catch it.
			throw new IllegalStateException("SignatureSpiImpl.engineSign(sign not initialized)");
		}

		// get the initialized session
		Session session = getInitializedSession();

		try
		{
			// now do the operation
			return (m_data == null) ? session.signFinal() : session.sign(m_data.toByteArray());
		}
		catch (TokenException e)
		{
			throw new SignatureException(e.getMessage());
		}
		finally
		{
			// The session is always returned to the pool, whether or not the final call succeeds,
			// so each signature needs a new update sequence.
			cleanUp();
		}
	}

	/**
	 * Verify this signature operation, depending on weather or not the
	 * signature input is a correct signature for this input.
	 * 
	 * @param signature
	 *            the signature to check.
	 * @return true, if the signature is valid.
	 * @exception SignatureException
	 *                If this signature object is not initialized properly, or
	 *                if this signature algorithm is unable to process the input
	 *                data provided.
	 */
	protected boolean engineVerify(byte[] signature) throws java.security.SignatureException
	{

		// do we have m_opmode = verify correctly initialized?
		if (m_opmode != VERIFY)
		{
			throw new IllegalStateException("SignatureSpiImpl.engineVerify(verify not initialized)");
		}

		// get the initialized session
		Session session = getInitializedSession();

		// now do the operation
		try
		{
			// A signature that does not verify surfaces as CKR_SIGNATURE_INVALID and gives false;
			// any other token error becomes a SignatureException.
			if (m_data == null)
			{
				session.verifyFinal(signature);
			}
			else
			{
				session.verify(m_data.toByteArray(), signature);
			}
			return (true);
		}
		catch (TokenException e)
		{
			if (String.valueOf(e.getMessage()).contains("CKR_SIGNATURE_INVALID"))
			{
				return (false);
			}
			throw new SignatureException(e.getMessage());
		}
		finally
		{
			cleanUp();
		}
	}

	/**
	 * Get the value of a algorithm-specific parameter.
	 * 
	 * @param param
	 *            the name of the parameter.
	 * @return the parameter value.
	 * @exception InvalidParameterException
	 *                If the specified parameter name is invalid for this
	 *                algorithm.
	 * @deprecated The algorithm parameters are deprecated.
	 */
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		return null;
	}

	/**
	 * Set a algorithm-specific parameter.
	 * 
	 * @param param
	 *            the name of the parameter.
	 * @param value
	 *            the parameter value.
	 * @exception InvalidParameterException
	 *                If the specified parameter name is invalid for this
	 *                algorithm.
	 * @deprecated The algorithm parameters are deprecated.
	 */
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		// not supported
	}

	/**
	 * This method is overwritten to be able to set the RSAPkcsPssParameters
	 * that are needed for the PKCS#11 module.
	 */
	protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		// Only PSSParameterSpec is accepted, and a null spec fails here too.
		if (!(params instanceof PSSParameterSpec))
		{
			throw new InvalidAlgorithmParameterException("Unsupported algorithm parameters: " + params);
		}

		PSSParameterSpec pssParameterSpec = (PSSParameterSpec) params;

		RSAPkcsPssParametersFactory factory = RSAPkcsPssParametersFactory.getInstance();

		RSAPkcsPssParameters rsaPkcsPssParameters = factory.getRsaPkcsPssParameters(pssParameterSpec);
		// This replaces the parameters on this instance's mechanism only, and takes effect at the
		// next signInit or verifyInit.
		m_mechanism.setParameters(rsaPkcsPssParameters);
	}

	/**
	 * Wraps the checked exception so that constructors can apply fixed parameters without
	 * declaring it.
	 */
	protected void setParameter(AlgorithmParameterSpec params)
	{
		try
		{
			engineSetParameter(params);
		}
		catch (InvalidAlgorithmParameterException ex)
		{
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	/**
	 * Initialize the Session with the correct parameters.
	 * 
	 * @return a Session object with an initialized state.
	 */
	private Session getInitializedSession()
	{
		// Any session still held from an earlier operation is given back before a new one is
		// acquired, so at most one session is held at a time.
		if (!m_initialized)
		{

			SessionPool sessionPool = getSessionPool();

			if (m_pooledSession != null)
				sessionPool.releaseSession(m_pooledSession);

			m_pooledSession = sessionPool.acquireSession(true);

			Session session = m_pooledSession.getSession();

			// init the session
			try
			{
				// do the right thing
				switch (m_opmode)
				{
					// sign
					case SIGN:
					{

						session.signInit(m_mechanism, m_p11Key.getPKCS11Key());

						// always-authenticate key - needs a re-login
						PKCS11PrivateKey p11PrivateKey = (PKCS11PrivateKey) m_p11Key;
						// Keys flagged always-authenticate need a context-specific login right
						// after signInit, before any signUpdate is sent.
						if (p11PrivateKey.isAlwaysAuthenticate())
						{
							char[] userPin = p11PrivateKey.getUserPin();
							session.reLogin(userPin);
						}

						break;
					}
					case VERIFY:
					{

						session.verifyInit(m_mechanism, m_p11Key.getPKCS11Key());
						break;
					}
				}
			}
			catch (TokenException e)
			{
				// A token failure here gives the acquired session back and leaves m_initialized false.
				cleanUp();
				throw new UnsupportedOperationException(e.getMessage());
			}

			// store flag
			m_initialized = true;
		}

		return m_pooledSession.getSession();
	}

	private void cleanUp()
	{

		// The flag is reset first, so the next getInitializedSession starts a fresh token
		// operation even when no session is held.
		m_initialized = false;
		if (m_data != null)
		{
			m_data.reset();
		}

		if (m_pooledSession == null)
		{
			// no pooled session - nothing to do
			return;
		}

		// give the session back to the pool
		SessionPool sessionPool = getSessionPool();
		sessionPool.releaseSession(m_pooledSession);
		m_pooledSession = null;
	}

	protected void finalize() throws Throwable
	{
		cleanUp();
	}

	/**
	 * The pool is looked up through the key's configuration, so m_p11Key must be set before this
	 * is called.
	 */
	private SessionPool getSessionPool() throws IllegalStateException
	{
		SessionPoolConfiguration config = m_p11Key.getSessionPoolConfiguration();

		if (config == null)
			throw new IllegalStateException("Could not get session pool configuration for key: " + m_p11Key);

		SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(config);

		if (sessionPool == null)
			throw new IllegalStateException("Could not get session pool for key: " + m_p11Key);

		return sessionPool;
	}
}
