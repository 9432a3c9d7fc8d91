package ch.keyon.security.provider.pkcs11;

import java.io.IOException;

/**
 * Password related I/O error of the PKCS#11 provider.
 */
public class PKCS11PasswordException extends IOException
{
	/**
	 * Required to support serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * An IOException, so password errors pass through I/O signatures such as KeyStore load.
	 */
	public PKCS11PasswordException(String msg)
	{
		super(msg);
	}
}
