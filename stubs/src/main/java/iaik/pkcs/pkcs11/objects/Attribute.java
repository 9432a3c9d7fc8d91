// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An attribute of an object: its type and, when present, its value in the form the module takes
 * (Boolean, Long, byte[], char[] or CK_DATE).
 */
public class Attribute {

  public static final Long ID = Long.valueOf(PKCS11Constants.CKA_ID);

  private final long m_type;

  protected java.lang.Object m_value;

  protected Attribute(long type) {
    m_type = type;
  }

  public long getType() {
    return m_type;
  }

  public boolean isPresent() {
    return m_value != null;
  }

  /**
   * The value as the module takes it, or null.
   */
  public java.lang.Object getCkValue() {
    return m_value;
  }

  /**
   * Takes a value as the module gave it.
   */
  public void setCkValue(java.lang.Object value) {
    m_value = value;
  }

  public String toString() {
    return sun.security.pkcs11.wrapper.Functions.getAttributeName(m_type) + ": " + m_value;
  }
}
