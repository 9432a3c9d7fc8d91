package ch.keyon.security.provider.pkcs11.signature.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Provides a generic RSA signature class that delegates all functionality to a
 * given PKCS#11 implementation.
 */
public class SHA384withRSASignatureSpiImpl extends RSASignatureSpiImpl
{

  /**
   * Creates a new <code>SHA384withRSASignatureSpiImpl</code> instance.
   */
  public SHA384withRSASignatureSpiImpl()
  {
    super(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), SHA384);
  }

} // SHA384withRSASignatureSpiImpl
