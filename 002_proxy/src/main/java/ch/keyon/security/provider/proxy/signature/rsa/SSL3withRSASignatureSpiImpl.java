/*
 * Binds the shared delegating signature engine to the algorithm name SSL3withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class SSL3withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public SSL3withRSASignatureSpiImpl()
	{
		super("SSL3withRSA");
	}

}
