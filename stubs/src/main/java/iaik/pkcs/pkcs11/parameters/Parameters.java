// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_MECHANISM;

/**
 * Parameters of a mechanism.
 */
public interface Parameters {

  /**
   * The mechanism with the given code and these parameters, as the module gets it.
   */
  CK_MECHANISM toCkMechanism(long mechanismCode);
}
