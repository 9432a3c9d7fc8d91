/*
 * Binds the shared delegating signature engine to the algorithm name SHA256/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA256RSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA256RSASignatureSpiImpl()
	{
		super("SHA256/RSA");
	}

}
