// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class DSAPrivateKey extends PrivateKey {

  public DSAPrivateKey() {
    super(PKCS11Constants.CKK_DSA);
    getPrime();
    getSubprime();
    getBase();
    getValue();
  }

  public ByteArrayAttribute getPrime() {
    return attribute(PKCS11Constants.CKA_PRIME, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getSubprime() {
    return attribute(PKCS11Constants.CKA_SUBPRIME, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getBase() {
    return attribute(PKCS11Constants.CKA_BASE, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getValue() {
    return attribute(PKCS11Constants.CKA_VALUE, ByteArrayAttribute::new);
  }
}
