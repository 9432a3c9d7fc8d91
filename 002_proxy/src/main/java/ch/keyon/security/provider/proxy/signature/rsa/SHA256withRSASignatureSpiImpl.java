/*
 * Binds the shared delegating signature engine to the algorithm name SHA256withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA256withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA256withRSASignatureSpiImpl()
	{
		super("SHA256withRSA");
	}

}
