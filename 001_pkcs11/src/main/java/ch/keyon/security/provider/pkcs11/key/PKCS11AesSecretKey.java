/*
 * Wraps a token AES key, reporting algorithm "AES" and reading its size from the key's
 * value-length attribute.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.LongAttribute;

public class PKCS11AesSecretKey extends PKCS11SecretKey {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param aesSecretKey
	 * @param sessionPoolConfiguration
	 */
	public PKCS11AesSecretKey(AESSecretKey aesSecretKey, SessionPoolConfiguration sessionPoolConfiguration) {
		super(aesSecretKey, sessionPoolConfiguration);
	}

	public int getKeySize() {
		AESSecretKey aesSecretKey = (AESSecretKey) getPKCS11Key();
		LongAttribute lenBytes = aesSecretKey.getValueLen();
		// The attribute counts bytes, so a value of 16 becomes 16 * 8 = 128 bits.
		return lenBytes.getLongValue().intValue() * 8;
	}

	public String getAlgorithm() {
		return "AES";
	}
}
