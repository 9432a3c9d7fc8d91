package ch.keyon.security.provider.pkcs11.key;

import java.util.Properties;

/**
 * Utility class that handles the user type.
 */
public interface UserTypeUtil {

  /**
   * Returns the default user type.
   *
   * @return the default user type.
   */
  UserType getDefaultUserType();

  /**
   * Returns the internal login value for a given user type,
   * which is used in a PKCS11 object.
   *
   * @param userType the user type.
   * @return true if it is a normal user, false if it is a security officer.
   * @throws NullPointerException     if userType is null.
   * @throws IllegalArgumentException if the userType is unknown.
   */
  boolean getSessionLoginValueForUserType(UserType userType);

  /**
   * Returns a user type from the given properties.
   *
   * @param properties the properties from which the user type is extracted.
   * @return the user type.
   */
  UserType getUserType(Properties properties);
}
