// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * As in PrivateKey, init calls each getter only so that attribute enters the object's map.
 */
public class PublicKey extends Key {

  public PublicKey() {
    init();
  }

  protected PublicKey(long keyType) {
    super(PKCS11Constants.CKO_PUBLIC_KEY, keyType);
    init();
  }

  private void init() {
    getSubject();
    getEncrypt();
    getVerify();
    getVerifyRecover();
    getWrap();
  }

  public ByteArrayAttribute getSubject() {
    return attribute(PKCS11Constants.CKA_SUBJECT, ByteArrayAttribute::new);
  }

  public BooleanAttribute getEncrypt() {
    return attribute(PKCS11Constants.CKA_ENCRYPT, BooleanAttribute::new);
  }

  public BooleanAttribute getVerify() {
    return attribute(PKCS11Constants.CKA_VERIFY, BooleanAttribute::new);
  }

  public BooleanAttribute getVerifyRecover() {
    return attribute(PKCS11Constants.CKA_VERIFY_RECOVER, BooleanAttribute::new);
  }

  public BooleanAttribute getWrap() {
    return attribute(PKCS11Constants.CKA_WRAP, BooleanAttribute::new);
  }
}
