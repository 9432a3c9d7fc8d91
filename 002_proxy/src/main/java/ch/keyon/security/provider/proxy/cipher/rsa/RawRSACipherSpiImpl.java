/*
 * Fixes the bare transformation "RSA" for RSACipherSpiImpl behind a no-argument constructor, with
 * no mode or padding in the name.
 */
package ch.keyon.security.provider.proxy.cipher.rsa;

import ch.keyon.security.provider.proxy.cipher.RSACipherSpiImpl;

public class RawRSACipherSpiImpl extends RSACipherSpiImpl
{
	public RawRSACipherSpiImpl()
	{
		super("RSA");
	}
}
