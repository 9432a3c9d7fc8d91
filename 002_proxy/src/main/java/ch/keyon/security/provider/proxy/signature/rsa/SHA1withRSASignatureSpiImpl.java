/*
 * Binds the shared delegating signature engine to the algorithm name SHA1withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA1withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA1withRSASignatureSpiImpl()
	{
		super("SHA1withRSA");
	}

}
