// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Attributes exist only once their getter first runs, so each constructor calls the getters just
 * to add them to the object's attribute map.
 */
public class PrivateKey extends Key {

  public PrivateKey() {
    init();
  }

  protected PrivateKey(long keyType) {
    super(PKCS11Constants.CKO_PRIVATE_KEY, keyType);
    init();
  }

  private void init() {
    getSubject();
    getSensitive();
    getDecrypt();
    getSign();
    getSignRecover();
    getUnwrap();
    getExtractable();
    getAlwaysAuthenticate();
  }

  public ByteArrayAttribute getSubject() {
    return attribute(PKCS11Constants.CKA_SUBJECT, ByteArrayAttribute::new);
  }

  public BooleanAttribute getSensitive() {
    return attribute(PKCS11Constants.CKA_SENSITIVE, BooleanAttribute::new);
  }

  public BooleanAttribute getDecrypt() {
    return attribute(PKCS11Constants.CKA_DECRYPT, BooleanAttribute::new);
  }

  public BooleanAttribute getSign() {
    return attribute(PKCS11Constants.CKA_SIGN, BooleanAttribute::new);
  }

  public BooleanAttribute getSignRecover() {
    return attribute(PKCS11Constants.CKA_SIGN_RECOVER, BooleanAttribute::new);
  }

  public BooleanAttribute getUnwrap() {
    return attribute(PKCS11Constants.CKA_UNWRAP, BooleanAttribute::new);
  }

  public BooleanAttribute getExtractable() {
    return attribute(PKCS11Constants.CKA_EXTRACTABLE, BooleanAttribute::new);
  }

  public BooleanAttribute getAlwaysAuthenticate() {
    return attribute(PKCS11Constants.CKA_ALWAYS_AUTHENTICATE, BooleanAttribute::new);
  }
}
