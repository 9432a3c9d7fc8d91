package ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11PublicKeyAttributes;

import java.util.Properties;

/**
 * Holds the EC key parameters as a raw byte array, which is null until setParameters is called.
 */
public class PKCS11ECDSAPublicKeyAttributes extends PKCS11PublicKeyAttributes {
	/**
	 * Constructor.
	 * 
	 * @param attributes
	 *            The attributes.
	 */
	public PKCS11ECDSAPublicKeyAttributes(final Properties attributes) {
		super(attributes);
	}

	/**
	 * The key parameters.
	 * 
	 */
	private byte[] m_parameters = null;

	/**
	 * Returns the parameters.
	 * 
	 * @return parameters
	 */
	public byte[] getParameters() {
		// Returns the stored array itself, not a copy, so every caller shares it.
		return m_parameters;
	}

	/**
	 * Sets the parameters.
	 * 
	 * @param parametersP
	 *            Indicates the parameters.
	 */
	public void setParameters(final byte[] parametersP) {
		// Keeps the caller's array reference, so later changes to that array show through
		// getParameters.
		m_parameters = parametersP;
	}
}
