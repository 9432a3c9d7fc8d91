// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An object that a token stores: data, certificates and keys.
 */
public class Storage extends Object {

  public Storage() {
    getToken();
    getPrivate();
    getModifiable();
    getLabel();
  }

  public BooleanAttribute getToken() {
    return attribute(PKCS11Constants.CKA_TOKEN, BooleanAttribute::new);
  }

  public BooleanAttribute getPrivate() {
    return attribute(PKCS11Constants.CKA_PRIVATE, BooleanAttribute::new);
  }

  public BooleanAttribute getModifiable() {
    return attribute(PKCS11Constants.CKA_MODIFIABLE, BooleanAttribute::new);
  }

  public CharArrayAttribute getLabel() {
    return attribute(PKCS11Constants.CKA_LABEL, CharArrayAttribute::new);
  }
}
