/*
 * Binds the shared delegating signature engine to the algorithm name SHA1/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA1RSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA1RSASignatureSpiImpl()
	{
		super("SHA1/RSA");
	}

}
