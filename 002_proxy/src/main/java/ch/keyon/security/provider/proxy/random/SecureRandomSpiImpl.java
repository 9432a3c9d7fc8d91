/*
 * Acts as a SecureRandom engine that passes every seed request, random-byte request and added seed
 * to one SHA1PRNG instance made in the constructor.
 */
package ch.keyon.security.provider.proxy.random;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The Service Provider Interface (SPI)
 * for the SecureRandom class.
 */
public class SecureRandomSpiImpl extends SecureRandomSpi 
{
	private static final long serialVersionUID = 1L;

	private SecureRandom m_secureRandom = null;


	public SecureRandomSpiImpl()
	{
		try
		{
			m_secureRandom = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (NoSuchAlgorithmException e)
		{
			// Construction fails with an unchecked exception rather than leaving the delegate
			// null; the caught exception is not attached as a cause.
			throw new IllegalStateException("Could not instanciate secure random: SHA1PRNG");
		}
	}


	protected byte[] engineGenerateSeed(int numBytes) 
	{
		return m_secureRandom.generateSeed(numBytes);
	}


	protected void engineNextBytes(byte[] bytes) 
	{
		m_secureRandom.nextBytes(bytes);
	}


	protected void engineSetSeed(byte[] seed) 
	{
		m_secureRandom.setSeed(seed);
	}

}
