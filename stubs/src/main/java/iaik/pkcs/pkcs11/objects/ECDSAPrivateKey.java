// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class ECDSAPrivateKey extends PrivateKey {

  public ECDSAPrivateKey() {
    super(PKCS11Constants.CKK_EC);
    getEcdsaParams();
    getValue();
  }

  public ByteArrayAttribute getEcdsaParams() {
    return attribute(PKCS11Constants.CKA_EC_PARAMS, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getValue() {
    return attribute(PKCS11Constants.CKA_VALUE, ByteArrayAttribute::new);
  }
}
