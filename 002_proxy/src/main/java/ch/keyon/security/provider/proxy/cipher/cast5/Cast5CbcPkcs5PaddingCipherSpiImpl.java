/*
 * Fixes the transformation "CAST5/CBC/PKCS5Padding" for the CAST5 base class behind a no-argument
 * constructor, without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.cast5;

public class Cast5CbcPkcs5PaddingCipherSpiImpl extends Cast5CipherSpiImpl
{
	public Cast5CbcPkcs5PaddingCipherSpiImpl()
	{
		super("CAST5/CBC/PKCS5Padding");
	}
}
