/*
 * Wraps a token DES3SecretKey object, reporting algorithm "DESEDE" and a constant 192-bit size; no
 * size attribute is read from the token.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.DES3SecretKey;

public class PKCS11Des3SecretKey extends PKCS11SecretKey {

	private static final long serialVersionUID = 1L;

	private static final int KEY_SIZE = 192;

	/**
	 * Constructor.
	 * @param pkcs11Des3Key
	 */
	public PKCS11Des3SecretKey(DES3SecretKey pkcs11Des3Key, SessionPoolConfiguration sessionPoolConfiguration) {
		super(pkcs11Des3Key, sessionPoolConfiguration);
	}

	public int getKeySize() {
		return KEY_SIZE;
	}

	public String getAlgorithm() {
		return "DESEDE";
	}

	
}
