// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;
import sun.security.pkcs11.wrapper.Functions;

/**
 * The parameters of RSA PKCS#1 PSS: hash mechanism, mask generation function (CKG_) and salt
 * length.
 */
public class RSAPkcsPssParameters implements Parameters {

  private final Mechanism m_hashAlgorithm;

  private final long m_maskGenerationFunction;

  private final long m_saltLength;

  public RSAPkcsPssParameters(Mechanism hashAlgorithm, long maskGenerationFunction, long saltLength) {
    m_hashAlgorithm = hashAlgorithm;
    m_maskGenerationFunction = maskGenerationFunction;
    m_saltLength = saltLength;
  }

  public CK_MECHANISM toCkMechanism(long mechanismCode) {
    CK_MECHANISM mechanism = new CK_MECHANISM(mechanismCode);
    // the JDK's parameters take names: "CKM_SHA256" gives "SHA256", "CKG_MGF1_SHA256" gives "SHA256"
    String hash = Functions.getMechanismName(m_hashAlgorithm.getMechanismCode()).substring(4).replace('_', '-');
    String mgfHash = Functions.getMGFName(m_maskGenerationFunction).substring(9);
    mechanism.setParameter(new CK_RSA_PKCS_PSS_PARAMS(hash, "MGF1", mgfHash, (int) m_saltLength));
    return mechanism;
  }
}
