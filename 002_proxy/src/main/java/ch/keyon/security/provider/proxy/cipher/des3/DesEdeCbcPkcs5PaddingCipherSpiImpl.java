/*
 * Fixes the transformation "DESEDE/CBC/PKCS5Padding" for the triple-DES base class behind a
 * no-argument constructor, without the flag.
 */
package ch.keyon.security.provider.proxy.cipher.des3;

public class DesEdeCbcPkcs5PaddingCipherSpiImpl extends Des3CipherSpiImpl
{
	public DesEdeCbcPkcs5PaddingCipherSpiImpl()
	{
		super("DESEDE/CBC/PKCS5Padding");
	}
}
