// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.objects;

/**
 * A generated key pair.
 */
public class KeyPair {

  private final PublicKey m_publicKey;

  private final PrivateKey m_privateKey;

  public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
    m_publicKey = publicKey;
    m_privateKey = privateKey;
  }

  public PublicKey getPublicKey() {
    return m_publicKey;
  }

  public PrivateKey getPrivateKey() {
    return m_privateKey;
  }
}
