/*
 * Keeps a registry of session pools keyed by configuration. createSessionPool builds and starts a
 * pool, or keeps a running one whose test session passes, and getSessionPool hands out a
 * registered pool, restarting it first if it is not running. Both methods, and the JVM shutdown
 * hook that destroys the pools, hold the map's lock, so starts and replacements for all
 * configurations run one at a time. A configuration must be registered through createSessionPool
 * before getSessionPool is called for it; otherwise getSessionPool throws IllegalStateException.
 */
package ch.keyon.security.provider.pkcs11.session;

import ch.keyon.security.provider.pkcs11.PKCS11PasswordException;
import ch.keyon.security.provider.pkcs11.session.state.State;

import iaik.pkcs.pkcs11.TokenException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps one session pool per configuration; every map access is guarded by synchronizing on the
 * map itself.
 */
public class SessionPoolManager {
	/**
	 * Lookups depend on SessionPoolConfiguration's equals and hashCode, and the map holds at most
	 * one pool per equal configuration.
	 */
	private HashMap<SessionPoolConfiguration, SessionPool> m_sessionPoolMap = new HashMap<>();

	/**
	 * Set only inside the synchronized getInstance and never reset.
	 */
	private static SessionPoolManager m_instance = null;

	/**
	 * Lazily creates the single instance; synchronized, so concurrent first calls share one
	 * instance and one shutdown hook.
	 */
	public static synchronized SessionPoolManager getInstance() {
		if (m_instance == null) {
			m_instance = new SessionPoolManager();
		}
		return m_instance;
	}

	private SessionPoolManager() {
		// Add dedicated shutdown hook to destroy all session pools on JVM exit
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				shutdown();
			}
		});
	}

	public SessionPool getSessionPool(SessionPoolConfiguration config) {
		SessionPool sessionPool;
		// The start below also runs under this lock, so a slow start blocks every other lookup and
		// registration until it finishes.
		synchronized (m_sessionPoolMap) {
			sessionPool = m_sessionPoolMap.get(config);
			if (sessionPool == null) {
				String msg = MessageFormat.format("Could not find session pool in session pool map for: {0}", config);

				// TODO Log error

				System.out.println(msg);
				throw new IllegalStateException(msg);
			}
			// Any status other than RUNNING leads to a restart on lookup, including a pool that a
			// failed session check has stopped.
			if (sessionPool.status() != State.RUNNING) {
				// Start session pool
				try {
					// A false result from start and both checked start failures all end as
					// IllegalStateException, and the checked failures keep their cause.
					if (!sessionPool.start()) {
						throw new IllegalStateException(MessageFormat.format("Could not start session pool for: {0}", config));
					}
				} catch (PKCS11PasswordException e) {
					String msg = MessageFormat.format("Could not start session pool for: {0}: Password error: {1}",
							config, e.getMessage());

					// TODO Log error

					System.out.println(msg);
					e.printStackTrace();
					throw new IllegalStateException(msg, e);
				} catch (HSMException e) {
					String msg = MessageFormat.format("Could not start session pool for: {0}: HSM error: {1}", config,
							e.getMessage());

					// TODO Log error

					System.out.println(msg);
					e.printStackTrace();
					throw new IllegalStateException(msg, e);
				}
			}
		}

		return sessionPool;
	}

	public void createSessionPool(Properties properties, SessionPoolConfiguration config)
			throws PKCS11PasswordException, HSMException {
		synchronized (m_sessionPoolMap) {
			SessionPool sessionPool = m_sessionPoolMap.get(config);
			// A running pool is kept only if a test session passes its check. A failing or
			// non-running pool is dropped from the map and replaced by a new one below.
			if (sessionPool != null) {
				if (sessionPool.status() == State.RUNNING) {
					try {
						checkSessionState(sessionPool);

						return;
					} catch (TokenException e) {
						String msg = MessageFormat.format(
								"Could not create session pool for: {0}: Token error: {1}. Removing session pool from session pool map.",
								config, e.getMessage());

						// TODO Log error

						System.out.println(msg);
						e.printStackTrace();
						// checkSessionState has already stopped this pool before rethrowing, so
						// the dropped pool is not left running.
						m_sessionPoolMap.remove(config);
					}
				} else {
					String msg = MessageFormat.format(
							"Could not create session pool for: {0}: Session pool state is: {1}. Removing session pool from session pool map.",
							config, sessionPool.status());

					// TODO Log error

					System.out.println(msg);
					m_sessionPoolMap.remove(config);
				}
			}

			// The new pool enters the map only after start succeeds. If the start fails, the
			// config has no entry at all, because any old pool was removed above.
			sessionPool = new SessionPool(properties, config);
			if (!sessionPool.start()) {
				String msg = MessageFormat.format(
						"Could not create session pool for: {0}: Could not start session pool.", config);

				// TODO Log error

				System.out.println(msg);
				throw new HSMException(msg);
			}
			m_sessionPoolMap.put(config, sessionPool);
		}
	}

	/**
	 * Borrows one session, runs its check and returns the session to the pool in finally. On
	 * TokenException the whole pool is stopped and the exception is rethrown to createSessionPool.
	 */
	private void checkSessionState(SessionPool sessionPool) throws TokenException {
		SessionPoolConfiguration config = sessionPool.getPoolConfiguration();

		try {
			PooledSession pooledSession = null;
			try {
				pooledSession = sessionPool.acquireSession(true);
				SupervisedSession session = pooledSession.getSession();
				session.checkSession();
			} finally {
				sessionPool.releaseSession(pooledSession);
			}
		} catch (TokenException e) {
			sessionPool.stop();

			String msg = MessageFormat.format(
					"Could not checked session state for: {0}: Token error: {1}. Session pool stopped.", config,
					e.getMessage());

			// TODO Log error

			System.out.println(msg);
			e.printStackTrace();

			throw e;
		}
	}

	/**
	 * Runs from the JVM shutdown hook under the map lock; a pool is destroyed as it is, without a
	 * restart.
	 */
	private void shutdown() {
		synchronized (m_sessionPoolMap) {
			Set<SessionPoolConfiguration> keys = m_sessionPoolMap.keySet();
			Iterator<SessionPoolConfiguration> iterator = keys.iterator();
			while (iterator.hasNext()) {
				SessionPoolConfiguration config = iterator.next();
				SessionPool sessionPool = m_sessionPoolMap.get(config);
				// Entries stay in the map after destroy; only the pools themselves are torn down.
				sessionPool.destroy();

				String msg = MessageFormat.format("Successfully destroyed session pool for: {0}.", config);

				// TODO Log info

				System.out.println(msg);
			}
		}
	}
}
