/*
 * RSA variant of the private-key wrapper. The protected constructor casts the key to
 * RSAPrivateKey, which throws ClassCastException for any other key. The modulus and private
 * exponent are read from the wrapped key.
 */
package ch.keyon.security.provider.proxy.key;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;

public class ProxyProviderRSAPrivateKey extends ProxyProviderPrivateKey implements RSAPrivateKey
{
	private RSAPrivateKey m_key = null;

	protected ProxyProviderRSAPrivateKey(Key key, String provider)
	{
		super(key,  provider);
		m_key = (RSAPrivateKey) key;
	}

	public BigInteger getPrivateExponent()
	{
		return m_key.getPrivateExponent();
	}

	public BigInteger getModulus()
	{
		return m_key.getModulus();
	}
}
