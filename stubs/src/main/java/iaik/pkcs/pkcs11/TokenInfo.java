// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * What C_GetTokenInfo tells of a token.
 */
public class TokenInfo {

  private final CK_TOKEN_INFO m_info;

  protected TokenInfo(CK_TOKEN_INFO info) {
    m_info = info;
  }

  public String getLabel() {
    return new String(m_info.label);
  }

  public String getSerialNumber() {
    return new String(m_info.serialNumber);
  }

  public boolean isLoginRequired() {
    return (m_info.flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0L;
  }

  public boolean isProtectedAuthenticationPath() {
    return (m_info.flags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) != 0L;
  }

  public String toString() {
    return m_info.toString();
  }
}
