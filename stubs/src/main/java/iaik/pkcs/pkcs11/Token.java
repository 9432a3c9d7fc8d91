// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;

/**
 * The token in a slot.
 */
public class Token {

  private final Slot m_slot;

  protected Token(Slot slot) {
    m_slot = slot;
  }

  public Slot getSlot() {
    return m_slot;
  }

  public TokenInfo getTokenInfo() throws TokenException {
    return new TokenInfo(m_slot.getModule().call(pkcs11 -> pkcs11.C_GetTokenInfo(m_slot.getSlotID())));
  }

  public Mechanism[] getMechanismList() throws TokenException {
    long[] codes = m_slot.getModule().call(pkcs11 -> pkcs11.C_GetMechanismList(m_slot.getSlotID()));
    Mechanism[] mechanisms = new Mechanism[codes.length];
    for (int i = 0; i < codes.length; i++) {
      mechanisms[i] = new Mechanism(codes[i]);
    }
    return mechanisms;
  }

  /**
   * What the token tells of a mechanism; fails with CKR_MECHANISM_INVALID for one it lacks.
   */
  public CK_MECHANISM_INFO getMechanismInfo(Mechanism mechanism) throws TokenException {
    return m_slot.getModule().call(pkcs11 -> pkcs11.C_GetMechanismInfo(m_slot.getSlotID(), mechanism.getMechanismCode()));
  }

  /**
   * Opens a session; the application and notify arguments are not passed to the module.
   */
  public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify) throws TokenException {
    long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0L) | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0L);
    return new Session(this, m_slot.getModule().call(pkcs11 -> pkcs11.C_OpenSession(m_slot.getSlotID(), flags, null, null)));
  }

  public void closeAllSessions() throws TokenException {
    Module.check(m_slot.getModule().getCryptoki().C_CloseAllSessions(Module.ulong(m_slot.getSlotID())));
  }
}
