/*
 * Exposes an RSA public key object on a PKCS#11 token through the JCA RSAPublicKey interface. It
 * reads the modulus and public exponent from the IAIK object on each call and delegates common
 * handling to PKCS11PublicKey.
 */
package ch.keyon.security.provider.pkcs11.key.rsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11PublicKey;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class PKCS11RSAPublicKey extends PKCS11PublicKey implements RSAPublicKey {
	
	private static final long serialVersionUID = 1L;
	
	private iaik.pkcs.pkcs11.objects.RSAPublicKey m_rsaPublicKey = null;

	public PKCS11RSAPublicKey(
			iaik.pkcs.pkcs11.objects.RSAPublicKey pkcs11PublicKey,
			SessionPoolConfiguration sessionPoolConfiguration) {
		super(pkcs11PublicKey, sessionPoolConfiguration);
		this.m_rsaPublicKey = pkcs11PublicKey;
	}

	@Override
	public BigInteger getModulus() {
		ByteArrayAttribute modulus = m_rsaPublicKey.getModulus();
		byte[] modulusValue = modulus.getByteArrayValue();
		return new BigInteger(1, modulusValue);
	}

	@Override
	public BigInteger getPublicExponent() {
		ByteArrayAttribute publicExponent = m_rsaPublicKey.getPublicExponent();
		byte[] publicExponentValue = publicExponent.getByteArrayValue();
		// Unsigned read, as with the modulus; exponent bytes 01 00 01 give 65537.
		return new BigInteger(1, publicExponentValue);
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public int getKeySize() {
		ByteArrayAttribute modulus = m_rsaPublicKey.getModulus();
		byte[] modulusValue = modulus.getByteArrayValue();
		// Counts the stored modulus bytes, so a 256-byte value reports 2048.
		return modulusValue.length * 8;
	}

	@Override
	public byte[] getEncoded() {
		try {
			// Builds a software RSA key from the token's modulus and exponent via the default
			// KeyFactory so that its standard X.509 encoding can be returned. Any failure,
			// including a missing RSA provider, yields null.
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(getModulus(), getPublicExponent());
		    KeyFactory kf = KeyFactory.getInstance("RSA");
			PublicKey rsaPublicKey = kf.generatePublic(rsaPublicKeySpec);
			return rsaPublicKey.getEncoded();
		}
		catch (Exception e) {
			return null;
		}
	}
}
