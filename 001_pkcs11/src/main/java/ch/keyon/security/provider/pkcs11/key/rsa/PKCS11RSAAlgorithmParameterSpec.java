/*
 * Carries the RSA public-key and private-key attribute sets that PKCS11RSAKeyPairGeneratorSpi
 * reads in its parameter-based initialize. Both start null and are set independently through plain
 * getters and setters.
 */
package ch.keyon.security.provider.pkcs11.key.rsa;

import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11AlgorithmParameterSpec;

public class PKCS11RSAAlgorithmParameterSpec extends
		PKCS11AlgorithmParameterSpec {

	/**
	 * Must be set before the spec reaches the generator, which rejects a null value here or in the
	 * private attributes.
	 */
	private PKCS11RSAPublicKeyAttributes m_rsaPublicKeyAttributes = null;

	private PKCS11RSAPrivateKeyAttributes m_rsaPrivateKeyAttributes = null;

	public PKCS11RSAPublicKeyAttributes getRsaPublicKeyAttributes() {
		return m_rsaPublicKeyAttributes;
	}

	public void setRsaPublicKeyAttributes(
			PKCS11RSAPublicKeyAttributes rsaPublicKeyAttributes) {
		m_rsaPublicKeyAttributes = rsaPublicKeyAttributes;
	}

	public PKCS11RSAPrivateKeyAttributes getRsaPrivateKeyAttributes() {
		return m_rsaPrivateKeyAttributes;
	}

	public void setRsaPrivateKeyAttributes(
			PKCS11RSAPrivateKeyAttributes rsaPrivateKeyAttributes) {
		m_rsaPrivateKeyAttributes = rsaPrivateKeyAttributes;
	}

}
