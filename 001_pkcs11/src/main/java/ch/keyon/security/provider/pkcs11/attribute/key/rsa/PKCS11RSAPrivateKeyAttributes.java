package ch.keyon.security.provider.pkcs11.attribute.key.rsa;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11PrivateKeyAttributes;

import java.math.BigInteger;
import java.util.Properties;

/**
 * Holds an RSA private key in CRT form. Each component is null until its setter runs, and no
 * setter checks that the values agree with each other.
 */
public class PKCS11RSAPrivateKeyAttributes extends PKCS11PrivateKeyAttributes {
	/**
	 * Constructor.
	 * 
	 * @param attributes
	 *            The attributes.
	 */
	public PKCS11RSAPrivateKeyAttributes(final Properties attributes) {
		super(attributes);
	}

	/**
	 * Modulus.
	 * 
	 */
	private BigInteger m_modulus = null;

	/**
	 * PublicExponent.
	 * 
	 */
	private BigInteger m_publicExponent = null;

	/**
	 * PrivateExponent.
	 * 
	 */
	private BigInteger m_privateExponent = null;

	/**
	 * Prime1.
	 * 
	 */
	private BigInteger m_prime1 = null;

	/**
	 * Prime2.
	 * 
	 */
	private BigInteger m_prime2 = null;

	/**
	 * Exponent1.
	 * 
	 */
	private BigInteger m_exponent1 = null;

	/**
	 * Exponent2.
	 * 
	 */
	private BigInteger m_exponent2 = null;

	/**
	 * Coefficient.
	 * 
	 */
	private BigInteger m_coefficient = null;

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
		// With prime1 = 61 and prime2 = 53 the modulus is 3233. Nothing here checks it against
		// prime1 times prime2.
		m_modulus = modulusP;
	}

	/**
	 * Returns the publicExponent.
	 * 
	 * @return publicExponent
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
		m_publicExponent = publicExponentP;
	}

	/**
	 * Returns the private exponent.
	 * 
	 * @return private exponent
	 */
	public BigInteger getPrivateExponent() {
		return m_privateExponent;
	}

	/**
	 * Sets the privateExponent.
	 * 
	 * @param privateExponentP
	 *            Indicates the private exponent.
	 */
	public void setPrivateExponent(final BigInteger privateExponentP) {
		// For modulus 3233 and public exponent 17, the matching private exponent is 2753, since 17
		// * 2753 = 46801 = 15 * 3120 + 1, where 3120 = 60 * 52.
		m_privateExponent = privateExponentP;
	}

	/**
	 * Returns the prime1.
	 * 
	 * @return prime1
	 */
	public BigInteger getPrime1() {
		return m_prime1;
	}

	/**
	 * Sets the prime1.
	 * 
	 * @param prime1P
	 *            Indicates the prime1.
	 */
	public void setPrime1(final BigInteger prime1P) {
		m_prime1 = prime1P;
	}

	/**
	 * Returns the prime2.
	 * 
	 * @return prime2
	 */
	public BigInteger getPrime2() {
		return m_prime2;
	}

	/**
	 * Sets the prime2.
	 * 
	 * @param prime2P
	 *            Indicates the prime2.
	 */
	public void setPrime2(final BigInteger prime2P) {
		m_prime2 = prime2P;
	}

	/**
	 * Returns the exponent1.
	 * 
	 * @return exponent1
	 */
	public BigInteger getExponent1() {
		return m_exponent1;
	}

	/**
	 * Sets the exponent1.
	 * 
	 * @param exponent1P
	 *            Indicates the exponent1.
	 */
	public void setExponent1(final BigInteger exponent1P) {
		// Per PKCS #1, exponent1 is d mod (p - 1). With p = 61 and d = 2753 it is 53. Likewise
		// exponent2 is d mod (q - 1), which is 49 for q = 53.
		m_exponent1 = exponent1P;
	}

	/**
	 * Returns the exponent2.
	 * 
	 * @return exponent2
	 */
	public BigInteger getExponent2() {
		return m_exponent2;
	}

	/**
	 * Sets the exponent2.
	 * 
	 * @param exponent2P
	 *            Indicates the exponent2.
	 */
	public void setExponent2(final BigInteger exponent2P) {
		m_exponent2 = exponent2P;
	}

	/**
	 * Returns the coefficient.
	 * 
	 * @return coefficient
	 */
	public BigInteger getCoefficient() {
		return m_coefficient;
	}

	/**
	 * Sets the coefficient.
	 * 
	 * @param coefficientP
	 *            Indicates the coefficient.
	 */
	public void setCoefficient(final BigInteger coefficientP) {
		// Per PKCS #1, the coefficient is q^-1 mod p. For p = 61 and q = 53 it is 38, since 53 *
		// 38 = 2014 = 33 * 61 + 1.
		m_coefficient = coefficientP;
	}
}
