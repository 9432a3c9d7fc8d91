/*
 * Fixes the transformation "RSA/ECB/SSLSign" for RSACipherSpiImpl behind a no-argument
 * constructor, using the constructor without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.rsa;

import ch.keyon.security.provider.proxy.cipher.RSACipherSpiImpl;

public class RSAECBSSLSignCipherSpiImpl extends RSACipherSpiImpl
{
	public RSAECBSSLSignCipherSpiImpl()
	{
		super("RSA/ECB/SSLSign");
	}
}
