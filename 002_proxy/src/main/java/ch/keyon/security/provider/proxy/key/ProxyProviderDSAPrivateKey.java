/*
 * Wraps a DSA private key from another provider, together with that provider's name. The DSA
 * getters delegate to the wrapped key.
 */
package ch.keyon.security.provider.proxy.key;

import java.math.BigInteger;
import java.security.Key;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

public class ProxyProviderDSAPrivateKey extends ProxyProviderPrivateKey implements DSAPrivateKey
{
	private DSAPrivateKey m_key = null;

	public ProxyProviderDSAPrivateKey(Key key, String provider)
	{
		super(key,  provider);
		// The cast throws ClassCastException for any key that is not a DSAPrivateKey.
		m_key = (DSAPrivateKey) key;
	}

	public BigInteger getX()
	{
		return m_key.getX();
	}

	public DSAParams getParams()
	{
		return m_key.getParams();
	}
}
