// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * The state of a session (CKS_ values).
 */
public class State {

  public static final State RO_PUBLIC_SESSION = new State(0L);

  public static final State RO_USER_FUNCTIONS = new State(1L);

  public static final State RW_PUBLIC_SESSION = new State(2L);

  public static final State RW_USER_FUNCTIONS = new State(3L);

  public static final State RW_SO_FUNCTIONS = new State(4L);

  private final long m_code;

  protected State(long code) {
    m_code = code;
  }

  public boolean equals(Object other) {
    return (other instanceof State) && ((State) other).m_code == m_code;
  }

  public int hashCode() {
    return (int) m_code;
  }

  public String toString() {
    return "CKS " + m_code;
  }
}
