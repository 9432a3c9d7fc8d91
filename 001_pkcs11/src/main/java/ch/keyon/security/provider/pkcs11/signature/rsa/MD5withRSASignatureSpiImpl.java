package ch.keyon.security.provider.pkcs11.signature.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Provides a generic RSA signature class that delegates all functionality to a
 * given PKCS#11 implementation.
 */
public class MD5withRSASignatureSpiImpl extends RSASignatureSpiImpl
{

  /**
   * Creates a new <code>MD5withRSASignatureSpiImpl</code> instance.
   */
  public MD5withRSASignatureSpiImpl()
  {
    // The token only pads and signs; the base class supplies the MD5 digest and its DigestInfo
    // prefix.
    super(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS), MD5);
  }

} // MD5withRSASignatureSpiImpl
