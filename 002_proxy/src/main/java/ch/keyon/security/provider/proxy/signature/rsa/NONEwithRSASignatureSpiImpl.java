/*
 * Provides a NONEwithRSA signature engine whose backend is chosen only when an init method
 * receives a key. getInstanceRSA picks either a SignatureAdapter around another provider's
 * NONEwithRSA Signature or a CipherAdapter that emulates raw RSA signatures with an
 * RSA/ECB/PKCS1Padding cipher. Both adapters implement ProxySignatureSpi, and the engine forwards
 * every update, sign and verify call to the adapter chosen by the latest init, so an init must
 * come first.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.ProxyProvider;
import ch.keyon.security.provider.proxy.ServiceId;
import ch.keyon.security.provider.proxy.key.ProxyProviderPrivateKey;
import ch.keyon.security.provider.proxy.signature.ProxySignatureSpi;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class NONEwithRSASignatureSpiImpl extends SignatureSpi
{
	/**
	 * Used both as the algorithm requested from a backing Signature and in debug messages.
	 */
	private static final String RSA_SIGNATURE = "NONEwithRSA";
	/**
	 * The cipher transformation requested whenever a provider is chosen through one of its Cipher
	 * services, whichever cipher id matched.
	 */
	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

	/**
	 * Probed in this order for each provider, so a provider that offers both a NONEwithRSA
	 * signature and an RSA cipher is used through its signature.
	 */
	private static final List<ServiceId> rsaIds = Arrays.asList(new ServiceId[] {
		new ServiceId("Signature", RSA_SIGNATURE),
		new ServiceId("Cipher", RSA_CIPHER),
		new ServiceId("Cipher", "RSA/ECB"),
		new ServiceId("Cipher", "RSA//PKCS1Padding"),
		new ServiceId("Cipher", "RSA") });

	/**
	 * The backend chosen by the latest init; it is null before any init, so other calls then fail
	 * with NullPointerException.
	 */
	private ProxySignatureSpi m_instanceRSA;
	/**
	 * Once set by the two-argument sign init it stays set and is passed on by later one-argument
	 * sign inits.
	 */
	private SecureRandom m_secureRandom = null;


	protected void engineInitSign(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException 
	{
		m_secureRandom = secureRandom;
		engineInitSign(privateKey);
	}


	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException 
	{
		// The unwrapped key is used for both provider selection and the backend init, so selection
		// sees the real key class.
		if (privateKey instanceof ProxyProviderPrivateKey)
			privateKey = (PrivateKey) ((ProxyProviderPrivateKey) privateKey).getKey();
		try
		{
			// Provider lookup failures are reported as InvalidKeyException, the only checked
			// exception init may throw, with the cause chained.
			m_instanceRSA = getInstanceRSA(privateKey);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidKeyException("JAPROX delayed provider selection error: " + e.getMessage(), e);
		}
		catch (NoSuchProviderException e)
		{
			throw new InvalidKeyException("JAPROX delayed provider selection error: " + e.getMessage(), e);
		}

		if (m_secureRandom != null)
		{
			m_instanceRSA.engineInitSign(privateKey, m_secureRandom);
		}
		else
		{
			m_instanceRSA.engineInitSign(privateKey);
		}
	}


	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException 
	{
		try
		{
			m_instanceRSA = getInstanceRSA(publicKey);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidKeyException("JAPROX delayed provider selection error: " + e.getMessage(), e);
		}
		catch (NoSuchProviderException e)
		{
			throw new InvalidKeyException("JAPROX delayed provider selection error: " + e.getMessage(), e);
		}
		
		m_instanceRSA.engineInitVerify(publicKey);
	}


	protected byte[] engineSign() throws SignatureException 
	{
		return m_instanceRSA.engineSign();
	}


	protected void engineUpdate(byte b) throws SignatureException 
	{
		m_instanceRSA.engineUpdate(b);
	}


	protected void engineUpdate(byte[] in, int offset, int len) throws SignatureException 
	{
		m_instanceRSA.engineUpdate(in, offset, len);
	}


	protected boolean engineVerify(byte[] signature) throws SignatureException 
	{
		return m_instanceRSA.engineVerify(signature);
	}


	protected Object engineGetParameter(String param) throws InvalidParameterException 
	{
		return null;
	}


	protected void engineSetParameter(String param, Object value) throws InvalidParameterException 
	{
	}


	/**
	 * Chooses a backend for the key in three steps: a class-name prefix test for PKCS11 or JACAPI
	 * keys, then a scan of installed providers in preference order, then failure.
	 */
	private ProxySignatureSpi getInstanceRSA(Key key) throws NoSuchAlgorithmException, NoSuchProviderException
	{
		String className = key.getClass().getName();
		// An indexOf result of zero is a prefix test, so a key class in the package
		// ch.keyon.security.provider.pkcs11 matches. If that provider lacks NONEwithRSA, control
		// falls through to the general scan.
		if (className.indexOf("ch.keyon.security.provider.pkcs11") == 0)
		{
			if (ProxyProvider.checkAlgorithmForProvider("Signature." + RSA_SIGNATURE, "PKCS11"))
			{
				debugLog("Using provider: PKCS11 for algorithm: Signature." + RSA_SIGNATURE);
				return new SignatureAdapter(Signature.getInstance(RSA_SIGNATURE, "PKCS11"));
			}
		}
		else if (className.indexOf("ch.keyon.security.provider.capi") == 0)
		{
			if (ProxyProvider.checkAlgorithmForProvider("Signature." + RSA_SIGNATURE, "JACAPI"))
			{
				debugLog("Using provider: JACAPI for algorithm: Signature." + RSA_SIGNATURE);
				return new SignatureAdapter(Signature.getInstance(RSA_SIGNATURE, "JACAPI"));
			}
		}

		// Security.getProviders returns providers in preference order, so the first suitable one
		// wins.
		Provider[] providers = Security.getProviders();
		for (int p = 0; p < providers.length; p++)
		{
			String providerName = providers[p].getName();
			
			// The scan never chooses the proxy provider itself or the two providers handled above.
			if ((!"ProxyProvider".equals(providerName)) &&
				(!"PKCS11".equals(providerName)) &&
				(!"JACAPI".equals(providerName)))
			{
				// Only check for all implementations of the RSA algorithm
				// but pick the first one for this given provider.
				for (Iterator<ServiceId> i = rsaIds.iterator(); i.hasNext(); )
				{
					ServiceId serviceId = i.next();

					Provider.Service service = providers[p].getService(serviceId.getType(), serviceId.getAlgorithm()); 
					if (service != null)
					{
						// The service type tells which id matched: a Signature id yields a
						// SignatureAdapter and any Cipher id yields a CipherAdapter.
						if (service.getType().equals("Signature"))
						{
							debugLog("Using provider: " + providerName + " for algorithm: Signature." + RSA_SIGNATURE);
							return new SignatureAdapter(Signature.getInstance(RSA_SIGNATURE, providers[p]));
						}
						else
						{
							try
							{
								debugLog("Using cipher " + RSA_CIPHER + " of provider: " + providerName + " for algorithm: Signature." + RSA_SIGNATURE);
								// Even if only plain "RSA" matched, RSA/ECB/PKCS1Padding is
								// requested from the same provider.
								return new CipherAdapter(Cipher.getInstance(RSA_CIPHER, providers[p]));
							}
							catch (GeneralSecurityException e)
							{
								// A failure here ends the whole search instead of trying later
								// providers.
								throw new NoSuchAlgorithmException("no such algorithm: " + RSA_SIGNATURE + 
										" for provider " + providers[p].getName(), e);
							}
						}
					}
				}
			}
		}

		throw new NoSuchAlgorithmException("no such algorithm: " + RSA_SIGNATURE);
	}


	/**
	 * Prints to standard output only when ProxyProvider reports that debugging is enabled.
	 */
	private void debugLog(String message)
	{
		if (ProxyProvider.isDebugEnabled())
		{
			System.out.println(message);
		}
	}


	/**
	 * Emulates raw RSA signatures with a cipher. Signing encrypts the fed data with the private
	 * key under PKCS#1 padding. Verifying decrypts the signature with the public key and compares
	 * the result with the buffered data.
	 */
	private static class CipherAdapter implements ProxySignatureSpi
	{
		private final Cipher cipher;
		/**
		 * Non-null means verify mode, which collects fed bytes; null means sign mode, where bytes
		 * go straight into the cipher.
		 */
		private ByteArrayOutputStream data;

		CipherAdapter(Cipher cipher)
		{
			this.cipher = cipher;
		}

		public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException 
		{
			cipher.init(Cipher.DECRYPT_MODE, publicKey);

			// The buffer is reused across verify inits and cleared so that earlier data is not
			// compared.
			if (data == null)
			{
				data = new ByteArrayOutputStream(128);
			}
			else
			{
				data.reset();
			}
		}

		public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException 
		{
			cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			// Dropping the buffer switches later updates to sign mode.
			data = null;
		}

		public void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException 
		{
			cipher.init(Cipher.ENCRYPT_MODE, privateKey, random);
			data = null;
		}

		public void engineUpdate(byte b) throws SignatureException 
		{
			engineUpdate(new byte[] {b}, 0, 1);
		}

		public void engineUpdate(byte[] b, int off, int len) throws SignatureException 
		{
			if (data != null)
			{
				data.write(b, off, len);
			}
			else
			{
				// With padding, the cipher holds all input until doFinal, so any output here means
				// the cipher is not behaving as this adapter expects.
				byte[] out = cipher.update(b, off, len);
				if ((out != null) && (out.length != 0))
				{
					throw new SignatureException("Cipher unexpectedly returned data");
				}
			}
		}

		public byte[] engineSign() throws SignatureException 
		{
			try
			{
				// The input must fit the padded block. With a 2048-bit key, 256 bytes minus 11
				// bytes of padding leaves at most 245 bytes, and more input fails as
				// IllegalBlockSizeException.
				return cipher.doFinal();
			} 
			catch (IllegalBlockSizeException e) 
			{
				throw new SignatureException("doFinal() failed", e);
			}
			catch (BadPaddingException e)
			{
				throw new SignatureException("doFinal() failed", e);
			}
		}

		public boolean engineVerify(byte[] sigBytes) throws SignatureException 
		{
			try
			{
				byte[] out = cipher.doFinal(sigBytes);
				// Needs a prior verify init, because after a sign init data is null.
				byte[] dataBytes = data.toByteArray();
				data.reset();

				// Arrays.equals needs equal length and equal content, so the decrypted block must
				// match the fed data exactly.
				return Arrays.equals(out, dataBytes);
			} 
			catch (BadPaddingException e)
			{
				// a signature that does not decrypt properly does not verify
				return false;
			}
			catch (IllegalBlockSizeException e)
			{
				throw new SignatureException("doFinal() failed", e);
			}
		}

		public void engineSetParameter(String param, Object value) throws InvalidParameterException
		{
			throw new InvalidParameterException("Parameters not supported");
		}

		public Object engineGetParameter(String param) throws InvalidParameterException 
		{
			throw new InvalidParameterException("Parameters not supported");
		}

	}


	/**
	 * Forwards each call to a Signature from a provider that supports NONEwithRSA directly, and
	 * ignores parameters.
	 */
	private static class SignatureAdapter implements ProxySignatureSpi
	{
		private final Signature m_signature;

		SignatureAdapter(Signature signature)
		{
			m_signature = signature;
		}

		public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException 
		{
			m_signature.initVerify(publicKey);
		}

		public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException 
		{
			m_signature.initSign(privateKey);
		}

		public void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException 
		{
			m_signature.initSign(privateKey, random);
		}

		public void engineUpdate(byte b) throws SignatureException 
		{
			m_signature.update(new byte[] {b}, 0, 1);
		}

		public void engineUpdate(byte[] b, int off, int len) throws SignatureException 
		{
			m_signature.update(b, off, len);
		}

		public byte[] engineSign() throws SignatureException 
		{
			return m_signature.sign();
		}

		public boolean engineVerify(byte[] sigBytes) throws SignatureException 
		{
			return m_signature.verify(sigBytes);
		}

		public void engineSetParameter(String param, Object value) throws InvalidParameterException
		{
		}

		public Object engineGetParameter(String param) throws InvalidParameterException 
		{
			return null;
		}

	}

}
