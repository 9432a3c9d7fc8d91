/*
 * Fixes the transformation "RSA/ECB/PKCS1Padding" for RSACipherSpiImpl behind a no-argument
 * constructor, using the constructor without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.rsa;

import ch.keyon.security.provider.proxy.cipher.RSACipherSpiImpl;

public class RSAECBPKCS1PaddingCipherSpiImpl extends RSACipherSpiImpl
{
	public RSAECBPKCS1PaddingCipherSpiImpl()
	{
		super("RSA/ECB/PKCS1Padding");
	}
}
