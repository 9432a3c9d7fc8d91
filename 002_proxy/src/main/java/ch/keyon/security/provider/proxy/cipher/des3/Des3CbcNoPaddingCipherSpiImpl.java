/*
 * Fixes the transformation "DES3/CBC/NoPadding" and a true flag for the triple-DES base class
 * behind a no-argument constructor.
 */
package ch.keyon.security.provider.proxy.cipher.des3;

public class Des3CbcNoPaddingCipherSpiImpl extends Des3CipherSpiImpl
{
	public Des3CbcNoPaddingCipherSpiImpl()
	{
		super("DES3/CBC/NoPadding", true);
	}
}
