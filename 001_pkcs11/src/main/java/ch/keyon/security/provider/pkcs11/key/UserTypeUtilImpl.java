package ch.keyon.security.provider.pkcs11.key;

import java.util.Locale;
import java.util.Properties;

/**
 * Implementation of the user type utility.
 */
public class UserTypeUtilImpl implements UserTypeUtil {

  /**
   * Returns the default user type (NORMAL_USER).
   *
   * @return the default user type.
   */
  public UserType getDefaultUserType() {
    return UserType.NORMAL_USER;
  }

  /**
   * Parses (case insensitive) the given userTypeText and returns the
   * user type.
   * <br><br>
   * Valid strings for normal user are: "normaluser" or "normal_user".
   * <br><br>
   * Valid strings for security officer are: "securityofficer" or
   * "security_officer".
   *
   * @param userTypeText a user type as string.
   * @return the user type.
   * @throws NullPointerException     if userTypeText is null.
   * @throws IllegalArgumentException if the userTypeText is no valid user type.
   */
  private UserType parse(String userTypeText) {
    if (userTypeText == null) {
      throw new NullPointerException("userTypeText must not be null!");
    }

    UserType userType;

    // Case and surrounding whitespace are ignored, so " Security_Officer " parses to
    // SECURITY_OFFICER; inner spaces or hyphens are rejected.
    String normalizedText = userTypeText.toLowerCase(Locale.ROOT).trim();

    if (normalizedText.equals("normaluser") || normalizedText.equals("normal_user")) {
      userType = UserType.NORMAL_USER;
    } else if (normalizedText.equals("securityofficer") || normalizedText.equals("security_officer")) {
      userType = UserType.SECURITY_OFFICER;
    } else {
      // The message quotes the original text, not the normalized one, so the caller sees exactly
      // what was configured.
      throw new IllegalArgumentException("Unknown user type: '" + userTypeText + "'!");
    }

    return userType;
  }

  /**
   * Returns the internal login value for a given user type,
   * which is used in a PKCS11 object.
   *
   * @param userType the user type.
   * @return true if it is a normal user, false if it is a security officer.
   * @throws NullPointerException     if userType is null.
   * @throws IllegalArgumentException if the userType is unknown.
   */
  public boolean getSessionLoginValueForUserType(UserType userType) {
    if (userType == null) {
      throw new NullPointerException("userType must not be null!");
    }

    boolean isNormalUser;
    // true selects the PKCS#11 normal user and false the security officer; a new enum constant
    // reaches the default branch and throws until mapped here.
    switch (userType) {
      case NORMAL_USER:
        isNormalUser = true;
        break;
      case SECURITY_OFFICER:
        isNormalUser = false;
        break;
      default:
        throw new IllegalArgumentException("Unknown user type: '" + userType.toString() + "'!");
    }

    return isNormalUser;
  }

  /**
   * Returns a user type from the given properties.
   *
   * @param properties the properties from which the user type is extracted.
   * @return the user type.
   */
  public UserType getUserType(Properties properties) {
    String userTypeText = properties.getProperty("ch.keyon.security.provider.pkcs11.UserType");
    // An absent or empty property falls back to NORMAL_USER, but a whitespace-only value reaches
    // parse and throws IllegalArgumentException.
    if ((userTypeText == null) || userTypeText.equals("")) {
      return getDefaultUserType();
    } else {
      return parse(userTypeText);
    }
  }
}
