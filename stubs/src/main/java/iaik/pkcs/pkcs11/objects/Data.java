// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Data extends Storage {

  public Data() {
    getObjectClass().setLongValue(ObjectClass.DATA);
    getValue();
  }

  public ByteArrayAttribute getValue() {
    return attribute(PKCS11Constants.CKA_VALUE, ByteArrayAttribute::new);
  }
}
