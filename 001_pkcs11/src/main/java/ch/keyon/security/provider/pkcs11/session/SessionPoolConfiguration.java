package ch.keyon.security.provider.pkcs11.session;

import ch.keyon.security.provider.pkcs11.key.UserType;
import ch.keyon.security.provider.pkcs11.key.UserTypeUtil;
import ch.keyon.security.provider.pkcs11.key.UserTypeUtilImpl;

import java.io.Serializable;

/**
 * A session pool configuration.
 * Holds all session parameters needed to create pooled sessions. 
 * 
 */
public class SessionPoolConfiguration implements Serializable {

	private static final boolean DER_ENCODE_SIGNATURE_DEFAULT = true;

	private static final long serialVersionUID = 1L;

	private char[] m_tokenUserPin;

	private boolean m_ignoreProtectedAuthenticationPathFlag;

	private String m_pkcs11LibraryFilename;

	private String m_tokenSerialNumber;

	/**
	 * -1 means no slot; toString omits it and session creation reports a generic missing token.
	 */
	private int m_slotId = -1;

	private int m_numberOfSessionsToOpen;

	private boolean m_rwSession = false;

	private boolean m_multipleThreads = true;
	
	private boolean m_derEncodeSignature = true;

	/**
	 * Milliseconds; used by acquireAllSessions as its total time budget.
	 */
	private int m_maxSessionWait = 2000;
	
	/**
	 * Never null; the full constructor rejects null.
	 */
	private final UserType m_userType;

	/**
	 * Creates a {@link SessionPoolConfiguration}.
	 * 
	 * @param pkcs11LibraryFilename
	 *          the pkcs11 driver library filename
	 * @param threads
	 *          allow multiple threads for each session
	 * @param tokenSerialNumber
	 *          the serial number of the token
	 * @param slotId
	 *          if no serial number provided, use the slot id of the token
	 * @param tokenUserPin
	 *          the PIN or null if PIN should be received interactively
	 * @param numberOfSessionsToOpen
	 *          the number of sessions to open
	 * @param ignoreProtectedAuthenticationPathFlag
	 *          ignore protected authentication path of smartcard reader?
	 * @param maxSessionWait
	 *          the maximum wait time for a session, before exception is thrown
	 * @param rwSession
	 *          open r/w session?
	 */
	public SessionPoolConfiguration(String pkcs11LibraryFilename, boolean threads, String tokenSerialNumber,
			int slotId, char[] tokenUserPin, boolean ignoreProtectedAuthenticationPathFlag,
			int numberOfSessionsToOpen, int maxSessionWait, boolean rwSession) 
	{
		this(pkcs11LibraryFilename, threads, tokenSerialNumber, slotId, tokenUserPin, 
				ignoreProtectedAuthenticationPathFlag, numberOfSessionsToOpen, maxSessionWait, rwSession, getDefaultUserType(),
				DER_ENCODE_SIGNATURE_DEFAULT);
	}

	private static UserType getDefaultUserType() {
		UserTypeUtil userTypeUtil = new UserTypeUtilImpl();
		return userTypeUtil.getDefaultUserType();
	}

	/**
	 * Creates a {@link SessionPoolConfiguration}.
	 * 
	 * @param pkcs11LibraryFilename
	 *          the pkcs11 driver library filename
	 * @param threads
	 *          allow multiple threads for each session
	 * @param tokenSerialNumber
	 *          the serial number of the token
	 * @param slotId
	 *          if no serial number provided, use the slot id of the token
	 * @param tokenUserPin
	 *          the PIN or null if PIN should be received interactively
	 * @param numberOfSessionsToOpen
	 *          the number of sessions to open
	 * @param ignoreProtectedAuthenticationPathFlag
	 *          ignore protected authentication path of smartcard reader?
	 * @param maxSessionWait
	 *          the maximum wait time for a session, before exception is thrown
	 * @param rwSession
	 *          open r/w session?
	 * @param userType
	 *          the user type to log in to the HSM
	 * @param derEncodeSignature
	 *          signature should be DER encoded
	 */
	public SessionPoolConfiguration(String pkcs11LibraryFilename, boolean threads, String tokenSerialNumber,
			int slotId, char[] tokenUserPin, boolean ignoreProtectedAuthenticationPathFlag,
			int numberOfSessionsToOpen, int maxSessionWait, boolean rwSession, UserType userType,
			boolean derEncodeSignature) 
	{
		m_pkcs11LibraryFilename = pkcs11LibraryFilename;
		m_multipleThreads = threads;
		m_tokenSerialNumber = tokenSerialNumber;
		m_slotId = slotId;
		m_tokenUserPin = tokenUserPin;
		m_ignoreProtectedAuthenticationPathFlag = ignoreProtectedAuthenticationPathFlag;
		m_numberOfSessionsToOpen = numberOfSessionsToOpen;
		m_maxSessionWait = maxSessionWait;
		m_rwSession = rwSession;
		m_derEncodeSignature = derEncodeSignature;
		
		// Checked after the other fields are assigned, but the exception aborts construction, so
		// no half-built object escapes.
		if (userType == null) {
			throw new NullPointerException("userType must not be null!");
		}
		
		m_userType = userType;
	}

	/**
	 * @return the maxSessionWait
	 */
	public int getMaxSessionWait() {
		return m_maxSessionWait;
	}

	/**
	 * @param maxSessionWait
	 *          the maxSessionWait to set
	 */
	public void setMaxSessionWait(int maxSessionWait) {
		m_maxSessionWait = maxSessionWait;
	}

	public int getNumberOfSessionsToOpen() {
		return m_numberOfSessionsToOpen;
	}

	public void setNumberOfSessionsToOpen(int numberOfSessionsToOpen) {
		m_numberOfSessionsToOpen = numberOfSessionsToOpen;
	}

	public String getPkcs11LibraryFilename() {
		return m_pkcs11LibraryFilename;
	}

	public boolean isMultipleThreads() {
		return m_multipleThreads;
	}

	public boolean isDEREncodeSignature() {
		return m_derEncodeSignature;
	}

	public String getTokenSerialNumber() {
		return m_tokenSerialNumber;
	}

	/**
	 * Returns the stored array itself, so changes by a caller affect this configuration.
	 */
	public char[] getTokenUserPin() {
	  return m_tokenUserPin;
  }

	/**
	 * @return the slotId
	 */
	public int getSlotId() {
		return m_slotId;
	}

	/**
	 * @return the rwSession
	 */
	public boolean isRwSession() {
		return m_rwSession;
	}

	/**
	 * @return the ignoreProtectedAuthenticationPathFlag
	 */
	public boolean isIgnoreProtectedAuthenticationPathFlag() {
		return m_ignoreProtectedAuthenticationPathFlag;
	}
	
	public UserType getUserType() {
		return m_userType;
	}
	
	/**
	 * Must stay consistent with equals: the same fields, excluding PIN, thread flag, DER flag and
	 * wait time.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime
				* result
				+ (m_ignoreProtectedAuthenticationPathFlag ? 1231 : 1237);
		result = prime * result + m_numberOfSessionsToOpen;
		result = prime
				* result
				+ ((m_pkcs11LibraryFilename == null) ? 0 : m_pkcs11LibraryFilename
						.hashCode());
		result = prime * result + (m_rwSession ? 1231 : 1237);
		result = prime * result + m_slotId;
		result = prime * result
				+ ((m_tokenSerialNumber == null) ? 0 : m_tokenSerialNumber.hashCode());
		result = prime * result + ((m_userType == null) ? 0 : m_userType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SessionPoolConfiguration other = (SessionPoolConfiguration) obj;
		if (m_ignoreProtectedAuthenticationPathFlag != other.m_ignoreProtectedAuthenticationPathFlag) {
			return false;
		}
		if (m_numberOfSessionsToOpen != other.m_numberOfSessionsToOpen) {
			return false;
		}
		if (m_pkcs11LibraryFilename == null) {
			if (other.m_pkcs11LibraryFilename != null) {
				return false;
			}
		} else if (!m_pkcs11LibraryFilename.equals(other.m_pkcs11LibraryFilename)) {
			return false;
		}
		if (m_rwSession != other.m_rwSession) {
			return false;
		}
		if (m_slotId != other.m_slotId) {
			return false;
		}
		if (m_tokenSerialNumber == null) {
			if (other.m_tokenSerialNumber != null) {
				return false;
			}
		} else if (!m_tokenSerialNumber.equals(other.m_tokenSerialNumber)) {
			return false;
		}
		// User types are compared by reference, so equal but distinct instances are treated as
		// different.
		if (m_userType != other.m_userType) {
			return false;
		}
		return true;
	}

	/**
	 * The PIN is never included, so the result can be printed to logs.
	 */
	@Override
	public String toString() {
		StringBuffer stringBuffer = new StringBuffer();
		if (m_pkcs11LibraryFilename != null) {
			stringBuffer.append("module: ");
			stringBuffer.append(m_pkcs11LibraryFilename);
			stringBuffer.append(", ");
		}
		if (m_tokenSerialNumber != null) {
			stringBuffer.append("token serial number: ");
			stringBuffer.append(m_tokenSerialNumber);
			stringBuffer.append(", ");
		}
		if (m_slotId != -1) {
			stringBuffer.append("slot id: ");
			stringBuffer.append(m_slotId);
			stringBuffer.append(", ");
		}
		stringBuffer.append("r/w session: ");
		stringBuffer.append(m_rwSession);
		return stringBuffer.toString();
	}
	
}
