/*
 * Binds the shared delegating signature engine to the algorithm name SHA512/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA512RSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA512RSASignatureSpiImpl()
	{
		super("SHA512/RSA");
	}

}
