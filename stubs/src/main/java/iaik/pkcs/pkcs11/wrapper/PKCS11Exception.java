// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/**
 * A PKCS#11 function returned an error: the message is the CKR_ name, the error code its value.
 */
public class PKCS11Exception extends TokenException {

  private static final long serialVersionUID = 1L;

  private final long m_errorCode;

  public PKCS11Exception(long errorCode) {
    super(new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage());
    m_errorCode = errorCode;
  }

  public long getErrorCode() {
    return m_errorCode;
  }
}
