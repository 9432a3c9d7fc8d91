package ch.keyon.security.provider.pkcs11.signature.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Provides a generic RSA signature class that delegates all functionality to a
 * given PKCS#11 implementation.
 */
public class SHA1withRSASignatureSpiImpl extends RSASignatureSpiImpl
{

  /**
   * Creates a new <code>SHA1withRSASignatureSpiImpl</code> instance.
   */
  public SHA1withRSASignatureSpiImpl()
  {
    super(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), SHA1);
  }

} // SHA1withRSASignatureSpiImpl
