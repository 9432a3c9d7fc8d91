/*
 * Exposes an RSA private key object held on a PKCS#11 token through the JCA RSAPrivateKey
 * interface. It keeps the IAIK object for RSA reads and passes it, with the pool configuration, to
 * PKCS11PrivateKey.
 */
package ch.keyon.security.provider.pkcs11.key.rsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class PKCS11RSAPrivateKey extends PKCS11PrivateKey implements
								   RSAPrivateKey {
	
	private static final long serialVersionUID = 1L;
	
	private iaik.pkcs.pkcs11.objects.RSAPrivateKey m_rsaPrivateKey = null;

	public PKCS11RSAPrivateKey(
			iaik.pkcs.pkcs11.objects.RSAPrivateKey pkcs11PrivateKey,
			SessionPoolConfiguration sessionPoolConfiguration) {
		super(pkcs11PrivateKey, sessionPoolConfiguration);
		this.m_rsaPrivateKey = pkcs11PrivateKey;
	}

	@Override
	public BigInteger getModulus() {
		ByteArrayAttribute modulus = m_rsaPrivateKey.getModulus();
		byte[] modulusValue = modulus.getByteArrayValue();
		// Signum 1 reads the attribute bytes as unsigned, so a modulus starting with a byte of
		// 0x80 or higher stays positive.
		return new BigInteger(1, modulusValue);
	}

	@Override
	public BigInteger getPrivateExponent() {
		// The private exponent is never read from the token object; callers get an exception
		// instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public int getKeySize() {
		ByteArrayAttribute modulus = m_rsaPrivateKey.getModulus();
		byte[] modulusValue = modulus.getByteArrayValue();
		return modulusValue.length * 8;
	}
}
