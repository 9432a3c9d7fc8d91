// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

  public CharArrayAttribute(long type) {
    super(type);
  }

  public char[] getCharArrayValue() {
    return (char[]) m_value;
  }

  public void setCharArrayValue(char[] value) {
    m_value = value;
  }

  public String toString() {
    return sun.security.pkcs11.wrapper.Functions.getAttributeName(getType()) + ": "
        + (m_value == null ? null : new String((char[]) m_value));
  }
}
