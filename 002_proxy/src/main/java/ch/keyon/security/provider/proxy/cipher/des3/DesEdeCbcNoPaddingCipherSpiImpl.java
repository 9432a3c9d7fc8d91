/*
 * Fixes the transformation "DESEDE/CBC/NoPadding" and a true flag for the triple-DES base class
 * behind a no-argument constructor.
 */
package ch.keyon.security.provider.proxy.cipher.des3;

public class DesEdeCbcNoPaddingCipherSpiImpl extends Des3CipherSpiImpl
{
	public DesEdeCbcNoPaddingCipherSpiImpl()
	{
		super("DESEDE/CBC/NoPadding", true);
	}
}
