/*
 * Binds the shared delegating signature engine to the algorithm name MD5/RSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class MD5RSASignatureSpiImpl extends SignatureSpiImpl
{
	public MD5RSASignatureSpiImpl()
	{
		super("MD5/RSA");
	}

}
