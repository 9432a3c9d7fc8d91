/*
 * Fixes the transformation "DES3/CBC/PKCS5Padding" for the triple-DES base class behind a
 * no-argument constructor, without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.des3;

public class Des3CbcPkcs5PaddingCipherSpiImpl extends Des3CipherSpiImpl
{
	public Des3CbcPkcs5PaddingCipherSpiImpl()
	{
		super("DES3/CBC/PKCS5Padding");
	}
}
