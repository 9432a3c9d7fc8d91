package ch.keyon.security.provider.pkcs11;

import ch.keyon.security.provider.pkcs11.key.UserType;
import ch.keyon.security.provider.pkcs11.key.UserTypeUtil;
import ch.keyon.security.provider.pkcs11.key.UserTypeUtilImpl;
import ch.keyon.security.provider.pkcs11.module.ModuleUtil;
import ch.keyon.security.provider.pkcs11.module.SupervisedModule;
import ch.keyon.security.provider.pkcs11.session.HSMException;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A utility class for various PKCS11 an PKCS11 module related tasks.
 */

public final class PKCS11Util {

	/**
	 * Changes the PIN of a specified token in PKCS11 module.
	 * @param properties
	 * @param oldPwd
	 * @param newPwd
	 * @throws PKCS11Exception
	 */
	public static void changePin(Properties properties, char[] oldPwd, char[] newPwd)
			throws PKCS11Exception {
		SessionPool sessionPool = null;
		PooledSession pooledSession;
		try {
			// Change PIN needs a read-write session, hence true here.
			sessionPool = getSessionPool(properties, true);
			pooledSession = null;
		} catch (Exception e) {
			throw new PKCS11Exception("Could not acquired pooled session.", e);
		}

		try {
			// The session is released in finally, so a failed setPIN still returns it to the pool.
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();
			session.setPIN(oldPwd, newPwd);
		} catch (Exception e) {
			throw new PKCS11Exception("Unable to login to token.", e);
		} finally {
			sessionPool.releaseSession(pooledSession);
		}
	}

	/**
	 * Checks if the password belongs to the token for the given session login type.
	 * @param properties
	 * @param password
	 * @throws PKCS11Exception
	 */
	public static void checkPin(Properties properties, char[] password) throws PKCS11Exception {
		// get existing or new session pool
		SessionPool sessionPool = null;
		try {
			sessionPool = getSessionPool(properties, false);
		} catch (Exception e) {
			throw new PKCS11Exception("Could not acquired pooled session.", e);
		}
		PooledSession pooledSession = null;
		Session session = null;
		// Resolved before acquiring a session, so a bad user type setting fails without holding a
		// pooled session.
		boolean userType = getSessionLoginValueForUserType(properties);
		try {
			pooledSession = sessionPool.acquireSession(true);
			session = pooledSession.getSession();
			// Any login left on the pooled session is cleared first, so the login below really
			// tests this password rather than an existing login state.
			logout(session);
			session.login(userType, password);
		} catch (Exception e) {
			String error = e.getMessage();
			// a wrong PIN is reported as such, other errors as a failed check
			if (error != null && error.indexOf("CKR_PIN_INCORRECT") >= 0) {
				throw new PKCS11Exception("Given PIN for token is wrong", e);
			}
			throw new PKCS11Exception("Could not check PIN for token.", e);
		} finally {
			// The session is logged out again before going back to the pool, so later users of the
			// pool do not inherit this login.
			logout(session);
			sessionPool.releaseSession(pooledSession);
		}
	}

	private static boolean getSessionLoginValueForUserType(Properties properties) {
		UserTypeUtil util = new UserTypeUtilImpl();
		UserType userType = getUserType(properties);
		return util.getSessionLoginValueForUserType(userType);
	}

	private static UserType getUserType(Properties properties) {
		UserTypeUtil util = new UserTypeUtilImpl();
		return util.getUserType(properties);
	}

	/**
	 * Closes all sessions of a given token of a PKCS11 module.
	 * @param properties
	 * @throws PKCS11Exception
	 */
	public static void closeAllSessions(Properties properties) throws PKCS11Exception {
		try {
			// Unlike getSessionPoolConfiguration, a missing module name is not checked here; trim
			// then throws and the exception is wrapped below.
			String filename = properties.getProperty("ch.keyon.security.provider.pkcs11.ModuleName");
			String multipleThreadsString = properties
					.getProperty("ch.keyon.security.provider.pkcs11.MultipleThreads", "true");
			@SuppressWarnings("null")
			Boolean multipleThreads = Boolean.valueOf(multipleThreadsString);
			String tokenSerialNumber = properties.getProperty("ch.keyon.security.provider.pkcs11.TokenSerialNumber");
			String slotIdString = properties.getProperty("ch.keyon.security.provider.pkcs11.SlotID", "-1");
			// Slot ID defaults to -1 when unset and is used only when no token serial number is
			// given; a serial number takes precedence.
			int slotId = Integer.parseInt(slotIdString);
			SupervisedModule module = new SupervisedModule(filename.trim(), multipleThreads);
			Token token = null;
			if (tokenSerialNumber != null) {
				token = ModuleUtil.getTokenWithSerialNumber(module, tokenSerialNumber);
			} else {
				token = ModuleUtil.getTokenInSlot(module, slotId);
			}
			token.closeAllSessions();
		} catch (Exception e) {
			throw new PKCS11Exception("Error while closing all sessions: " + e.getMessage(), e);
		}
	}

	/**
	 * Gets SessionPool
	 * @param properties
	 * @param rwSession
	 * @return the session pool for the given configuration
	 * @throws IOException
	 */
	@SuppressWarnings("null")
	public static SessionPool getSessionPool(Properties properties, boolean rwSession) throws IOException,
			HSMException {
		// No password is put in the configuration; login is handled by the pool or by the caller.
		SessionPoolConfiguration config = PKCS11Util.getSessionPoolConfiguration(properties, null, rwSession);
		SessionPoolManager sessionPoolManager = SessionPoolManager.getInstance();
		// Creates the pool for this configuration, then looks it up by the same configuration, so
		// both calls must see an equal config.
		sessionPoolManager.createSessionPool(properties, config);
		return sessionPoolManager.getSessionPool(config);
	}

	/**
	 * Create a new SessionPoolConfiguration from Properties and password. 
	 * Provided password may be null.
	 * @param properties
	 * @param password
	 * @param rwSession
	 * @return the new SessionPoolConfiguration 
	 * @throws IOException
	 */
	public static SessionPoolConfiguration getSessionPoolConfiguration(Properties properties,
			char[] password, boolean rwSession) throws IOException {
		String filename = properties.getProperty("ch.keyon.security.provider.pkcs11.ModuleName");
		if (filename == null) {
			throw new IOException("unable to load pkcs#11 module: module name not defined");
		}
		String multipleThreadsString = properties.getProperty("ch.keyon.security.provider.pkcs11.MultipleThreads",
				"true");
		Boolean multipleThreads = Boolean.valueOf(multipleThreadsString);
		String tokenSerialNumber = properties.getProperty("ch.keyon.security.provider.pkcs11.TokenSerialNumber");
		String slotIdString = properties.getProperty("ch.keyon.security.provider.pkcs11.SlotID", "-1");
		int slotId = Integer.parseInt(slotIdString);
		// A missing setting gives a pool of one session and, for the next setting, a wait of 2000.
		String maxOpenSessionsString = properties.getProperty("ch.keyon.security.provider.pkcs11.MaxOpenSessions", "1");
		// A non-numeric value throws NumberFormatException, which is not declared and reaches the
		// caller unchanged.
		int maxOpenSessions = Integer.parseInt(maxOpenSessionsString);
		String maxSessionWaitString = properties.getProperty("ch.keyon.security.provider.pkcs11.MaxSessionsWait",
				"2000");
		int maxSessionWait = Integer.parseInt(maxSessionWaitString);
		// If the property is not set, the flag defaults to true, i.e. the
		// ProtectedAuthenticationPath flag is ignored.
		String ignoreProtectedAuthenticationPathFlagString = properties
				.getProperty("ch.keyon.security.provider.pkcs11.IgnoreProtectedAuthenticationFlag", "true");
		boolean ignoreProtectedAuthenticationPathFlag = Boolean
				.parseBoolean(ignoreProtectedAuthenticationPathFlagString);
		// DER encoding of signatures defaults to true.
		String derEncodeSignatureString = properties.getProperty(
				"ch.keyon.security.provider.pkcs11.DerEncodeSignature", "true");
		boolean derEncodeSignatureflag = Boolean.parseBoolean(derEncodeSignatureString);
		UserType userType = getUserType(properties);
		SessionPoolConfiguration config = new SessionPoolConfiguration(filename, multipleThreads.booleanValue(),
				tokenSerialNumber, slotId, password, ignoreProtectedAuthenticationPathFlag, maxOpenSessions,
				maxSessionWait, rwSession, userType, derEncodeSignatureflag);
		return config;
	}

	/** Obtains the slot and the tokeninfo for a pkcs#11 module. The Slot
	 *  is the key of the map and the value is the tokeninfo
	 *  @param properties properties for the pkcs#11 module with
	 *  library path and other specific information.
	 *  @return the slots and the appropriated tokeninfo for a pkcs#11 module.
	 *  @throws PKCS11Exception
	 */
	public static Map<Slot, TokenInfo> getTokenInfos(Properties properties) throws PKCS11Exception {
		try {
			Map<Slot, TokenInfo> tokenInfoMap = new HashMap<Slot, TokenInfo>();
			String filename = properties.getProperty("ch.keyon.security.provider.pkcs11.ModuleName");
			String multipleThreadsString = properties
					.getProperty("ch.keyon.security.provider.pkcs11.MultipleThreads", "true");
			@SuppressWarnings("null")
			Boolean multipleThreads = Boolean.valueOf(multipleThreadsString);
			SupervisedModule module = new SupervisedModule(filename.trim(), multipleThreads);
			// true asks only for slots that hold a token; an empty result gives an empty map, not
			// an error.
			Slot[] slotsWithToken = ModuleUtil.getSlotList(module.getModule(), true);
			if (slotsWithToken.length == 0) {
				return tokenInfoMap;
			}
			for (int i = 0; i < slotsWithToken.length; i++) {
				Slot slot = slotsWithToken[i];
				Token token = slot.getToken();
				if (token != null) {
					try {
						// A token that fails to report its info is skipped, so the map may hold
						// fewer entries than there are slots.
						TokenInfo tokenInfo = token.getTokenInfo();
						// put the slot as key and the appropiated the token info as value
						tokenInfoMap.put(slot, tokenInfo);
					} catch (iaik.pkcs.pkcs11.wrapper.PKCS11Exception e) {
						// Try the next slot.
					}
				}
			}
			return tokenInfoMap;
		} catch (IOException e) {
			throw new PKCS11Exception(e.getMessage(), e);
		} catch (TokenException e) {
			throw new PKCS11Exception(e.getMessage(), e);
		}
	}

	/** 
	 * @param path of the pkcs#11 module
	 * @return A String[] of all Tokenserialnumbers in path
	 * @throws PKCS11Exception 
	 */
	public static String[] getTokenSerialNumbers(String path) throws PKCS11Exception {
		return getTokenSerialNumbers(path, true);
	}

	public static String[] getTokenSerialNumbers(String path, boolean multipleThreads) throws PKCS11Exception {
		try {
			SupervisedModule module = new SupervisedModule(path.trim(), multipleThreads);
			Slot[] slotsWithToken = ModuleUtil.getSlotList(module.getModule(), true);
			Vector<String> serialNumbers = new Vector<String>();
			for (int i = 0; i < slotsWithToken.length; i++) {
				try {
					TokenInfo tokenInfo = slotsWithToken[i].getToken().getTokenInfo();
					// Serial numbers are space-padded fixed-width fields, hence trim before the
					// emptiness check.
					String serialNumber = tokenInfo.getSerialNumber().trim();
					// In case that the serial number of the token is not set we use the label.                     
					if (serialNumber.length() == 0) {
						// The label fallback is trimmed when added below, since labels are padded
						// the same way.
						serialNumber = tokenInfo.getLabel();
					}
					serialNumbers.add(serialNumber.trim());
				} catch (TokenException e) {
					// A token that cannot be read is left out; the array then has fewer entries
					// than slots with a token.
					e.getMessage();
				}
			}
			return serialNumbers.toArray(new String[] {});
		} catch (Exception e) {
			throw new PKCS11Exception("Unable to get tokens.", e);
		}
	}

	/**
	 * Returns true if the configured token of the PKCS11 module is present
	 * @param properties PKCS11Module Properties
	 * @return true or false
	 * @throws PKCS11Exception
	 */
	public static boolean isTokenPresent(Properties properties) throws PKCS11Exception {
		try {
			String filename = properties.getProperty("ch.keyon.security.provider.pkcs11.ModuleName");
			String multipleThreadsString = properties
					.getProperty("ch.keyon.security.provider.pkcs11.MultipleThreads", "true");
			@SuppressWarnings("null")
			Boolean multipleThreads = Boolean.valueOf(multipleThreadsString);
			String tokenSerialNumber = properties.getProperty("ch.keyon.security.provider.pkcs11.TokenSerialNumber");
			String slotIdString = properties.getProperty("ch.keyon.security.provider.pkcs11.SlotID", "-1");
			int slotId = Integer.parseInt(slotIdString);
			SupervisedModule module = new SupervisedModule(filename.trim(), multipleThreads);
			Slot[] slots = ModuleUtil.getSlotList(module.getModule(), true);
			// Returns false early when no slot has a token, before any lookup by serial number or
			// slot.
			if (slots == null || slots.length == 0) {
				return false;
			} else {
				Token token = null;
				if (tokenSerialNumber != null) {
					token = ModuleUtil.getTokenWithSerialNumber(module, tokenSerialNumber);
				} else {
					token = ModuleUtil.getTokenInSlot(module, slotId);
				}
				// A lookup that finds no match yields null here and counts as absent, not as an
				// error.
				if (token == null) {
					return false;
				} else {
					// Token is present
					return true;
				}
			}
		} catch (Exception e) {
			throw new PKCS11Exception("Error while checking token presence: " + e.getMessage(), e);
		}
	}

	/**
	 * Logout
	 * @param properties
	 * @throws PKCS11Exception
	 */
	public static void logout(Properties properties) throws PKCS11Exception {
		logout(properties, true);
	}

	/**
	 * Logout
	 * @param properties
	 * @param rwSession
	 * @throws PKCS11Exception
	 */
	private static void logout(Properties properties, boolean rwSession) throws PKCS11Exception {
		SessionPool sessionPool = null;
		PooledSession pooledSession;
		try {
			sessionPool = getSessionPool(properties, rwSession);
			pooledSession = null;
		} catch (Exception e) {
			throw new PKCS11Exception("Could not get session pool.", e);
		}

		try {
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();
			session.logout();
		} catch (Exception e) {
			throw new PKCS11Exception("Unable to logout from token: " + e.getMessage(), e);
		} finally {
			if (sessionPool != null) {
				sessionPool.releaseSession(pooledSession);
				// Stops the pool after a single logout, so this also shuts down the pool this
				// configuration maps to.
				sessionPool.stop();
			}
		}
	}

	/**
	 * Logout, ignoring errors. Does nothing if the session is null.
	 * @param session
	 */
	private static void logout(Session session) {
		if (session == null) {
			return;
		}
		try {
			session.logout();
		} catch (TokenException e) {
			e.getMessage();
		}
	}

	private PKCS11Util() {
		super();
	}

	/**
	 * Returns the bytes of the BigInteger without a leading zero byte that
	 * toByteArray() may prepend as sign byte.
	 * @param bigInteger
	 * @return correct byte array
	 */
	public static byte[] unsignedBigIntegerToByteArray(BigInteger bigInteger) {
		if (bigInteger == null) {
			return null;
		}
		// toByteArray is two's complement, so a positive value with its top bit set gets a leading
		// zero byte, e.g. 255 gives 00 FF, returned as FF.
		byte[] integerBytes = bigInteger.toByteArray();
		byte[] unsignedIntegerBytes;

		// toByteArray() may prepend a zero byte
		if ((integerBytes.length > 0) && (integerBytes[0] == 0)) {
			unsignedIntegerBytes = new byte[integerBytes.length - 1];
			for (int i = 0; i < unsignedIntegerBytes.length; i++) {
				unsignedIntegerBytes[i] = integerBytes[i + 1];
			}
		} else {
			unsignedIntegerBytes = integerBytes;
		}
		return unsignedIntegerBytes;
	}

	/**
	 * Returns the bytes of the BigInteger without a leading zero byte that
	 * toByteArray() may prepend as sign byte.
	 * Method to get Byte array of fixed size. When the byte array is shorter it is padded with leading zeros.
	 * 
	 * @param bigInteger
	 * @param length
	 * @return correct byte array
	 */
	public static byte[] unsignedBigIntegerToByteArray(BigInteger bigInteger, int length) {
		if (bigInteger == null) {
			return null;
		}
		byte[] integerBytes = bigInteger.toByteArray();
		byte[] unsignedIntegerBytes = null;

		// Only when longer than length is the sign byte dropped; e.g. 255 with length 1 gives 00
		// FF, returned as FF. If the value truly needs more bytes, the result stays longer than
		// length.
		if (integerBytes.length > length) {
			// toByteArray() may prepend a zero byte
			if ((integerBytes[0] == 0)) {
				unsignedIntegerBytes = new byte[integerBytes.length - 1];
				for (int i = 0; i < unsignedIntegerBytes.length; i++) {
					unsignedIntegerBytes[i] = integerBytes[i + 1];
				}
			} else {
				unsignedIntegerBytes = integerBytes;
			}
		} else if (integerBytes.length < length) {
			// Shorter input is left-padded with zeros, e.g. 1 with length 4 gives 00 00 00 01.
			unsignedIntegerBytes = new byte[length];

			// get number of bytes, which need to be padded with 0
			int paddingLength = length - integerBytes.length;
			for (int i = 0; i < paddingLength; i++) {
				unsignedIntegerBytes[i] = 0;
			}
			for (int i = paddingLength; i < unsignedIntegerBytes.length; i++) {
				unsignedIntegerBytes[i] = integerBytes[i - paddingLength];
			}
		} else if (integerBytes.length == length) {
			// Equal length is returned unchanged, even when its first byte is a sign byte.
			unsignedIntegerBytes = integerBytes;
		}

		return unsignedIntegerBytes;
	}

}
