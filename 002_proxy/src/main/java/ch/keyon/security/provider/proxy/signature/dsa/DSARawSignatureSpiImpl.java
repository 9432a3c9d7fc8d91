/*
 * Binds the shared delegating signature engine to the algorithm name RawDSA.
 */
package ch.keyon.security.provider.proxy.signature.dsa;

import ch.keyon.security.provider.proxy.signature.SignatureSpiImpl;

public class DSARawSignatureSpiImpl extends SignatureSpiImpl
{
	public DSARawSignatureSpiImpl()
	{
		super("RawDSA");
	}

}
