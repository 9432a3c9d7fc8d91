/*
 * Binds the shared delegating signature engine to the algorithm name SHA512withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA512withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA512withRSASignatureSpiImpl()
	{
		super("SHA512withRSA");
	}

}
