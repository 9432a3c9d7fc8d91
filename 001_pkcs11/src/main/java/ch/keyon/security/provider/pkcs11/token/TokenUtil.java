package ch.keyon.security.provider.pkcs11.token;

import ch.keyon.security.provider.pkcs11.PKCS11PasswordException;
import ch.keyon.security.provider.pkcs11.key.UserType;
import ch.keyon.security.provider.pkcs11.key.UserTypeUtil;
import ch.keyon.security.provider.pkcs11.key.UserTypeUtilImpl;
import ch.keyon.security.provider.pkcs11.module.ModuleFactory;
import ch.keyon.security.provider.pkcs11.module.SupervisedModule;
import ch.keyon.security.provider.pkcs11.session.HSMException;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SupervisedSession;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

/**
 * Helper class to handle the logins to a token.
 * 
 */
public final class TokenUtil {
	private TokenUtil() {
	}

	/**
	 * Returns true if the session for which this is called for is logged into the token.
	 * 
	 * @param session
	 *            The session to be checked
	 * @return True if the session is logged in the token
	 * 
	 * @throws TokenException
	 *             Something going wrong when asking the token.
	 */
	public static synchronized boolean isSessionLoggedIn(Session session) throws TokenException {
		// Logged in means a user or security officer state; the read-only and read/write public
		// states count as not logged in.
		State sessionState = session.getSessionInfo().getState();
		return sessionState.equals(State.RO_USER_FUNCTIONS) || sessionState.equals(State.RW_USER_FUNCTIONS)
				|| sessionState.equals(State.RW_SO_FUNCTIONS);
	}

	/**
	 * Get an (opened) session for a given token, logged in with the default user type.
	 * 
	 * @param sessionPool
	 *            to manage the session
	 * @param token
	 *            for which the session should be
	 * @param userPin
	 *            PIN aka password (might be <code>NULL</code> if <code>TokenInfo.isProtectedAuthenticationPath()</code> is
	 *            <code>TRUE</code>)
	 * @param ignoreProtectedAuthenticationPathFlag
	 *            bypass the protected authencation path in case the token reports about it, but it actially does not have one
	 * @param rwSession
	 *            whether a read/write session should be opened
	 * @return opened session
	 * @throws HSMException
	 *             if the session could not be opened or the login failed
	 * @throws PKCS11PasswordException
	 *             if the login failed because of a wrong PIN
	 */
	public static SupervisedSession getSession(SessionPool sessionPool, Token token, char userPin[],
			boolean ignoreProtectedAuthenticationPathFlag, boolean rwSession) throws HSMException, PKCS11PasswordException {
		// Uses the default user type from UserTypeUtilImpl.
		return getSession(sessionPool, token, userPin, ignoreProtectedAuthenticationPathFlag, rwSession, getDefaultUserType());
	}

	private static UserType getDefaultUserType() {
		UserTypeUtil util = new UserTypeUtilImpl();
		return util.getDefaultUserType();
	}

	/**
	 * Get an (opened) session for a given token.
	 * 
	 * @param sessionPool
	 *            to manage the session
	 * @param token
	 *            for which the session should be
	 * @param userPin
	 *            PIN aka password (might be <code>NULL</code> if <code>TokenInfo.isProtectedAuthenticationPath()</code> is
	 *            <code>TRUE</code>)
	 * @param ignoreProtectedAuthenticationPathFlag
	 *            bypass the protected authencation path in case the token reports about it, but it actially does not have one
	 * @param rwSession
	 *            whether a read/write session should be opened
	 * @param userType
	 *            user type to login with, must not be <code>null</code>
	 * @return opened session
	 * @throws HSMException
	 *             if the session could not be opened or the login failed
	 * @throws PKCS11PasswordException
	 *             if the login failed because of a wrong PIN
	 */
	public static SupervisedSession getSession(SessionPool sessionPool, Token token, char userPin[],
			boolean ignoreProtectedAuthenticationPathFlag, boolean rwSession, UserType userType) throws HSMException,
			PKCS11PasswordException {

		// Checked before the token, so a null user type fails with NullPointerException even when
		// the token is also null.
		if (userType == null) {
			throw new NullPointerException("userType must not be null!");
		}

		SupervisedSession supervisedSession = null;

		if (token == null) {
			throw new HSMException("No token specified for opening a session");
		}

		TokenInfo tokenInfo = null;
		try {
			// Token info is needed only here to build a serial number or label used in login error
			// messages.
			tokenInfo = token.getTokenInfo();
		} catch (TokenException e) {
			throw new HSMException("Could not get session: Error while getting token info: " + e.getMessage());
		}
		// A blank serial number falls back to the token label. The null check comes after trim(),
		// so a null serial number throws rather than reaching the fallback.
		String tokenSerialNumber = tokenInfo.getSerialNumber().trim();
		if (tokenSerialNumber == null || tokenSerialNumber.length() == 0) {
			tokenSerialNumber = tokenInfo.getLabel();
		}

		SupervisedModule supervisedModule = null;

		try {
			// The session is opened before login; login closes it again if the login fails.
			Session session = token.openSession(true, rwSession, null, null);
			iaik.pkcs.pkcs11.Module module = session.getModule();

			supervisedModule = ModuleFactory.getSupervisedModule(session.getModule());
			if (module == null) {
				throw new HSMException("Could not get supervised module: " + module);
			}
			supervisedSession = new SupervisedSession(sessionPool, supervisedModule, token, session.getSessionHandle());
		} catch (TokenException e) {
			throw new HSMException("Could not get session: Error while opening sesssion: " + e.getMessage());
		}

		// Login runs outside the try, so its PKCS11PasswordException and HSMException reach the
		// caller unwrapped.
		login(userPin, ignoreProtectedAuthenticationPathFlag, tokenSerialNumber, supervisedSession, userType);

		return supervisedSession;
	}

	/**
	 * Login the specified session with the specified user PIN if required. <code>session.login</code> will be called if the
	 * specified token requires a login and is not already logged in. If the token requires a login and the token has a
	 * protected authentication path "null" will be passed instead of the specified user pin array when logging in.
	 * 
	 * @param userPin
	 *            The user pin to use to login to the token
	 * @param ignoreProtectedAuthenticationPathFlag
	 *            whether to ignore the protected authentication path
	 * @param tokenSerialNumber
	 *            serialNumber is not critical and only used to get more human readable messages
	 * @param supervisedSession
	 *            the session to log in
	 * 
	 * @throws HSMException
	 *             if login failed and an error has occured.
	 * @throws PKCS11PasswordException
	 *             if login failed because of a wrong PIN
	 */

	public static synchronized void login(char userPin[], boolean ignoreProtectedAuthenticationPathFlag,
			String tokenSerialNumber, SupervisedSession supervisedSession) throws PKCS11PasswordException, HSMException {
		login(userPin, ignoreProtectedAuthenticationPathFlag, tokenSerialNumber, supervisedSession, getDefaultUserType());
	}

	/**
	 * Synchronized on the class, so logins through this utility are serialized across all tokens.
	 */
	public static synchronized void login(char userPin[], boolean ignoreProtectedAuthenticationPathFlag,
			String tokenSerialNumber, SupervisedSession supervisedSession, UserType userType) throws PKCS11PasswordException,
			HSMException {

		if (userType == null) {
			throw new NullPointerException("userType must not be null!");
		}

		try {
			Token token = supervisedSession.getToken();

			if (token == null) {
				throw new HSMException("Unable to login to token " + tokenSerialNumber + ", no token found.");
			}

			TokenInfo tokenInfo = token.getTokenInfo();
			if (tokenInfo == null) {
				throw new HSMException("Unable to login to token " + tokenSerialNumber + ", no token info found.");
			}
			// Already logged-in sessions return early, so no second login is attempted.
			if (isSessionLoggedIn(supervisedSession)) {
				return;
			}

			// Tokens that need no login leave the session as it was opened.
			if (tokenInfo.isLoginRequired()) {

				Boolean userTypeBoolean = getUserTypeBoolean(userType);
				// With a protected authentication path, a null PIN is passed so the device
				// collects the PIN itself. The ignore flag forces the PIN path instead.
				if (tokenInfo.isProtectedAuthenticationPath() == true && ignoreProtectedAuthenticationPathFlag == false) {
					// user has to be logged in via a protected authentication path
					supervisedSession.login(userTypeBoolean, null);

				} else {
					// A null PIN skips login silently, and the session is returned without being
					// logged in.
					if (userPin != null) {
						supervisedSession.login(userTypeBoolean, userPin);
					} // else do nothing - no valid pin, possibly already logged in
				}

			}
		} catch (TokenException e) {

			// login failed - test for reasons
			boolean isAlreadyLoggedIn = false;
			String error = e.getMessage();
			if (error != null) {
				// CKR_USER_ALREADY_LOGGED_IN is matched in the exception message and treated as
				// success, leaving the session open.
				if (error.indexOf("CKR_USER_ALREADY_LOGGED_IN") >= 0) {
					isAlreadyLoggedIn = true;
				}
			}

			if (!isAlreadyLoggedIn) {

				// close the session if it has been created
				if (supervisedSession != null) {
					try {
						// A failed login closes the session, so the caller never receives a
						// half-open session. Errors while closing are discarded so the login error
						// is the one reported.
						supervisedSession.closeSession();
					} catch (TokenException tokenException) {
						tokenException.getMessage();
					}
				}

				if (error != null) {
					// Only CKR_PIN_INCORRECT in the message maps to PKCS11PasswordException; every
					// other failure becomes HSMException.
					if (error.indexOf("CKR_PIN_INCORRECT") >= 0) {
						throw new PKCS11PasswordException("Given PIN for token is wrong: " + e
								.getMessage());
					}
				}
				throw new HSMException("Unable to login to token " + tokenSerialNumber, e);
			}
		}
	}

	/**
	 * Maps the user type to the Boolean that the session login expects.
	 */
	private static Boolean getUserTypeBoolean(UserType userType) {
		UserTypeUtil util = new UserTypeUtilImpl();
		return util.getSessionLoginValueForUserType(userType);
	}
}
