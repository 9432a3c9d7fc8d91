/*
 * Binds the shared delegating signature engine to the algorithm name SSL3/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SSL3RSASignatureSpiImpl extends SignatureSpiImpl
{
	public SSL3RSASignatureSpiImpl()
	{
		super("SSL3/RSA");
	}

}
