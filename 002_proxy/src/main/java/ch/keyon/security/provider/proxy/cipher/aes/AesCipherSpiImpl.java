/*
 * Shared base for the AES cipher classes. It passes the transformation string, and the flag when
 * one is given, up to CipherSpiImpl, and it reports a fixed block size of 16 bytes.
 */
package ch.keyon.security.provider.proxy.cipher.aes;

import ch.keyon.security.provider.proxy.cipher.CipherSpiImpl;

public class AesCipherSpiImpl extends CipherSpiImpl
{
	private static final int BLOCK_SIZE = 16;

	public AesCipherSpiImpl(String algorithm)
	{
		super(algorithm);
	}

	public AesCipherSpiImpl(String algorithm, boolean noPadding)
	{
		super(algorithm, noPadding);
	}

	@Override
	protected int engineGetBlockSize()
	{
		return BLOCK_SIZE;
	}
}
