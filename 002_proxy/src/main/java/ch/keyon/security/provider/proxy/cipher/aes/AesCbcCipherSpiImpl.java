/*
 * Fixes the transformation "AES/CBC/NoPadding" and a true flag for the AES base class behind a
 * no-argument constructor.
 */
package ch.keyon.security.provider.proxy.cipher.aes;

public class AesCbcCipherSpiImpl extends AesCipherSpiImpl
{
	public AesCbcCipherSpiImpl()
	{
		super("AES/CBC/NoPadding", true);
	}
}
