package ch.keyon.security.provider.pkcs11;

/**
 * Thrown on errors of the PKCS#11 provider.
 */
public class PKCS11Exception extends Exception
{
	/**
	 * Required to support serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Error with a message and no cause.
	 */
	public PKCS11Exception(String msg)
	{
		super(msg);
	}

	/**
	 * Keeps the given throwable as the cause.
	 */
	public PKCS11Exception(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}
}
