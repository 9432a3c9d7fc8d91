/*
 * Shared base for the DES3 and DESEDE cipher classes. It passes the transformation string, and the
 * flag when one is given, up to CipherSpiImpl, and it reports a fixed block size of 8 bytes.
 */
package ch.keyon.security.provider.proxy.cipher.des3;

import ch.keyon.security.provider.proxy.cipher.CipherSpiImpl;

public class Des3CipherSpiImpl extends CipherSpiImpl
{
	private static final int BLOCK_SIZE = 8;

	public Des3CipherSpiImpl(String algorithm)
	{
		super(algorithm);
	}

	public Des3CipherSpiImpl(String algorithm, boolean noPadding)
	{
		super(algorithm, noPadding);
	}

	@Override
	protected int engineGetBlockSize()
	{
		return BLOCK_SIZE;
	}
}
