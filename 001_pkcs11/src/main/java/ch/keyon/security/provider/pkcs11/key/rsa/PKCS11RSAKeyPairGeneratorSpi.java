/*
 * Generates an RSA key pair on a PKCS#11 token and wraps the results as JCA keys.
 * initialize(AlgorithmParameterSpec, SecureRandom) must be called first: it stores the public and
 * private attribute sets from a PKCS11RSAAlgorithmParameterSpec. generateKeyPair then copies the
 * values that are present into IAIK templates and runs RSA_PKCS_KEY_PAIR_GEN on a session borrowed
 * from the inherited pool. It returns PKCS11RSAPublicKey and PKCS11RSAPrivateKey objects bound to
 * the pool configuration.
 */
package ch.keyon.security.provider.pkcs11.key.rsa;

import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11KeyPairGeneratorSpi;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairGeneratorSpi extends PKCS11KeyPairGeneratorSpi {

	/**
	 * Set only by initialize and null until then, so generateKeyPair needs a prior successful
	 * initialize.
	 */
	private PKCS11RSAPublicKeyAttributes m_rsaPublicKeyAttributes = null;

	private PKCS11RSAPrivateKeyAttributes m_rsaPrivateKeyAttributes = null;

	/**
	 * Templates are filled before any session is taken, so problems with the attribute values
	 * surface without borrowing from the pool.
	 */
	@Override
	public KeyPair generateKeyPair() {

		RSAPublicKey rsaPublicKeyTemplate = new RSAPublicKey();
		createRsaPublicKey(rsaPublicKeyTemplate, m_rsaPublicKeyAttributes);
		RSAPrivateKey rsaPrivateKeyTemplate = new RSAPrivateKey();
		createRsaPrivateKey(rsaPrivateKeyTemplate, m_rsaPrivateKeyAttributes);
		// Works on a clone of the shared mechanism constant rather than on the constant itself.
		Mechanism keyPairGenerationMechanism = (Mechanism) Mechanism.RSA_PKCS_KEY_PAIR_GEN
				.clone();

		SessionPool sessionPool = getSessionPool();
		PooledSession pooledSession = null;

		try {
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();
			iaik.pkcs.pkcs11.objects.KeyPair generatedKeyPair = session
					.generateKeyPair(keyPairGenerationMechanism,
							rsaPublicKeyTemplate, rsaPrivateKeyTemplate);
			RSAPublicKey generatedRSAPublicKey = (RSAPublicKey) generatedKeyPair
					.getPublicKey();
			RSAPrivateKey generatedRSAPrivateKey = (RSAPrivateKey) generatedKeyPair
					.getPrivateKey();
			PKCS11RSAPublicKey rsaPublicKey = new PKCS11RSAPublicKey(
					generatedRSAPublicKey, sessionPool.getPoolConfiguration());
			PKCS11RSAPrivateKey rsaPrivateKey = new PKCS11RSAPrivateKey(
					generatedRSAPrivateKey, sessionPool.getPoolConfiguration());
			return new KeyPair(rsaPublicKey, rsaPrivateKey);
		} catch (TokenException e) {
			throw new IllegalStateException("Could not generate key: "
					+ e.getMessage());
		} finally {
			// Always runs and returns the session to the pool; if acquireSession threw,
			// pooledSession is still null here.
			sessionPool.releaseSession(pooledSession);
		}
	}

	/**
	 * Calls the inherited createPublicKey on the template, then sets each RSA value only when it
	 * is present, reading from the attributes stored by initialize.
	 */
	private void createRsaPublicKey(RSAPublicKey rsaPublicKeyTemplate,
			PKCS11RSAPublicKeyAttributes rsaPublicKeyAttributes) {
		createPublicKey(rsaPublicKeyTemplate, rsaPublicKeyAttributes);
		BigInteger modulus = m_rsaPublicKeyAttributes.getModulus();
		if (modulus != null) {
			// BigInteger.toByteArray gives big-endian two's complement, so a value whose top bit
			// is set gains a leading zero byte; an exponent of 65537 becomes the three bytes 01 00
			// 01.
			rsaPublicKeyTemplate.getModulus().setByteArrayValue(
					modulus.toByteArray());
		}
		long modulusBits = m_rsaPublicKeyAttributes.getModulusBits();
		// Zero means no size was requested, so the template attribute stays unset.
		if (modulusBits != 0) {
			rsaPublicKeyTemplate.getModulusBits().setLongValue(
					new Long(modulusBits));
		}
		BigInteger publicExponent = m_rsaPublicKeyAttributes
				.getPublicExponent();
		if (publicExponent != null) {
			rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(
					publicExponent.toByteArray());
		}
	}

	/**
	 * Follows the public-template pattern: the inherited createPrivateKey runs first, then each
	 * RSA component is copied only when non-null, and absent ones stay unset in the template.
	 */
	private void createRsaPrivateKey(RSAPrivateKey rsaPrivateKeyTemplate,
			PKCS11RSAPrivateKeyAttributes rsaPrivateKeyAttributes) {
		createPrivateKey(rsaPrivateKeyTemplate, rsaPrivateKeyAttributes);
		BigInteger modulus = m_rsaPrivateKeyAttributes.getModulus();
		if (modulus != null) {
			rsaPrivateKeyTemplate.getModulus().setByteArrayValue(
					modulus.toByteArray());
		}
		BigInteger publicExponent = m_rsaPrivateKeyAttributes
				.getPublicExponent();
		if (publicExponent != null) {
			rsaPrivateKeyTemplate.getPublicExponent().setByteArrayValue(
					publicExponent.toByteArray());
		}
		BigInteger privateExponent = m_rsaPrivateKeyAttributes
				.getPrivateExponent();
		if (privateExponent != null) {
			rsaPrivateKeyTemplate.getPrivateExponent().setByteArrayValue(
					privateExponent.toByteArray());
		}
		BigInteger prime1 = m_rsaPrivateKeyAttributes.getPrime1();
		if (prime1 != null) {
			rsaPrivateKeyTemplate.getPrime1().setByteArrayValue(
					prime1.toByteArray());
		}
		BigInteger prime2 = m_rsaPrivateKeyAttributes.getPrime2();
		if (prime2 != null) {
			rsaPrivateKeyTemplate.getPrime2().setByteArrayValue(
					prime2.toByteArray());
		}
		BigInteger exponent1 = m_rsaPrivateKeyAttributes.getExponent1();
		if (exponent1 != null) {
			rsaPrivateKeyTemplate.getExponent1().setByteArrayValue(
					exponent1.toByteArray());
		}
		BigInteger exponent2 = m_rsaPrivateKeyAttributes.getExponent2();
		if (exponent2 != null) {
			rsaPrivateKeyTemplate.getExponent2().setByteArrayValue(
					exponent2.toByteArray());
		}
		BigInteger coefficient = m_rsaPrivateKeyAttributes.getCoefficient();
		if (coefficient != null) {
			rsaPrivateKeyTemplate.getCoefficient().setByteArrayValue(
					coefficient.toByteArray());
		}
	}

	/**
	 * Size-only initialisation is not offered; callers must pass a PKCS11RSAAlgorithmParameterSpec
	 * instead.
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		throw new UnsupportedOperationException(
				"PKCS11RSAKeyPairGeneratorSpi: operation not implemented.");
	}

	/**
	 * Any other spec type is rejected. The parent initialize runs before the attribute checks, and
	 * the public set is checked before the private one, so a spec missing both reports the public
	 * attributes.
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidAlgorithmParameterException {

		if (params instanceof PKCS11RSAAlgorithmParameterSpec) {
			super.initialize(params, random);
			PKCS11RSAAlgorithmParameterSpec rsaParams = (PKCS11RSAAlgorithmParameterSpec) params;

			m_rsaPublicKeyAttributes = rsaParams.getRsaPublicKeyAttributes();
			if (m_rsaPublicKeyAttributes == null) {
				throw new InvalidAlgorithmParameterException(
						"PKCS11RSAKeyPairGeneratorSpi: RSA public key attributes not set.");
			}

			m_rsaPrivateKeyAttributes = rsaParams.getRsaPrivateKeyAttributes();
			if (m_rsaPrivateKeyAttributes == null) {
				throw new InvalidAlgorithmParameterException(
						"PKCS11RSAKeyPairGeneratorSpi: RSA private key attributes not set.");
			}
		} else {
			throw new InvalidAlgorithmParameterException(
					"PKCS11RSAKeyPairGeneratorSpi: invalid algorithm parameter spec.");
		}
	}

}
