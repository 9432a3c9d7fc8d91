/*
 * Keeps a set number of PKCS#11 sessions to one token, split between an available list and a
 * leased list. start opens the configured count through createPKCS11Session, sets RUNNING and
 * launches a daemon maintenance thread that opens a new session whenever available plus leased
 * falls below that count, and otherwise waits on m_maintenanceTrigger. Callers move sessions from
 * available to leased with acquireSession and back with releaseSession; each list is its own
 * monitor, and where both are held the available list is locked first. stop, destroy and
 * invalidate empty both lists and destroy each session, while state changes of m_status are passed
 * on to this pool's observers.
 */
package ch.keyon.security.provider.pkcs11.session;

import ch.keyon.security.provider.pkcs11.PKCS11PasswordException;
import ch.keyon.security.provider.pkcs11.key.UserType;
import ch.keyon.security.provider.pkcs11.module.ModuleFactory;
import ch.keyon.security.provider.pkcs11.module.ModuleUtil;
import ch.keyon.security.provider.pkcs11.module.SupervisedModule;
import ch.keyon.security.provider.pkcs11.session.event.SessionCreated;
import ch.keyon.security.provider.pkcs11.session.event.SessionInvalidated;
import ch.keyon.security.provider.pkcs11.session.state.State;
import ch.keyon.security.provider.pkcs11.session.state.StateChange;
import ch.keyon.security.provider.pkcs11.token.TokenUtil;

import iaik.pkcs.pkcs11.Token;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

public class SessionPool extends Observable implements Observer 
{
/**
 * Milliseconds of one wait in acquireSession before it rechecks the pool state and the available
 * list.
 */
private static final int POOLED_SESSION_WAIT_TIMEOUT = 100;


public static final boolean BLOCK = true;


public static final boolean DO_NOT_BLOCK = false;


/**
 * stop waits 1000 ms per round while ++loops stays below this, so loops runs 1 to 59 and leased
 * sessions get at most 59 seconds to come back.
 */
private static final int MAX_WAIT_FOR_SHUTDOWN_IN_SECONDS = 60;


/**
 * Sessions ready to lease; its monitor is what acquireSession waits on.
 */
private LinkedList<PooledSession> m_availableSessions;

/**
 * Sessions handed out; stop waits on its monitor for this list to drain.
 */
private LinkedList<PooledSession> m_leasedSessions;

/**
 * Serializes start, stop and destroy with the maintenance thread's choice to keep or drop a
 * freshly opened session.
 */
private Object m_poolControlLock;

/**
 * Guards m_sessionCount, because start and the maintenance thread both create sessions.
 */
private Object m_sessionCountLock;

private State m_status;

private SessionPoolConfiguration m_poolConfiguration;

/**
 * Never reset, so ids stay unique for the pool's life: serial "1234" gives "1234-0", then
 * "1234-1".
 */
private int m_sessionCount;

/**
 * Monitor the maintenance thread sleeps on once the pool is full; triggerMaintenance wakes it.
 */
private Object m_maintenanceTrigger;

  
  private Properties m_properties = null;



  public SessionPool(Properties properties,
                     SessionPoolConfiguration poolConfiguration) {
    m_properties = properties;
    m_poolConfiguration = poolConfiguration;
    m_status = new State();
    m_poolControlLock = new Object();
    m_availableSessions = new LinkedList<PooledSession>();
    m_leasedSessions = new LinkedList<PooledSession>();
    m_sessionCount = 0;
    m_sessionCountLock = new Object();
    m_maintenanceTrigger = new Object();
    // Registering here lets update forward every StateChange of m_status to this pool's observers.
    m_status.addObserver(this);
  }

 
  /**
   * Unlike stop, destroys leased sessions at once without waiting for their return; stop calls
   * this while holding m_poolControlLock, which Java monitors allow again on the same thread.
   */
  public void destroy() {
    synchronized (m_poolControlLock) {

      // STOPPED means already stopped, so a second destroy does nothing.
      if (m_status.hasState(State.STOPPED)) {
        return;
      }

      // SHUTTING_DOWN is set before waking maintenance so its loop, which runs only while RUNNING, exits
      // instead of reopening sessions.
      m_status.setState(State.SHUTTING_DOWN);
      triggerMaintenance();
      
      synchronized (m_availableSessions) {
        synchronized (m_leasedSessions) {
          while (!m_availableSessions.isEmpty()) {
            PooledSession session = m_availableSessions.removeFirst();
            if (session != null) {
              session.destroySession();
            }
          }
          while (!m_leasedSessions.isEmpty()) {
            PooledSession session = m_leasedSessions.removeFirst();
            if (session != null) {
              session.destroySession();
            }
          }
          // Wakes stop and any acquireSession waiter so they recheck the new state.
          m_leasedSessions.notifyAll();
        }
        m_availableSessions.notifyAll();
      }
      
      m_status.setState(State.STOPPED);
    }
  }

  
  /**
   * Only a session found in the leased list goes back to available, so a second release, or a
   * release after stop emptied the lists, adds no duplicate; removal matches by session id.
   */
  public void releaseSession(PooledSession session) {
    if (session == null) {
      return;
    }
    boolean removed = false;
    synchronized (m_leasedSessions) {
      removed = m_leasedSessions.remove(session);
      // Wakes stop, which may be waiting for the leased list to empty.
      m_leasedSessions.notifyAll();
    }
    if (removed) {
      synchronized (m_availableSessions) {
        m_availableSessions.addLast(session);
        m_availableSessions.notifyAll();
      }
    }
  }

  
  /**
   * Counterpart of acquireAllSessions; each element is released on its own, with the same rules.
   */
  public void releaseAllSessions(List<PooledSession> pooledSessions) {
    for (PooledSession pooledSession : pooledSessions) {
      releaseSession(pooledSession);
    }
  }

 
  /**
   * Returns true once RUNNING; false and ERROR if a session came back null; ERROR and rethrow on
   * HSMException.
   */
  public boolean start() throws HSMException, PKCS11PasswordException {
    synchronized (m_poolControlLock) {

      m_status.waitForTransientStateToComplete();
      if (m_status.hasState(State.RUNNING)) {
        return true;
      }
      // STARTING_UP marks starting; acquireSession returns null until RUNNING is reached.
      m_status.setState(State.STARTING_UP);
      
      try {
        // With zero or fewer, no session is opened and the maintenance thread finds the target met
        // and waits.
        int numberOfSessionsToOpen = m_poolConfiguration.getNumberOfSessionsToOpen();
        for (int i = 0; i < numberOfSessionsToOpen; i++) {
          PooledSession session = createPKCS11Session();
          if (session == null) {
            // ERROR marks failure; stop() destroys the sessions already opened.
            m_status.setState(State.ERROR);
            return false;
          } else {
            addSessionToPool(session);
          }
        }
      } catch (HSMException e) {
        m_status.setState(State.ERROR);
        throw e;
      }
      
      String threadName = "Session Pool Maintenance for Token "+m_poolConfiguration.getTokenSerialNumber();
      
      Thread maintenanceThread = new Thread(new SessionPoolMaintenance(), threadName);
      // Daemon, so this thread does not keep the JVM alive.
      maintenanceThread.setDaemon(true);
      // RUNNING is set before the maintenance thread starts, since that thread loops while the
      // state is RUNNING.
      m_status.setState(State.RUNNING);
      maintenanceThread.start();
      return true;
    }
  }


  public int status() {
    return m_status.getState();
  }


  public boolean stop() {
    synchronized (m_poolControlLock) {

      m_status.waitForTransientStateToComplete();
      if (m_status.hasState(State.STOPPED)) {
        return true;
      }
      // A failed start has no running maintenance thread, so its sessions are destroyed directly.
      if (m_status.hasState(State.ERROR)) {
        destroy();
        return true;
      }
      
      m_status.setState(State.SHUTTING_DOWN);
      triggerMaintenance();
      
      synchronized (m_leasedSessions) {
        int loops = 0;
        while (m_leasedSessions.size() > 0 && ++loops < MAX_WAIT_FOR_SHUTDOWN_IN_SECONDS) {
          try {
            m_leasedSessions.wait(1000);
          } catch (InterruptedException e) {
            e.getMessage();
          }
        }
        // Leases still held after the wait are destroyed; releasing them later is ignored because
        // they are no longer in the leased list.
        while (!m_leasedSessions.isEmpty()) {
          PooledSession session = m_leasedSessions.removeFirst();
          if (session != null) {
            session.destroySession();
          }
        }
      }
      
      synchronized (m_availableSessions) {
        while (!m_availableSessions.isEmpty()) {
          PooledSession session = m_availableSessions.removeFirst();
          if (session != null) {
            session.destroySession();
          }
        }
      }
      
      m_status.setState(State.STOPPED);
      return true;
    }
  }

  
  /**
   * Returns null at once unless RUNNING; a non-blocking call may return null, a blocking call
   * returns a session or throws IllegalStateException.
   */
  public PooledSession acquireSession(boolean block) {
    if (!m_status.hasState(State.RUNNING)) {
      return null;
    }
    PooledSession pooledSession = null;
    synchronized (m_availableSessions) {
      boolean done = false;
      // Blocking callers loop until a session appears or the pool leaves RUNNING; non-blocking
      // callers give up after one wait.
      while (m_status.hasState(State.RUNNING) && !done) {
        if (m_availableSessions.size() == 0) {
          try {
            // Bounded wait so a change of state is noticed within 100 ms even without a notify.
            m_availableSessions.wait(POOLED_SESSION_WAIT_TIMEOUT);
          } catch (InterruptedException e) {
            e.getMessage();
          }
        }
        if (m_availableSessions.size() > 0) {
          pooledSession = m_availableSessions.removeFirst();
          if (pooledSession != null) {
            synchronized (m_leasedSessions) {
              m_leasedSessions.addLast(pooledSession);
              m_leasedSessions.notifyAll();
              done = true;
            }
          }
        } else {
          // A non-blocking caller thus waits at most one 100 ms round before giving up with null.
          if (!block) {
            done = true;
          }
        }
      }
  
      // Passes the wake-up on to other waiters so they also recheck the state.
      m_availableSessions.notifyAll();
    }
    // A blocking caller only leaves the loop empty-handed when the pool stopped being RUNNING.
    if (pooledSession == null && block) {
      String msg = MessageFormat.format("Could not aquire pooled session for: {0}.", m_poolConfiguration);
      
      System.out.println(msg);
      throw new IllegalStateException(msg);
    }
    return pooledSession;
  }

  
  /**
   * Makes up to the configured count of non-blocking attempts, each waiting at most 100 ms, and
   * stops early once maxSessionWait ms have passed; with 4 sessions and 2000 ms the list holds at
   * most 4 and may be shorter.
   */
  public List<PooledSession> acquireAllSessions() {
    List<PooledSession> allSessions = new ArrayList<PooledSession>();
    int numberOfSessions = m_poolConfiguration.getNumberOfSessionsToOpen();
    int maxWait = m_poolConfiguration.getMaxSessionWait();
    long end = System.currentTimeMillis() + maxWait;
    for (int i = 0; i < numberOfSessions; i++) {
      PooledSession pooledSession = acquireSession(DO_NOT_BLOCK);
      if (pooledSession != null) {
        allSessions.add(pooledSession);
      }
      // Checked after each attempt, so one attempt is always made when the count is positive, even
      // with a wait of 0.
      if (System.currentTimeMillis() > end) {
        break;
      }
    }
    return allSessions;
  }

  
  /**
   * Used by start; also registers the pool as an observer of the session.
   */
  private void addSessionToPool(PooledSession session) {
    if (session != null) {
      synchronized (m_availableSessions) {
        m_availableSessions.addLast(session);
        m_availableSessions.notifyAll();
        session.addObserver(this);
      }
    }
  }

  
  /**
   * Used by the maintenance thread; instead of registering as observer it announces a
   * SessionCreated event with the new id.
   */
  private void addSessionToPoolAndNotify(PooledSession session) {
    if (session != null) {
      synchronized (m_availableSessions) {
        m_availableSessions.addLast(session);
        m_availableSessions.notifyAll();
      }
      // java.util.Observable delivers notifyObservers only after setChanged.
      setChanged();
      notifyObservers(new SessionCreated(session.getSessionId()));
    }
  }

  
  /**
   * Either returns a new PooledSession or throws; the serial number, when set, takes precedence
   * over the slot id.
   */
  private PooledSession createPKCS11Session() throws HSMException, PKCS11PasswordException {
    SupervisedModule supervisedModule = null;
    SupervisedSession supervisedSession = null;
    
    char[] userPin = null;
    
    try {
      supervisedModule = ModuleFactory.getInitializedModule(m_poolConfiguration.getPkcs11LibraryFilename(), m_poolConfiguration.isMultipleThreads());
      
      Token token = null;    
      String serial = m_poolConfiguration.getTokenSerialNumber();
      if (serial != null) {
        token = ModuleUtil.getTokenWithSerialNumber(supervisedModule, serial);
        
        if (token == null) {
          String msg = MessageFormat.format("Error creating new session for: {0}: No token found for serial number: {1}", m_poolConfiguration, serial);
          
          System.out.println(msg);
          throw new HSMException(msg);
        }
      } else {
        int slotId = m_poolConfiguration.getSlotId();
        token = ModuleUtil.getTokenInSlot(supervisedModule, slotId);
        
        if (token == null) {
          // A negative slot id, such as the configuration default of -1, means no slot was given,
          // so the message leaves it out.
          if (slotId >= 0) {
            String msg = MessageFormat.format("Error creating new session for: {0}: No token found for slot id: {1}", m_poolConfiguration, slotId);
            System.out.println(msg);
            throw new HSMException(msg);
          } else {
            String msg = MessageFormat.format("Error creating new session for: {0}: No token found.", m_poolConfiguration);
            System.out.println(msg);
            throw new HSMException(msg);
          }
        }
      }
      userPin = m_poolConfiguration.getTokenUserPin();
      boolean ignoreProtectedAuthenticationPathFlag = m_poolConfiguration.isIgnoreProtectedAuthenticationPathFlag();
      boolean rwSession = m_poolConfiguration.isRwSession();
      UserType userType = m_poolConfiguration.getUserType();
      
      supervisedSession = TokenUtil.getSession(this, token, userPin, ignoreProtectedAuthenticationPathFlag, rwSession, userType);
      
      int sessionCount;
      synchronized (m_sessionCountLock) {
        // Post-increment: the first session gets number 0.
        sessionCount = m_sessionCount++;
      }
      String sessionId = m_poolConfiguration.getTokenSerialNumber() +"-"+ sessionCount;
      return new PooledSession(sessionId, supervisedSession, m_properties);
    } catch (HSMException e) {
      String msg = MessageFormat.format("Error creating new session for: {0}: {1}", m_poolConfiguration, e.getMessage());
      
      System.out.println(msg);
      // Logged and rethrown; a PKCS11PasswordException passes through without this log.
      throw e;
    } finally {
      // Runs on success and failure alike, handing back the module obtained above, which is still
      // null if getInitializedModule threw.
      ModuleFactory.releaseModule(supervisedModule);
    }
  }


  @Override
  public void update(Observable observable, Object event) {
    if (event instanceof StateChange && observable == m_status) {
      setChanged();
      notifyObservers(event);
    }
  }

 
  /**
   * Destroys all sessions first, then tells observers with a SessionInvalidated event.
   */
  public void invalidate() {
    destroy();
    
    setChanged();
    
    notifyObservers(new SessionInvalidated());

    String msg = MessageFormat.format("Notified observers to invalidate session for: {0}", m_poolConfiguration);
    System.out.println(msg);
  }

  
  public SessionPoolConfiguration getPoolConfiguration() {
    return m_poolConfiguration;
  }

  
  private void triggerMaintenance() {
    synchronized (m_maintenanceTrigger) {
      m_maintenanceTrigger.notifyAll();
    }
  }



  /**
   * Body of the maintenance thread started by start; reads and writes the pool's lists and state
   * directly.
   */
  private class SessionPoolMaintenance implements Runnable {

  
    private static final int SESSION_CREATION_ERROR_DELAY_MILLIS = 250;

	  
    private static final int SESSION_CREATION_MAX_CONSECUTIVE_ERRORS = 240;

    /**
     * Reset after every successful creation, so only an unbroken run of failures counts.
     */
    private int m_consecutiveErrors = 0;
    
    @Override
    public void run() {
      // Runs only while the pool is RUNNING; any other state ends the thread.
      while (m_status.hasState(State.RUNNING)) {
        // Leased sessions count toward the target, so handing out sessions does not trigger new
        // ones.
        int currentSessionCount = 0;
        synchronized (m_availableSessions) {
          currentSessionCount+=m_availableSessions.size();
          synchronized (m_leasedSessions) {
            currentSessionCount+=m_leasedSessions.size();
          }
        }
        
        if (currentSessionCount >= m_poolConfiguration.getNumberOfSessionsToOpen()) {
          
          synchronized (m_maintenanceTrigger) {
            try {
              String msg = MessageFormat.format("All sessions open for: {0}. Wait for new maintenance event.", m_poolConfiguration);
              System.out.println(msg);
              // No timeout: only triggerMaintenance wakes this, after which the loop rechecks the
              // state.
              m_maintenanceTrigger.wait();
            } catch (InterruptedException e) {  }
          }
        } else {
          
          try {
            PooledSession session = createPKCS11Session();
            if (session != null) {
              // Holding the control lock means stop or destroy cannot run between the state check
              // and the add, so no session lands in a pool already being emptied.
              synchronized (m_poolControlLock) {
                if (m_status.hasState(State.RUNNING)) {
                  addSessionToPoolAndNotify(session);
                } else {
                  

                  session.destroySession();
                }
              }
              m_consecutiveErrors = 0;
            } else {
              String msg = MessageFormat.format("Error creating session for: {0}", m_poolConfiguration);
              
              System.out.println(msg);
              m_consecutiveErrors++;
            }
          } catch (PKCS11PasswordException e) {
            String msg = MessageFormat.format("Error creating session for: {0}: PKCS11 password error: {1}", m_poolConfiguration, e.getMessage());
            System.out.println(msg);
            e.printStackTrace();
            m_consecutiveErrors++;
          } catch (HSMException e) {
            String msg = MessageFormat.format("Error creating session for: {0}: HSM error: {1}", m_poolConfiguration, e.getMessage());
            System.out.println(msg);
            e.printStackTrace();
            m_consecutiveErrors++;
          }
          
          if (m_consecutiveErrors > 0) {
            try { Thread.sleep(SESSION_CREATION_ERROR_DELAY_MILLIS); } catch (InterruptedException e) {  }
            // After more than 240 failures, each followed by a 250 ms pause, about a minute, the
            // pool enters ERROR and maintenance ends.
            if (m_consecutiveErrors > SESSION_CREATION_MAX_CONSECUTIVE_ERRORS) {
              
              m_status.setState(State.ERROR);
              break;
            }
          }
        }
      }
    }
  }

}
