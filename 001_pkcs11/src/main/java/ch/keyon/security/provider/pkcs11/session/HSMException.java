package ch.keyon.security.provider.pkcs11.session;

/**
 * This class provides the base class of all exceptions specific to the HSM/Card.
 * 
 */
public class HSMException extends Exception {

	/**
	 * Kept fixed at 1 so serialized forms stay compatible as long as the class fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param message the exception message
	 */
	public HSMException(String message) {
	  super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param message the exception message
	 * @param throwable the inner exception
	 */
	public HSMException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
