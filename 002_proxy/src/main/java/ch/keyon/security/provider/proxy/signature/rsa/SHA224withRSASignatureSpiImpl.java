/*
 * Binds the shared delegating signature engine to the algorithm name SHA224withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA224withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA224withRSASignatureSpiImpl()
	{
		super("SHA224withRSA");
	}

}
