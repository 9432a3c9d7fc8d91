/*
 * Wraps a token DES2SecretKey object, reporting algorithm "DESEDE" and a constant 192-bit size; no
 * size attribute is read from the token.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.DES2SecretKey;

public class PKCS11Des2SecretKey extends PKCS11SecretKey {

	private static final long serialVersionUID = 1L;

	private static final int KEY_SIZE = 192;

	/**
	 * Constructor.
	 * @param pkcs11Des2Key
	 */
	public PKCS11Des2SecretKey(DES2SecretKey pkcs11Des2Key, SessionPoolConfiguration sessionPoolConfiguration) {
		super(pkcs11Des2Key, sessionPoolConfiguration);
	}

	public int getKeySize() {
		return KEY_SIZE;
	}

	public String getAlgorithm() {
		return "DESEDE";
	}

	
}
