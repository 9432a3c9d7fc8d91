// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class GenericSecretKey extends SecretKey {

  public GenericSecretKey() {
    super(PKCS11Constants.CKK_GENERIC_SECRET, true);
  }
}
