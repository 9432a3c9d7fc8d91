/*
 * Binds the shared delegating signature engine to the algorithm name MD5withRSA.
 */
package ch.keyon.security.provider.proxy.signature.rsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class MD5withRSASignatureSpiImpl extends SignatureSpiImpl
{
	public MD5withRSASignatureSpiImpl()
	{
		super("MD5withRSA");
	}

}
