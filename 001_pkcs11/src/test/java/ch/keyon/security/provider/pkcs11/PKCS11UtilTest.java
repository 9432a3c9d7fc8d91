/*
 * Tests the PKCS11Util helpers and the session pool machinery on two SoftHSM2 tokens that are
 * created once before all tests. Setup also finds the slot of the first token, so tests can choose
 * a token by serial number, by name or by slot alone. The tests cover token lookup, PIN checks and
 * changes, pool settings read from properties, acquiring and releasing sessions, stopping and
 * restarting a pool, and logout. Some checks read private fields by reflection to show that no
 * read lock on the module is left behind.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.Security;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.key.UserType;
import ch.keyon.security.provider.pkcs11.lock.RWLock;
import ch.keyon.security.provider.pkcs11.module.ModuleFactory;
import ch.keyon.security.provider.pkcs11.module.ModuleUtil;
import ch.keyon.security.provider.pkcs11.module.SupervisedModule;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;
import ch.keyon.security.provider.pkcs11.session.SupervisedSession;
import ch.keyon.security.provider.pkcs11.session.state.State;
import ch.keyon.security.provider.pkcs11.token.TokenUtil;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

class PKCS11UtilTest
{
	private static String m_first;
	private static String m_second;
	/**
	 * The slot ID of the first token; it stays 0 if no slot matches, which the first test rejects.
	 */
	private static long m_firstSlot;

	@BeforeAll
	static void tokens() throws Exception
	{
		// both tokens exist before the module is first initialized, which is when SoftHSM2 reads them
		m_first = SoftHsm.token("first");
		m_second = SoftHsm.token("second");
		Security.addProvider(new PKCS11());
		for (Map.Entry<Slot, TokenInfo> entry : PKCS11Util.getTokenInfos(SoftHsm.properties(m_first)).entrySet())
		{
			// PKCS#11 token info pads the serial number with blanks to a fixed width, hence the
			// trim before comparing.
			if (entry.getValue().getSerialNumber().trim().equals(m_first))
			{
				m_firstSlot = entry.getKey().getSlotID();
			}
		}
	}

	/**
	 * Names only the module and the slot ID, with no serial number, so tokens are chosen by slot;
	 * the pool configuration then reports a null serial.
	 */
	private static Properties bySlot(long slotId)
	{
		Properties properties = new Properties();
		properties.setProperty("ch.keyon.security.provider.pkcs11.ModuleName", SoftHsm.MODULE);
		properties.setProperty("ch.keyon.security.provider.pkcs11.SlotID", Long.toString(slotId));
		return properties;
	}

	@Test
	void tokensBySerialNumberLabelAndSlot() throws Exception
	{
		assertTrue(List.of(PKCS11Util.getTokenSerialNumbers(SoftHsm.MODULE)).containsAll(List.of(m_first, m_second)));
		assertTrue(PKCS11Util.getTokenInfos(SoftHsm.properties(m_first)).size() >= 2);
		assertNotEquals(0L, m_firstSlot);

		assertTrue(PKCS11Util.isTokenPresent(SoftHsm.properties(m_second)));
		assertTrue(PKCS11Util.isTokenPresent(bySlot(m_firstSlot)));
		// A serial number that belongs to no created token is reported as absent rather than
		// raising an error.
		assertFalse(PKCS11Util.isTokenPresent(SoftHsm.properties("0000000000000000")));

		// The module is released in finally, so it is given back even when an assertion fails.
		SupervisedModule module = ModuleFactory.getInitializedModule(SoftHsm.MODULE, true);
		try
		{
			assertEquals(m_first, ModuleUtil.getTokenWithSerialNumber(module, m_first).getTokenInfo().getSerialNumber().trim());
			// The plain name passed to SoftHsm.token, not the serial number, also finds the second
			// token.
			assertEquals(m_second, ModuleUtil.getTokenWithSerialNumber(module, "second").getTokenInfo().getSerialNumber().trim());
			assertEquals(m_first, ModuleUtil.getTokenInSlot(module, (int) m_firstSlot).getTokenInfo().getSerialNumber().trim());
			assertNull(ModuleUtil.getTokenWithSerialNumber(module, "none"));
			// An unknown slot yields null, just as an unknown serial number does above.
			assertNull(ModuleUtil.getTokenInSlot(module, 12345));
		}
		finally
		{
			ModuleFactory.releaseModule(module);
		}
	}

	@Test
	void pinsAreCheckedAndChanged() throws Exception
	{
		Properties properties = SoftHsm.properties(m_second);
		PKCS11Util.checkPin(properties, SoftHsm.PIN.toCharArray());
		PKCS11Exception wrong = assertThrows(PKCS11Exception.class, () -> PKCS11Util.checkPin(properties, "9999".toCharArray()));
		// A refused PIN surfaces as a PKCS11Exception whose message contains "wrong".
		assertTrue(wrong.getMessage().contains("wrong"), wrong.getMessage());

		// The PIN is changed and then changed back, so the token ends with SoftHsm.PIN for the
		// other tests; in between, the old PIN must fail.
		PKCS11Util.changePin(properties, SoftHsm.PIN.toCharArray(), "4321".toCharArray());
		PKCS11Util.checkPin(properties, "4321".toCharArray());
		assertThrows(PKCS11Exception.class, () -> PKCS11Util.checkPin(properties, SoftHsm.PIN.toCharArray()));
		PKCS11Util.changePin(properties, "4321".toCharArray(), SoftHsm.PIN.toCharArray());

		// a login that fails for another reason is no verified PIN: the token refuses a security
		// officer login while read-only sessions are open
		PKCS11Exception failed = assertThrows(PKCS11Exception.class, () -> PKCS11Util.checkPin(SoftHsm.properties(m_second, "UserType=security_officer"), "9999".toCharArray()));
		assertTrue(String.valueOf(failed.getCause()).contains("CKR_SESSION_READ_ONLY_EXISTS"), String.valueOf(failed.getCause()));
	}

	@Test
	void sessionPoolConfigurationFromProperties() throws Exception
	{
		Properties properties = bySlot(m_firstSlot);
		properties.setProperty("ch.keyon.security.provider.pkcs11.MaxOpenSessions", "3");
		properties.setProperty("ch.keyon.security.provider.pkcs11.MaxSessionsWait", "500");
		properties.setProperty("ch.keyon.security.provider.pkcs11.DerEncodeSignature", "false");
		properties.setProperty("ch.keyon.security.provider.pkcs11.UserType", "Security_Officer");
		// Each property maps to one getter: MaxOpenSessions 3 to the number of sessions to open,
		// MaxSessionsWait 500 to the wait, and DerEncodeSignature false to the signature flag.
		// "Security_Officer" maps to SECURITY_OFFICER, so user types match ignoring case, while an
		// unknown type is an IllegalArgumentException.
		SessionPoolConfiguration config = PKCS11Util.getSessionPoolConfiguration(properties, null, true);
		assertEquals((int) m_firstSlot, config.getSlotId());
		assertNull(config.getTokenSerialNumber());
		assertEquals(3, config.getNumberOfSessionsToOpen());
		assertEquals(500, config.getMaxSessionWait());
		assertFalse(config.isDEREncodeSignature());
		assertTrue(config.isRwSession());
		assertEquals(UserType.SECURITY_OFFICER, config.getUserType());
		assertThrows(IllegalArgumentException.class, () -> PKCS11Util.getSessionPoolConfiguration(SoftHsm.properties(m_first, "UserType=nobody"), null, false));
	}

	@Test
	void poolOpensReusesAndStopsSessions() throws Exception
	{
		SessionPool pool = PKCS11Util.getSessionPool(SoftHsm.properties(m_first, "MaxOpenSessions=3"), false);
		// With MaxOpenSessions=3, acquireAllSessions takes exactly three, leaving none, so a
		// non-blocking acquire returns null instead of waiting.
		List<PooledSession> all = pool.acquireAllSessions();
		assertEquals(3, all.size());
		assertNull(pool.acquireSession(SessionPool.DO_NOT_BLOCK));
		// A released session is the very object the next acquire hands out.
		pool.releaseSession(all.get(1));
		assertSame(all.get(1), pool.acquireSession(SessionPool.DO_NOT_BLOCK));
		pool.releaseAllSessions(all);

		PooledSession pooledSession = pool.acquireSession(SessionPool.BLOCK);
		pool.releaseSession(pooledSession);
		// After stop the pool is STOPPED, a session it handed out earlier is no longer valid, and
		// it gives out no more sessions.
		pool.stop();
		assertEquals(State.STOPPED, pool.status());
		assertFalse(pooledSession.isValid());
		assertNull(pool.acquireSession(SessionPool.DO_NOT_BLOCK));
	}

	@Test
	void closedSessionsInvalidateThePoolWhichStartsAgain() throws Exception
	{
		Properties properties = SoftHsm.properties(m_first, "MaxOpenSessions=2");
		SessionPool pool = PKCS11Util.getSessionPool(properties, false);
		PooledSession pooledSession = pool.acquireSession(SessionPool.BLOCK);
		pool.releaseSession(pooledSession);
		// Keeps the module behind the session, so its lock can be checked after the pool is
		// invalidated.
		Object invalidatedModule = field(pooledSession.getSession(), SupervisedSession.class, "m_module");

		// Closing all sessions on the token makes the pooled handle invalid, and the pool notices
		// this and stops.
		PKCS11Util.closeAllSessions(properties);
		TokenException e = assertThrows(TokenException.class, () -> pooledSession.getSession().getSessionInfo());
		assertTrue(e.getMessage().contains("CKR_SESSION_HANDLE_INVALID"), e.getMessage());
		assertEquals(State.STOPPED, pool.status());

		// Asking the manager again with the same configuration yields a running pool whose new
		// sessions work.
		SessionPool restarted = SessionPoolManager.getInstance().getSessionPool(pool.getPoolConfiguration());
		assertEquals(State.RUNNING, restarted.status());
		PooledSession fresh = restarted.acquireSession(SessionPool.BLOCK);
		assertNotNull(fresh.getSession().getSessionInfo());
		restarted.releaseSession(fresh);
		Object closedModule = field(fresh.getSession(), SupervisedSession.class, "m_module");
		restarted.destroy();
		assertEquals(State.STOPPED, restarted.status());

		// invalidating and closing sessions leaves no read lock on the module
		for (Object module : new Object[] {invalidatedModule, closedModule})
		{
			// Two reflective steps: SupervisedModule.m_lock is an RWLock whose m_lock is a
			// ReentrantReadWriteLock, and a read count of 0 means no read lock is held.
			Object lock = field(field(module, SupervisedModule.class, "m_lock"), RWLock.class, "m_lock");
			assertEquals(0, ((ReentrantReadWriteLock) lock).getReadLockCount());
		}
	}

	/**
	 * Only fields declared on the given type itself are found, not inherited ones, so the caller
	 * names the declaring class.
	 */
	private static Object field(Object object, Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	@Test
	void logoutEndsTheLogin() throws Exception
	{
		Properties properties = SoftHsm.properties(m_first);
		// Loading a KeyStore with the PIN logs in the pool's sessions, as the next assertion
		// shows; after logout, a session from the same pool is no longer logged in.
		KeyStore.getInstance("PKCS11", "PKCS11").load(SoftHsm.stream(properties), SoftHsm.PIN.toCharArray());
		SessionPool pool = PKCS11Util.getSessionPool(properties, false);
		PooledSession pooledSession = pool.acquireSession(SessionPool.BLOCK);
		assertTrue(TokenUtil.isSessionLoggedIn(pooledSession.getSession()));
		pool.releaseSession(pooledSession);

		PKCS11Util.logout(properties);
		pooledSession = pool.acquireSession(SessionPool.BLOCK);
		assertFalse(TokenUtil.isSessionLoggedIn(pooledSession.getSession()));
		pool.releaseSession(pooledSession);
	}
}
