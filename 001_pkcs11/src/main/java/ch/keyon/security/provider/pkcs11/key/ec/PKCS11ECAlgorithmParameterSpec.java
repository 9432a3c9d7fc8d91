package ch.keyon.security.provider.pkcs11.key.ec;

import ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec.PKCS11ECDSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec.PKCS11ECDSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11AlgorithmParameterSpec;

/**
 * This is the algorithm parameter spec class for PKCS11 ECDSA algorithm. 
 * It can be used for key pair generation of an ECDSA key to set the public and private key attributes.
 * 
 *
 */
public class PKCS11ECAlgorithmParameterSpec extends PKCS11AlgorithmParameterSpec {

	/**
	 * Both fields stay null until set; the key pair generator rejects a spec where either one is
	 * null.
	 */
	private PKCS11ECDSAPublicKeyAttributes m_ecdsaPublicKeyAttributes = null;
	/**
	 * The same attributes object may be shared by several specs, since the setters store the
	 * reference as given.
	 */
	private PKCS11ECDSAPrivateKeyAttributes m_ecdsaPrivateKeyAttributes = null;

	
	/**
	 * Get ECDSA public key attributes.
	 * 
	 * @return ECDSA public key attributes.
	 */
	public PKCS11ECDSAPublicKeyAttributes getEcdsaPublicKeyAttributes() {
		return m_ecdsaPublicKeyAttributes;
	}


	/**
	 * Set ECDSA public key attributes.
	 * 
	 * @param ecdsaPublicKeyAttributes ECDSA public key attributes.
	 */
	public void setEcdsaPublicKeyAttributes(PKCS11ECDSAPublicKeyAttributes ecdsaPublicKeyAttributes) {
		m_ecdsaPublicKeyAttributes = ecdsaPublicKeyAttributes;
	}


	/**
	 * Get ECDSA private key attributes.
	 * 
	 * @return ECDSA private key attributes.
	 */
	public PKCS11ECDSAPrivateKeyAttributes getEcdsaPrivateKeyAttributes() {
		return m_ecdsaPrivateKeyAttributes;
	}


	/**
	 * Set ECDSA private key attributes.
	 * 
	 * @param ecdsaPrivateKeyAttributes ECDSA private key attributes.
	 */
	public void setEcdsaPrivateKeyAttributes(PKCS11ECDSAPrivateKeyAttributes ecdsaPrivateKeyAttributes) {
		m_ecdsaPrivateKeyAttributes = ecdsaPrivateKeyAttributes;
	}	
}
