// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.Functions;

/**
 * A mechanism code with its optional parameters.
 */
public class Mechanism implements Cloneable {

  public static final Mechanism RSA_PKCS_KEY_PAIR_GEN = new Mechanism(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN);

  public static final Mechanism AES_KEY_GEN = new Mechanism(PKCS11Constants.CKM_AES_KEY_GEN);

  public static final Mechanism DES3_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES3_KEY_GEN);

  public static final Mechanism SHA_1_HMAC = new Mechanism(PKCS11Constants.CKM_SHA_1_HMAC);

  public static final Mechanism SHA256_HMAC = new Mechanism(PKCS11Constants.CKM_SHA256_HMAC);

  public static final Mechanism SHA512_HMAC = new Mechanism(PKCS11Constants.CKM_SHA512_HMAC);

  private final long m_code;

  private Parameters m_parameters;

  public Mechanism(long mechanismCode) {
    m_code = mechanismCode;
  }

  public static Mechanism get(long mechanismCode) {
    return new Mechanism(mechanismCode);
  }

  public long getMechanismCode() {
    return m_code;
  }

  public String getName() {
    return Functions.getMechanismName(m_code);
  }

  public void setParameters(Parameters parameters) {
    m_parameters = parameters;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The mechanism as the module gets it.
   */
  CK_MECHANISM toCkMechanism() {
    return (m_parameters == null) ? new CK_MECHANISM(m_code) : m_parameters.toCkMechanism(m_code);
  }

  public String toString() {
    return getName();
  }
}
