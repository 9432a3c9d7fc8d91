package ch.keyon.security.provider.pkcs11.session;

import iaik.pkcs.pkcs11.TokenException;

import java.util.Date;
import java.util.Observable;
import java.util.Properties;

/**
 * A pooled session
 * 
 */
public class PooledSession extends Observable {

  /**
   * Guards destroySession so concurrent callers and the finalizer close the underlying session at
   * most once.
   */
  private Object m_destroyLock = new Object();

  private SupervisedSession m_session;

  private String m_sessionId;

  /**
   * Set before closing and never reset, so toString reports true even if closing threw.
   */
  private boolean m_destroyed;

  private long m_creationTime;
  
  private Properties m_properties = null;

  /**
   * Constructor
   * 
   * @param sessionId
   *          the session id
   * @param session
   *          the session
   * @param properties
   *          the properties
   */
  public PooledSession(String sessionId, SupervisedSession session, Properties properties) {
    m_sessionId = sessionId;
    m_session = session;
    m_destroyed = false;
    m_creationTime = System.currentTimeMillis();
    m_properties = properties;
  }

  /**
   * 
   * @return the creation time
   */
  public long getCreationTime() {
    return m_creationTime;
  }

  /**
   * @return the session id
   */
  public String getSessionId() {
    return m_sessionId;
  }

  /**
   * @return true if session is valid
   */
  public boolean isValid() {
    if (m_session != null) {
      return m_session.isAvailable();
    } else {
      return false;
    }
  }

  /**
   * Destroys the pooled session
   */
  public void destroySession() {
    synchronized (m_destroyLock) {
      if (m_session != null) {
        m_destroyed = true;
        try {
          // A TokenException here is swallowed; the reference is still cleared, so the session
          // counts as destroyed regardless.
          m_session.closeSession();
        } catch (TokenException e) {
          e.getMessage();
        }
        // Clearing the reference makes isValid return false and turns later destroySession calls
        // into no-ops.
        m_session = null;
      }
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof PooledSession) {
      PooledSession session = (PooledSession)obj;
      // Identity rests only on the session id, so two wrappers with the same id are equal and
      // collide in the pool lists.
      return session.getSessionId().equals(m_sessionId);
    } else {
      return false;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return m_sessionId.hashCode();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize() throws Throwable {
    // Last-resort cleanup when a session is collected without having been destroyed; safe to
    // repeat because destroySession is idempotent.
    destroySession();
    super.finalize();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    Date creationDate = new Date(m_creationTime);
    return "Session: "+m_sessionId+", destroyed: "+m_destroyed+", created: "+creationDate;
  }

  /**
   * @return the session
   */
  public SupervisedSession getSession() {
    return m_session;
  }

  /**
   * @return the properties
   */
  public Properties getProperties() {
    return m_properties;
  }

}
