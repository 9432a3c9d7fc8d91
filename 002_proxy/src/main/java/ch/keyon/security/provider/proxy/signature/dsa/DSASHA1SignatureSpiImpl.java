/*
 * Binds the shared delegating signature engine to the algorithm name SHA1withDSA.
 */
package ch.keyon.security.provider.proxy.signature.dsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class DSASHA1SignatureSpiImpl extends SignatureSpiImpl
{
	public DSASHA1SignatureSpiImpl()
	{
		super("SHA1withDSA");
	}

}
