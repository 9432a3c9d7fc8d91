// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;

/**
 * What C_GetSessionInfo tells of a session.
 */
public class SessionInfo {

  private final CK_SESSION_INFO m_info;

  protected SessionInfo(CK_SESSION_INFO info) {
    m_info = info;
  }

  public State getState() {
    return new State(m_info.state);
  }

  public String toString() {
    return m_info.toString();
  }
}
