// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Only the protected constructor adds CKA_VALUE, and CKA_VALUE_LEN only when hasValueLength is
 * true; getValue or getValueLen still adds either on first call, since getters create missing
 * attributes.
 */
public class SecretKey extends Key {

  public SecretKey() {
    init();
  }

  /**
   * A secret key of the given type, with its CKA_VALUE (and CKA_VALUE_LEN, where the type's
   * length varies).
   */
  protected SecretKey(long keyType, boolean hasValueLength) {
    super(PKCS11Constants.CKO_SECRET_KEY, keyType);
    init();
    getValue();
    if (hasValueLength) {
      attribute(PKCS11Constants.CKA_VALUE_LEN, LongAttribute::new);
    }
  }

  private void init() {
    getSensitive();
    getEncrypt();
    getDecrypt();
    getSign();
    getVerify();
    getWrap();
    getUnwrap();
    getExtractable();
  }

  public BooleanAttribute getSensitive() {
    return attribute(PKCS11Constants.CKA_SENSITIVE, BooleanAttribute::new);
  }

  public BooleanAttribute getEncrypt() {
    return attribute(PKCS11Constants.CKA_ENCRYPT, BooleanAttribute::new);
  }

  public BooleanAttribute getDecrypt() {
    return attribute(PKCS11Constants.CKA_DECRYPT, BooleanAttribute::new);
  }

  public BooleanAttribute getSign() {
    return attribute(PKCS11Constants.CKA_SIGN, BooleanAttribute::new);
  }

  public BooleanAttribute getVerify() {
    return attribute(PKCS11Constants.CKA_VERIFY, BooleanAttribute::new);
  }

  public BooleanAttribute getWrap() {
    return attribute(PKCS11Constants.CKA_WRAP, BooleanAttribute::new);
  }

  public BooleanAttribute getUnwrap() {
    return attribute(PKCS11Constants.CKA_UNWRAP, BooleanAttribute::new);
  }

  public BooleanAttribute getExtractable() {
    return attribute(PKCS11Constants.CKA_EXTRACTABLE, BooleanAttribute::new);
  }

  public ByteArrayAttribute getValue() {
    return attribute(PKCS11Constants.CKA_VALUE, ByteArrayAttribute::new);
  }

  public LongAttribute getValueLen() {
    return attribute(PKCS11Constants.CKA_VALUE_LEN, LongAttribute::new);
  }
}
