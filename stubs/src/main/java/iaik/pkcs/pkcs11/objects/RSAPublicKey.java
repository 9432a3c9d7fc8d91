// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The constructor's getter calls add three attributes, CKA_MODULUS_BITS as a long.
 */
public class RSAPublicKey extends PublicKey {

  public RSAPublicKey() {
    super(PKCS11Constants.CKK_RSA);
    getModulus();
    getModulusBits();
    getPublicExponent();
  }

  public ByteArrayAttribute getModulus() {
    return attribute(PKCS11Constants.CKA_MODULUS, ByteArrayAttribute::new);
  }

  public LongAttribute getModulusBits() {
    return attribute(PKCS11Constants.CKA_MODULUS_BITS, LongAttribute::new);
  }

  public ByteArrayAttribute getPublicExponent() {
    return attribute(PKCS11Constants.CKA_PUBLIC_EXPONENT, ByteArrayAttribute::new);
  }
}
