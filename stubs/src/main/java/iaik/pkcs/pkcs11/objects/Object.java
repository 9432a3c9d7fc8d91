// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.LongFunction;

/**
 * An object on a token, or a template of one: its attributes by type. Objects read from the token
 * carry their handle and the values of their attributes.
 */
public class Object {

  /**
   * The object classes (CKO_ values).
   */
  public interface ObjectClass {

    Long DATA = Long.valueOf(PKCS11Constants.CKO_DATA);

    Long CERTIFICATE = Long.valueOf(PKCS11Constants.CKO_CERTIFICATE);

    Long PUBLIC_KEY = Long.valueOf(PKCS11Constants.CKO_PUBLIC_KEY);

    Long PRIVATE_KEY = Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY);

    Long SECRET_KEY = Long.valueOf(PKCS11Constants.CKO_SECRET_KEY);
  }

  private final Map<Long, Attribute> m_attributes = new LinkedHashMap<Long, Attribute>();

  private long m_objectHandle = -1L;

  public Object() {
    getObjectClass();
  }

  /**
   * A new object of the class that the token's class and key or certificate type name.
   */
  public static Object newInstance(long objectClass, long type) {
    if (objectClass == PKCS11Constants.CKO_DATA) {
      return new Data();
    } else if (objectClass == PKCS11Constants.CKO_CERTIFICATE && type == PKCS11Constants.CKC_X_509) {
      return new X509PublicKeyCertificate();
    } else if (objectClass == PKCS11Constants.CKO_PRIVATE_KEY) {
      return (type == PKCS11Constants.CKK_RSA) ? new RSAPrivateKey()
          : (type == PKCS11Constants.CKK_EC) ? new ECDSAPrivateKey()
          : (type == PKCS11Constants.CKK_DSA) ? new DSAPrivateKey() : new PrivateKey();
    } else if (objectClass == PKCS11Constants.CKO_PUBLIC_KEY) {
      return (type == PKCS11Constants.CKK_RSA) ? new RSAPublicKey()
          : (type == PKCS11Constants.CKK_EC) ? new ECDSAPublicKey() : new PublicKey();
    } else if (objectClass == PKCS11Constants.CKO_SECRET_KEY) {
      return (type == PKCS11Constants.CKK_AES) ? new AESSecretKey()
          : (type == PKCS11Constants.CKK_DES2) ? new DES2SecretKey()
          : (type == PKCS11Constants.CKK_DES3) ? new DES3SecretKey()
          : (type == PKCS11Constants.CKK_CAST5) ? new CAST5SecretKey()
          : (type == PKCS11Constants.CKK_GENERIC_SECRET) ? new GenericSecretKey() : new SecretKey();
    }
    // In this stub, any class not matched above, and any certificate type other than X.509, gives
    // a plain Storage. The IAIK wrapper has classes of its own for hardware features, domain
    // parameters, mechanisms and the other certificate types.
    return new Storage();
  }

  /**
   * The attribute of the given type, made on first use.
   */
  @SuppressWarnings("unchecked")
  protected final <A extends Attribute> A attribute(long type, LongFunction<A> factory) {
    return (A) m_attributes.computeIfAbsent(Long.valueOf(type), t -> factory.apply(type));
  }

  public LongAttribute getObjectClass() {
    return attribute(PKCS11Constants.CKA_CLASS, LongAttribute::new);
  }

  /**
   * All attributes this object has, present or not.
   */
  public Collection<Attribute> getAttributes() {
    return m_attributes.values();
  }

  /**
   * The attributes that have a value, as the module takes them.
   */
  public Vector<CK_ATTRIBUTE> getSetAttributes() {
    Vector<CK_ATTRIBUTE> attributes = new Vector<CK_ATTRIBUTE>();
    for (Attribute attribute : m_attributes.values()) {
      if (attribute.isPresent()) {
        CK_ATTRIBUTE ckAttribute = new CK_ATTRIBUTE();
        ckAttribute.type = attribute.getType();
        ckAttribute.pValue = attribute.getCkValue();
        attributes.add(ckAttribute);
      }
    }
    return attributes;
  }

  public long getObjectHandle() {
    return m_objectHandle;
  }

  public void setObjectHandle(long objectHandle) {
    m_objectHandle = objectHandle;
  }

  public String toString() {
    StringBuilder text = new StringBuilder(getClass().getSimpleName());
    for (Attribute attribute : m_attributes.values()) {
      if (attribute.isPresent()) {
        text.append("\n  ").append(attribute);
      }
    }
    return text.toString();
  }
}
