// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The constructor's getter calls add the eight RSA attributes after those of PrivateKey, keeping
 * that insertion order in getAttributes.
 */
public class RSAPrivateKey extends PrivateKey {

  public RSAPrivateKey() {
    super(PKCS11Constants.CKK_RSA);
    getModulus();
    getPublicExponent();
    getPrivateExponent();
    getPrime1();
    getPrime2();
    getExponent1();
    getExponent2();
    getCoefficient();
  }

  public ByteArrayAttribute getModulus() {
    return attribute(PKCS11Constants.CKA_MODULUS, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getPublicExponent() {
    return attribute(PKCS11Constants.CKA_PUBLIC_EXPONENT, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getPrivateExponent() {
    return attribute(PKCS11Constants.CKA_PRIVATE_EXPONENT, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getPrime1() {
    return attribute(PKCS11Constants.CKA_PRIME_1, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getPrime2() {
    return attribute(PKCS11Constants.CKA_PRIME_2, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getExponent1() {
    return attribute(PKCS11Constants.CKA_EXPONENT_1, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getExponent2() {
    return attribute(PKCS11Constants.CKA_EXPONENT_2, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getCoefficient() {
    return attribute(PKCS11Constants.CKA_COEFFICIENT, ByteArrayAttribute::new);
  }
}
