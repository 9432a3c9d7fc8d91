// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

  public LongAttribute(long type) {
    super(type);
  }

  public Long getLongValue() {
    return (Long) m_value;
  }

  public void setLongValue(Long value) {
    m_value = value;
  }
}
