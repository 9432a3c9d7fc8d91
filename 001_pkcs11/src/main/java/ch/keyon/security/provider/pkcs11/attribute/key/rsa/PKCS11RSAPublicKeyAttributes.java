package ch.keyon.security.provider.pkcs11.attribute.key.rsa;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11PublicKeyAttributes;

import java.math.BigInteger;
import java.util.Properties;

/**
 * The modulus, its bit length and the public exponent are set separately, and nothing keeps
 * modulusBits in step with the modulus.
 */
public class PKCS11RSAPublicKeyAttributes extends PKCS11PublicKeyAttributes {
	/**
	 * Constructor.
	 * 
	 * @param attributes
	 *            The attributes.
	 */
	public PKCS11RSAPublicKeyAttributes(final Properties attributes) {
		super(attributes);
	}

	/**
	 * Public exponent 3.
	 * 
	 */
	public static final BigInteger PUBLIC_EXPONENT_3 = new BigInteger("3");

	/**
	 * Public exponent 65537 (Fermat-4).
	 * 
	 */
	public static final BigInteger PUBLIC_EXPONENT_FERMAT_4 = new BigInteger("65537");

	/**
	 * Modulus.
	 * 
	 */
	private BigInteger m_modulus = null;

	/**
	 * Modulus bits.
	 * 
	 */
	private long m_modulusBits = 0;

	/**
	 * Returns the modulus.
	 * 
	 * @return modulus
	 */
	public BigInteger getModulus() {
		return m_modulus;
	}

	/**
	 * Sets the modulus.
	 * 
	 * @param modulusP
	 *            Indicates the modulus.
	 */
	public void setModulus(final BigInteger modulusP) {
		// Does not update modulusBits. For modulus 3233 the matching value would be 12, its
		// bitLength().
		m_modulus = modulusP;
	}

	/**
	 * Returns the modulus bits.
	 * 
	 * @return modulus bits
	 */
	public long getModulusBits() {
		// Returns 0 until setModulusBits is called, even when a modulus has already been set.
		return m_modulusBits;
	}

	/**
	 * Sets the modulus bits.
	 * 
	 * @param modulusBitsP
	 *            Indicates the modulus bits.
	 */
	public void setModulusBits(final long modulusBitsP) {
		m_modulusBits = modulusBitsP;
	}

	/**
	 * PublicExponent.
	 * 
	 */
	private BigInteger m_publicExponent = null;

	/**
	 * Returns the public exponent.
	 * 
	 * @return public exponent
	 */
	public BigInteger getPublicExponent() {
		return m_publicExponent;
	}

	/**
	 * Sets the public exponent.
	 * 
	 * @param publicExponentP
	 *            Indicates the public exponent.
	 */
	public void setPublicExponent(final BigInteger publicExponentP) {
		// Accepts any value, not only PUBLIC_EXPONENT_3 or PUBLIC_EXPONENT_FERMAT_4 (65537 = 2^16
		// + 1).
		m_publicExponent = publicExponentP;
	}
}
