package ch.keyon.security.provider.pkcs11.key.des3;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11SecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11AlgorithmParameterSpec;

/**
 * This is the algorithm parameter spec class for PKCS11 DES3 algorithm. 
 * It can be used for key generation of a DES3 key to set the DES3 secret key attributes. 
 *
 */
public class PKCS11Des3AlgorithmParameterSpec extends PKCS11AlgorithmParameterSpec {
	
	/**
	 * Stays null until a setter is called; the generator passes whatever is stored here to the key
	 * template unchecked.
	 */
	private PKCS11SecretKeyAttributes m_secretKeyAttributes = null;
	
	
	/**
	 * Set secret key attributes.
	 * 
	 * @param secretKeyAttributes Secret key attributes.
	 */
	public void setSecretKeyAttributes(PKCS11SecretKeyAttributes secretKeyAttributes) {
		// The reference is stored as given, so later changes to the attributes object are seen by
		// any generator initialised from this spec.
		m_secretKeyAttributes = secretKeyAttributes;
	}
	
	
	/**
	 * Get secret key attributes.
	 * 
	 * @return Secret key attributes.
	 */
	public PKCS11SecretKeyAttributes getSecretKeyAttributes() {
		return m_secretKeyAttributes;
	}
}
