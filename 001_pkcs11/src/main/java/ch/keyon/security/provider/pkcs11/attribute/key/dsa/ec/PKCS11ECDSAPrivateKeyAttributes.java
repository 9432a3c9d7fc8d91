/*
 * Represents the private-key attributes of an elliptic-curve DSA key, adding no state of its own
 * beyond PKCS11PrivateKeyAttributes.
 */
package ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11PrivateKeyAttributes;

import java.util.Properties;

public class PKCS11ECDSAPrivateKeyAttributes extends PKCS11PrivateKeyAttributes {
	/**
	 * Constructor.
	 * 
	 * @param attributes
	 *            The attributes.
	 */
	public PKCS11ECDSAPrivateKeyAttributes(final Properties attributes) {
		// The given Properties are handed unchanged to the superclass, which does all handling of
		// them.
		super(attributes);
	}
}
