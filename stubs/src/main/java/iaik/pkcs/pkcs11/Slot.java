// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * A slot of a module.
 */
public class Slot {

  private final Module m_module;

  private final long m_slotId;

  protected Slot(Module module, long slotId) {
    m_module = module;
    m_slotId = slotId;
  }

  public Module getModule() {
    return m_module;
  }

  public long getSlotID() {
    return m_slotId;
  }

  /**
   * The token in this slot.
   */
  public Token getToken() {
    // This stub always gives a token, even for an empty slot, unlike the IAIK class, which gives
    // null when no token is present.
    return new Token(this);
  }

  public String toString() {
    return "Slot " + m_slotId;
  }
}
