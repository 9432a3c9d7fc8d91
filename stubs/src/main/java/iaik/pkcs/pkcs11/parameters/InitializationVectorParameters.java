// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_MECHANISM;

/**
 * An initialization vector, the parameter of CBC and HMAC mechanisms.
 */
public class InitializationVectorParameters implements Parameters {

  private final byte[] m_iv;

  public InitializationVectorParameters(byte[] iv) {
    m_iv = iv;
  }

  public CK_MECHANISM toCkMechanism(long mechanismCode) {
    return new CK_MECHANISM(mechanismCode, m_iv);
  }
}
