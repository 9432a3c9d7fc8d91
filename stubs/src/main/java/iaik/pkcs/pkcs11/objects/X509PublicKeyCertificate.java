// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The constructor gives values, setting CKA_CLASS to CKO_CERTIFICATE and CKA_CERTIFICATE_TYPE to
 * CKC_X_509, then adds the rest unset.
 */
public class X509PublicKeyCertificate extends Storage {

  public X509PublicKeyCertificate() {
    getObjectClass().setLongValue(ObjectClass.CERTIFICATE);
    attribute(PKCS11Constants.CKA_CERTIFICATE_TYPE, LongAttribute::new).setLongValue(Long.valueOf(PKCS11Constants.CKC_X_509));
    getSubject();
    getId();
    getIssuer();
    getSerialNumber();
    getValue();
  }

  public ByteArrayAttribute getSubject() {
    return attribute(PKCS11Constants.CKA_SUBJECT, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getId() {
    return attribute(PKCS11Constants.CKA_ID, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getIssuer() {
    return attribute(PKCS11Constants.CKA_ISSUER, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getSerialNumber() {
    return attribute(PKCS11Constants.CKA_SERIAL_NUMBER, ByteArrayAttribute::new);
  }

  public ByteArrayAttribute getValue() {
    return attribute(PKCS11Constants.CKA_VALUE, ByteArrayAttribute::new);
  }
}
