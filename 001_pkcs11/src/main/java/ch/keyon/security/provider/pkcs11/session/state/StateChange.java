/*
 * Pair of old and new state values that State.setState passes to its observers on each actual
 * change.
 */
package ch.keyon.security.provider.pkcs11.session.state;

public class StateChange {
	private int m_newState;
	private int m_oldState;

	public StateChange(int oldState, int newState) {
		m_oldState = oldState;
		m_newState = newState;
	}

	public int getNewState() {
		return m_newState;
	}

	public int getOldState() {
		return m_oldState;
	}
}
