// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

  public BooleanAttribute(long type) {
    super(type);
  }

  public Boolean getBooleanValue() {
    return (Boolean) m_value;
  }

  public void setBooleanValue(Boolean value) {
    m_value = value;
  }

  /**
   * The JDK's binding gives a boolean attribute it does not know as its CK_BBOOL byte.
   */
  public void setCkValue(java.lang.Object value) {
    m_value = (value instanceof byte[]) ? Boolean.valueOf(((byte[]) value).length > 0 && ((byte[]) value)[0] != 0) : value;
  }
}
