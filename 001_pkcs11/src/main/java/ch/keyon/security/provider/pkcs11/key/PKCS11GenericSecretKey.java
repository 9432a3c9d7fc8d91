/*
 * Wraps a token generic secret key under algorithm "Generic", the same name HmacSpiImpl passes to
 * SecretKeyFactory when converting a SecretKeySpec.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.GenericSecretKey;

public class PKCS11GenericSecretKey extends PKCS11SecretKey {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param pkcs11GenericSecretKey
	 */
	public PKCS11GenericSecretKey(GenericSecretKey pkcs11GenericSecretKey, SessionPoolConfiguration sessionPoolConfiguration) {
		super(pkcs11GenericSecretKey, sessionPoolConfiguration);
	}

	public int getKeySize() {
		// Returns -1 rather than a bit count, since no length attribute is read for this type.
		return -1;
	}

	public String getAlgorithm() {
		return "Generic";
	}
	
}
