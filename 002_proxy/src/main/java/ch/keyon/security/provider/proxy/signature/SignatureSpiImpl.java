/*
 * Implements a signature engine for one algorithm name and picks a concrete provider only when a
 * key is supplied. Each init method asks ProxyProvider for a provider that can handle the key
 * under the service key "Signature." plus the algorithm, builds a new Signature from that provider
 * and initializes it. Update, sign and verify then forward to that instance, so an init call must
 * come before any other operation.
 */
package ch.keyon.security.provider.proxy.signature;

import ch.keyon.security.provider.proxy.ProxyProvider;
import ch.keyon.security.provider.proxy.key.ProxyProviderPrivateKey;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public class SignatureSpiImpl extends SignatureSpi 
{
	private String m_algorithm = null;
	/**
	 * Set by the two-argument sign init and kept afterwards, so later one-argument sign inits
	 * reuse it.
	 */
	private SecureRandom m_secureRandom = null;
	/**
	 * Replaced by every init and null until the first one.
	 */
	private Signature m_signature = null;
	
	public SignatureSpiImpl(String algorithm)
	{
		m_algorithm = algorithm;
	}

	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
	{
		// Only a null key fails this test, because the parameter is already typed PrivateKey.
		if (! (privateKey instanceof PrivateKey))
			throw new InvalidKeyException("not an private key");
		// A proxy key wrapper is unwrapped so that both the provider lookup and the real Signature
		// see the underlying key.
		if (privateKey instanceof ProxyProviderPrivateKey)
			privateKey = (PrivateKey) ((ProxyProviderPrivateKey) privateKey).getKey();

		// For the algorithm SHA1withRSA the lookup key is "Signature.SHA1withRSA"; a null answer
		// means no provider fits.
		String provider = ProxyProvider.getProviderName(privateKey, "Signature." + m_algorithm);
		if (provider == null)
			throw new InvalidKeyException("No provider found for given algorithm: " + m_algorithm);

		try
		{
			// A fresh instance per init means that data fed before a re-init is discarded.
			m_signature = Signature.getInstance(m_algorithm, provider);

			if (m_secureRandom != null)
			{
				m_signature.initSign(privateKey, m_secureRandom);
			}
			else
			{
				m_signature.initSign(privateKey);
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}


	protected void engineInitSign(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException 
	{
		m_secureRandom = secureRandom;
		engineInitSign(privateKey);
	}


	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException 
	{
		if (! (publicKey instanceof PublicKey))
			throw new InvalidKeyException("not an RSA public key");

		String provider = ProxyProvider.getProviderName(publicKey, "Signature." + m_algorithm);
		if (provider == null)
			throw new InvalidKeyException("No provider found for given algorithm: " + m_algorithm);

		try
		{
			m_signature = Signature.getInstance(m_algorithm, provider);

			m_signature.initVerify(publicKey);
		}
		catch (Exception e)
		{
			throw new InvalidKeyException(e.getMessage());
		}
	}


	protected void engineUpdate(byte b) throws SignatureException 
	{
		byte[] data = new byte[] {b};
		engineUpdate(data, 0, 1);
	}


	/**
	 * Before any init m_signature is null, so this throws NullPointerException.
	 */
	protected void engineUpdate(byte[] in, int offset, int len) throws SignatureException 
	{
		m_signature.update(in, offset, len);
	}


	protected byte[] engineSign() throws SignatureException 
	{
		return m_signature.sign();
	}


	protected Object engineGetParameter(String param) throws InvalidParameterException 
	{
		return null;
	}


	protected boolean engineVerify(byte[] signature) throws SignatureException 
	{
		return m_signature.verify(signature);
	}


	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
	}


}
