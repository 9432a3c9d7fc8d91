/*
 * Binds the shared delegating signature engine to the algorithm name SHA224/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA224RSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA224RSASignatureSpiImpl()
	{
		super("SHA224/RSA");
	}

}
