/*
 * Fixes the transformation "CAST5/CBC/NoPadding" and a true flag for the CAST5 base class behind a
 * no-argument constructor.
 */
package ch.keyon.security.provider.proxy.cipher.cast5;

public class Cast5CbcNoPaddingCipherSpiImpl extends Cast5CipherSpiImpl
{
	public Cast5CbcNoPaddingCipherSpiImpl()
	{
		super("CAST5/CBC/NoPadding", true);
	}
}
