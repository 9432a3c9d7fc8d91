/*
 * Turns a certificate object read from a PKCS#11 token into a standard X509Certificate by parsing
 * its DER value with the platform CertificateFactory. Nearly every X509Certificate call is
 * answered by the parsed copy. The public key is handled apart: for RSA certificates the
 * constructor searches the token, through a pooled session, for a public key object with the same
 * modulus and exponent. On a hit it replaces the parsed key with a PKCS11RSAPublicKey bound to the
 * pool configuration. getPublicKey and setPublicKey work on that separate field, so the key can
 * differ from the one in the encoding.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAPublicKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Set;

/**
 * Wraps the certificate object from the PKCS#11 token by implementing
 * java.security.cert.X509Certificate.
 */
public class PKCS11X509Certificate extends X509Certificate {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The PKCS#11 conform public key.
   */
  private PublicKey m_publicKey = null;

  /**
   * The X509Certificate that wraps a X509PublicKeyCertificate.
   */
  private X509Certificate m_certificate = null;

  /**
   * The X509PublicKeyCertificate from the PKCS#11 token.
   */
  private X509PublicKeyCertificate m_pkcs11Certificate = null;

  /**
   * Returns the PKCS#11 certificate object.
   *
   * @return the PKCS#11 certificate object.
   */
  public X509PublicKeyCertificate getPKCS11Certificate() {
    return m_pkcs11Certificate;
  }

  /**
   * Sets up the wrapper for an X509PublicKeyCertificate object from a
   * PKCS#11 token. It constructs the X509Certificate from the value of the
   * certificate object. For RSA keys it looks up the matching public key
   * object on the token and, if found, uses it as PKCS11RSAPublicKey.
   *
   * @param x509PublicKeyCertificate the PKCS#11 certificate object to wrap.
   * @param poolConfiguration the configuration of the session pool to use.
   * @throws CertificateException if something went wrong reading the value of
   * the certificate object.
   * @throws TokenException if accessing the token fails.
   */
  public PKCS11X509Certificate(X509PublicKeyCertificate x509PublicKeyCertificate,
                               SessionPoolConfiguration poolConfiguration)
          throws CertificateException, TokenException {
    m_pkcs11Certificate = x509PublicKeyCertificate;

    CertificateFactory cf = CertificateFactory.getInstance("X509");

    // The value attribute holds the DER encoding, so a malformed value surfaces as a
    // CertificateException from this constructor.
    byte[] encoded = x509PublicKeyCertificate.getValue().getByteArrayValue();
    ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
    m_certificate = (X509Certificate)cf.generateCertificate(bais);
    // Starts as the parsed key and stays so for non-RSA keys or when no token object matches.
    m_publicKey = m_certificate.getPublicKey();

    if (m_publicKey instanceof RSAPublicKey) {
      RSAPublicKey rsaPublicKey = (RSAPublicKey)m_publicKey;

      // BigInteger.toByteArray is signed two's complement and prepends a 0x00 byte whenever the
      // top bit of the first byte is set, as it is for a full-length RSA modulus; a 2048-bit
      // modulus yields 257 bytes, cut to 256 here, because the search below matches the unsigned
      // bytes exactly.
      byte[] modulus = rsaPublicKey.getModulus().toByteArray();
      if (modulus[0] == (byte)0) {
        byte[] newModulus = new byte[modulus.length - 1];
        System.arraycopy(modulus, 1, newModulus, 0, newModulus.length);
        modulus = newModulus;
      }
      // The exponent is not trimmed; 65537 gives 0x01 0x00 0x01, which carries no sign byte.
      byte[] publicExp = rsaPublicKey.getPublicExponent().toByteArray();

      // Only modulus and exponent are set, so any public key object carrying both values matches.
      iaik.pkcs.pkcs11.objects.RSAPublicKey p11RsaPublicKey = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
      p11RsaPublicKey.getModulus().setByteArrayValue(modulus);
      p11RsaPublicKey.getPublicExponent().setByteArrayValue(publicExp);

      SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(poolConfiguration);

      // Declared outside the try so the finally block can reach it, and the session goes back to
      // the pool even when the search throws.
      PooledSession pooledSession = null;
      try {
        pooledSession = sessionPool.acquireSession(true);
        Session session = pooledSession.getSession();

        session.findObjectsInit(p11RsaPublicKey);
        // Asks for at most one match; further matching objects are ignored.
        iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(1);
        if (objects.length == 1) {
          // If the match is not an RSA public key object, the template built above is wrapped
          // instead.
          if (objects[0] instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey) {
            p11RsaPublicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey)objects[0];
          }
          m_publicKey = new PKCS11RSAPublicKey(p11RsaPublicKey, sessionPool.getPoolConfiguration());
        }
        // Ends the search begun by findObjectsInit; a session allows only one active search, so it
        // is closed before the session returns to the pool.
        session.findObjectsFinal();
      } finally {
        sessionPool.releaseSession(pooledSession);
      }
    }

  }

  /**
   * This and the overrides below forward to the parsed certificate, so validity, names,
   * extensions, encoding and signature checks reflect the DER value read from the token.
   */
  @Override
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    m_certificate.checkValidity();
  }

  @Override
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    m_certificate.checkValidity(date);
  }

  @Override
  public int getBasicConstraints() {
    return m_certificate.getBasicConstraints();
  }

  @Override
  public Principal getIssuerDN() {
    return m_certificate.getIssuerDN();
  }

  @Override
  public boolean[] getIssuerUniqueID() {
    return m_certificate.getIssuerUniqueID();
  }

  @Override
  public boolean[] getKeyUsage() {
    return m_certificate.getKeyUsage();
  }

  @Override
  public Date getNotAfter() {
    return m_certificate.getNotAfter();
  }

  @Override
  public Date getNotBefore() {
    return m_certificate.getNotBefore();
  }

  @Override
  public BigInteger getSerialNumber() {
    return m_certificate.getSerialNumber();
  }

  @Override
  public String getSigAlgName() {
    return m_certificate.getSigAlgName();
  }

  @Override
  public String getSigAlgOID() {
    return m_certificate.getSigAlgOID();
  }

  @Override
  public byte[] getSigAlgParams() {
    return m_certificate.getSigAlgParams();
  }

  @Override
  public byte[] getSignature() {
    return m_certificate.getSignature();
  }

  @Override
  public Principal getSubjectDN() {
    return m_certificate.getSubjectDN();
  }

  @Override
  public boolean[] getSubjectUniqueID() {
    return m_certificate.getSubjectUniqueID();
  }

  @Override
  public byte[] getTBSCertificate() throws CertificateEncodingException {
    return m_certificate.getTBSCertificate();
  }

  @Override
  public int getVersion() {
    return m_certificate.getVersion();
  }

  @Override
  public byte[] getEncoded() throws CertificateEncodingException {
    return m_certificate.getEncoded();
  }

  /**
   * Sets the public key.
   *
   * @param publicKey the public key to set.
   */
  public void setPublicKey(PublicKey publicKey) {
    // Changes only what getPublicKey returns; the parsed certificate, its encoding and verify are
    // unaffected.
    m_publicKey = publicKey;
  }

  @Override
  public PublicKey getPublicKey() {
    // May be the token-backed key set in the constructor or one given to setPublicKey, not
    // necessarily the key in the encoding.
    return m_publicKey;
  }

  @Override
  public String toString() {
    return m_certificate.toString();
  }

  /**
   * Checks this certificate's signature with the supplied key; this object's own public key field
   * plays no part.
   */
  @Override
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    m_certificate.verify(key);
  }

  @Override
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    m_certificate.verify(key, sigProvider);
  }

  @Override
  public Set<String> getCriticalExtensionOIDs() {
    return m_certificate.getCriticalExtensionOIDs();
  }

  @Override
  public byte[] getExtensionValue(String oid) {
    return m_certificate.getExtensionValue(oid);
  }

  @Override
  public Set<String> getNonCriticalExtensionOIDs() {
    return m_certificate.getNonCriticalExtensionOIDs();
  }

  @Override
  public boolean hasUnsupportedCriticalExtension() {
    return m_certificate.hasUnsupportedCriticalExtension();
  }
}
