/*
 * Shared base for the CAST5 and CAST128 cipher classes. It passes the transformation string, and
 * the flag when one is given, up to CipherSpiImpl, and it reports a fixed block size of 8 bytes.
 */
package ch.keyon.security.provider.proxy.cipher.cast5;

import ch.keyon.security.provider.proxy.cipher.CipherSpiImpl;

public class Cast5CipherSpiImpl extends CipherSpiImpl
{
	private static final int BLOCK_SIZE = 8;

	public Cast5CipherSpiImpl(String algorithm)
	{
		super(algorithm);
	}

	public Cast5CipherSpiImpl(String algorithm, boolean noPadding)
	{
		super(algorithm, noPadding);
	}

	@Override
	protected int engineGetBlockSize()
	{
		return BLOCK_SIZE;
	}
}
