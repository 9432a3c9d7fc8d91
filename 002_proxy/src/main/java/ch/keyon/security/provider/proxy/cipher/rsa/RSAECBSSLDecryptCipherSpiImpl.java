/*
 * Fixes the transformation "RSA/ECB/SSLDecrypt" for RSACipherSpiImpl behind a no-argument
 * constructor, using the constructor without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.rsa;

import ch.keyon.security.provider.proxy.cipher.RSACipherSpiImpl;

public class RSAECBSSLDecryptCipherSpiImpl extends RSACipherSpiImpl
{
	public RSAECBSSLDecryptCipherSpiImpl()
	{
		super("RSA/ECB/SSLDecrypt");
	}
}
