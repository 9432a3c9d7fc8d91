/*
 * Fixes the transformation "CAST128/CBC/NoPadding" and a true flag for the CAST5 base class behind
 * a no-argument constructor.
 */
package ch.keyon.security.provider.proxy.cipher.cast5;

public class Cast128CbcNoPaddingCipherSpiImpl extends Cast5CipherSpiImpl
{
	public Cast128CbcNoPaddingCipherSpiImpl()
	{
		super("CAST128/CBC/NoPadding", true);
	}
}
