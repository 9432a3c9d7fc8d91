// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * An error of the token or of the wrapper.
 */
public class TokenException extends Exception {

  private static final long serialVersionUID = 1L;

  public TokenException(String message) {
    super(message);
  }
}
