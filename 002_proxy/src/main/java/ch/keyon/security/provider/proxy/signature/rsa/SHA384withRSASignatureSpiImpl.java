/*
 * Binds the shared delegating signature engine to the algorithm name SHA384withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SHA384withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public SHA384withRSASignatureSpiImpl()
	{
		super("SHA384withRSA");
	}

}
