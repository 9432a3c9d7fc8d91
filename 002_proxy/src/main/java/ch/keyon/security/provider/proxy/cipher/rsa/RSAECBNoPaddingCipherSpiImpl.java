/*
 * Fixes the transformation "RSA/ECB/NoPadding" and a true flag for RSACipherSpiImpl behind a
 * no-argument constructor, so it can be created without arguments.
 */
package ch.keyon.security.provider.proxy.cipher.rsa;

import ch.keyon.security.provider.proxy.cipher.RSACipherSpiImpl;

public class RSAECBNoPaddingCipherSpiImpl extends RSACipherSpiImpl
{
	public RSAECBNoPaddingCipherSpiImpl()
	{
		super("RSA/ECB/NoPadding", true);
	}
}
