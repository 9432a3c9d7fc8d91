// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class ECDSAPublicKey extends PublicKey {

  public ECDSAPublicKey() {
    super(PKCS11Constants.CKK_EC);
    getEcdsaParams();
    getEcPoint();
  }

  public ByteArrayAttribute getEcdsaParams() {
    return attribute(PKCS11Constants.CKA_EC_PARAMS, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getEcPoint() {
    return attribute(PKCS11Constants.CKA_EC_POINT, ByteArrayAttribute::new);
  }
}
