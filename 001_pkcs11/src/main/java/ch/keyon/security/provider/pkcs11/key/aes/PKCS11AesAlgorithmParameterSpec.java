package ch.keyon.security.provider.pkcs11.key.aes;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11AesSecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11AlgorithmParameterSpec;

/**
 * The PKCS11 AES algorithm parameter spec.
 */
public class PKCS11AesAlgorithmParameterSpec extends PKCS11AlgorithmParameterSpec {

  /**
   * The AES secret key attributes.
   */
  private PKCS11AesSecretKeyAttributes m_aesSecretKeyAttributes = null;

  /**
   * Sets the AES secret key attributes.
   *
   * @param aesSecretKeyAttributes the AES secret key attributes.
   */
  public void setAesSecretKeyAttributes(PKCS11AesSecretKeyAttributes aesSecretKeyAttributes) {
    // Stored by reference; a null here is accepted and only fails later when a key is generated.
    m_aesSecretKeyAttributes = aesSecretKeyAttributes;
  }

  /**
   * Returns the AES secret key attributes.
   *
   * @return the AES secret key attributes.
   */
  public PKCS11AesSecretKeyAttributes getAesSecretKeyAttributes() {
    return m_aesSecretKeyAttributes;
  }
}
