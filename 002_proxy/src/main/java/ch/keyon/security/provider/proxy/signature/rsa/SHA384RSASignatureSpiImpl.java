/*
 * Binds the shared delegating signature engine to the algorithm name SHA384/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA384RSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA384RSASignatureSpiImpl()
	{
		super("SHA384/RSA");
	}

}
