/*
 * Event object that carries only the identifier of a created session, as given.
 */
package ch.keyon.security.provider.pkcs11.session.event;

public class SessionCreated {
	private String m_sessionId = null;

	public SessionCreated(String sessionId) {
		m_sessionId = sessionId;
	}

	public String getSessionId() {
		return m_sessionId;
	}

}
