package ch.keyon.security.provider.pkcs11.key;

/**
 * Represents the user type.
 */
public enum UserType {
  /**
   * Represents the normal user.
   */
  NORMAL_USER,
  /**
   * Represents the security officer.
   */
  SECURITY_OFFICER
}
