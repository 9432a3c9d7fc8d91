/*
 * Wraps a token CAST5 key, reporting algorithm "CAST5" and a constant size instead of reading one
 * from the token.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.CAST5SecretKey;

public class PKCS11Cast5SecretKey extends PKCS11SecretKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Key size in bits, returned as is by getKeySize.
	 */
	private static final int KEY_SIZE = 128;

	/**
	 * Constructor.
	 * @param pkcs11SecretKey
	 */
	public PKCS11Cast5SecretKey(CAST5SecretKey pkcs11SecretKey, SessionPoolConfiguration sessionPoolConfiguration) {
		super(pkcs11SecretKey, sessionPoolConfiguration);
	}

	public int getKeySize() {
		return KEY_SIZE;
	}

	public String getAlgorithm() {
		return "CAST5";
	}

	
}
