/*
 * Wraps a key from another provider together with that provider's name and presents it as a
 * PrivateKey. The encoding, algorithm, format and text form are all taken from the wrapped key.
 * getKey hands back the original key so it can be passed to its own provider again. The
 * constructor is protected.
 */
package ch.keyon.security.provider.proxy.key;

import java.security.Key;
import java.security.PrivateKey;

public class ProxyProviderPrivateKey implements PrivateKey
{
	private Key m_key = null;
	private String m_provider = null;
	
	protected ProxyProviderPrivateKey(Key key, String provider)
	{
		m_key = key;
		m_provider = provider;
	}

	public Key getKey()
	{
		return m_key;
	}

	public String getProvider()
	{
		return m_provider;
	}

	public byte[] getEncoded()
	{
		return m_key.getEncoded();
	}

	public String getAlgorithm()
	{
		return m_key.getAlgorithm();
	}

	public String getFormat()
	{
		return m_key.getFormat();
	}

	public String toString()
	{
		return "ProxyProvider " + getAlgorithm() + " key: " + m_key.toString();
	}
}
