/*
 * Fixes the transformation "CAST128/CBC/PKCS5Padding" for the CAST5 base class behind a
 * no-argument constructor, without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.cast5;

public class Cast128CbcPkcs5PaddingCipherSpiImpl extends Cast5CipherSpiImpl
{
	public Cast128CbcPkcs5PaddingCipherSpiImpl()
	{
		super("CAST128/CBC/PKCS5Padding");
	}
}
