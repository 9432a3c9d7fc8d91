/*
 * Fixes the transformation "AES/CBC/PKCS5Padding" for the AES base class behind a no-argument
 * constructor, without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.aes;

public class AesCbcPkcs5PaddingCipherSpiImpl extends AesCipherSpiImpl
{
	public AesCbcPkcs5PaddingCipherSpiImpl()
	{
		super("AES/CBC/PKCS5Padding");
	}
}
