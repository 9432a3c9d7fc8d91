// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Key extends Storage {

  public Key() {
    getKeyType();
    getId();
    getStartDate();
    getEndDate();
    getDerive();
  }

  /**
   * A key of the given class and type, both set.
   */
  protected Key(long objectClass, long keyType) {
    this();
    getObjectClass().setLongValue(Long.valueOf(objectClass));
    getKeyType().setLongValue(Long.valueOf(keyType));
  }

  public LongAttribute getKeyType() {
    return attribute(PKCS11Constants.CKA_KEY_TYPE, LongAttribute::new);
  }

  public ByteArrayAttribute getId() {
    return attribute(PKCS11Constants.CKA_ID, ByteArrayAttribute::new);
  }

  public DateAttribute getStartDate() {
    return attribute(PKCS11Constants.CKA_START_DATE, DateAttribute::new);
  }

  public DateAttribute getEndDate() {
    return attribute(PKCS11Constants.CKA_END_DATE, DateAttribute::new);
  }

  public BooleanAttribute getDerive() {
    return attribute(PKCS11Constants.CKA_DERIVE, BooleanAttribute::new);
  }
}
