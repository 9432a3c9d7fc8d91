// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

  public ByteArrayAttribute(long type) {
    super(type);
  }

  public byte[] getByteArrayValue() {
    return (byte[]) m_value;
  }

  public void setByteArrayValue(byte[] value) {
    m_value = value;
  }

  public String toString() {
    return sun.security.pkcs11.wrapper.Functions.getAttributeName(getType()) + ": "
        + (m_value == null ? null : java.util.HexFormat.of().formatHex((byte[]) m_value));
  }
}
