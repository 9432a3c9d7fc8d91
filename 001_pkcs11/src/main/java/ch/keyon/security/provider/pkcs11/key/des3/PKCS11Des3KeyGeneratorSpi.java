package ch.keyon.security.provider.pkcs11.key.des3;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11SecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11Des3SecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11KeyGeneratorSpi;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * This is the key generator spi (Service Provider Implementation) class of a DES3 key.
 * 
 *
 */
public class PKCS11Des3KeyGeneratorSpi extends PKCS11KeyGeneratorSpi {

	/**
	 * Set only by engineInit; generating a key before a successful engineInit passes null to
	 * createSecretKey.
	 */
	private PKCS11SecretKeyAttributes m_secretKeyAttributes = null;


	/**
	 * Generate new DES3 key according to the current parameters.
	 * @see javax.crypto.KeyGeneratorSpi#engineGenerateKey
	 */
	@Override
	protected SecretKey engineGenerateKey() {
		// Create a key template.
		DES3SecretKey des3SecretKeyTemplate = new DES3SecretKey();
		// The template carries all caller-chosen attributes; the token reads it only at
		// generateKey time, so it must be complete before the session is acquired.
		createSecretKey(des3SecretKeyTemplate, m_secretKeyAttributes);

		// Set the mechanism.
		Mechanism keyGenerationMechanism = (Mechanism)Mechanism.DES3_KEY_GEN.clone();

		// The pool comes from the superclass, so it is available only after super.engineInit has
		// run.
		SessionPool sessionPool = getSessionPool();
		// Starts as null so the finally block can release it even when acquireSession itself
		// throws.
		PooledSession pooledSession = null;
		try {
			// The argument true asks the pool for a particular kind of session; key objects are
			// created on the token through this session.
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();

			// Generate the DES3 key.
			iaik.pkcs.pkcs11.objects.Object generatedKey = session.generateKey(keyGenerationMechanism, des3SecretKeyTemplate);

			// The cast relies on the token returning an object of the type given by the DES3
			// template; any other object fails with ClassCastException.
			DES3SecretKey des3SecretKey = (DES3SecretKey)generatedKey;
			PKCS11Des3SecretKey pkcs11Des3SecretKey = new PKCS11Des3SecretKey(des3SecretKey, sessionPool.getPoolConfiguration());

			return pkcs11Des3SecretKey;
		} catch(TokenException e) {
			// Token failures become unchecked because engineGenerateKey declares no checked
			// exception; the cause is not chained, only its message is kept.
			throw new IllegalStateException("Could not generate key: " + e.getMessage());
		} finally {
			// Runs on success and on failure so the session always goes back to the pool;
			// pooledSession may still be null here.
			sessionPool.releaseSession(pooledSession);
		}
	}


	/**
	 * Set the algorithm parameter spec. For key generation of a DES3 key, only
	 * the DES3 key spec must be specified.
	 * The <code>random</code> parameter is ignored. Key generation will be performed
	 * using the on-chip security device random number generator. 
	 * 
	 * @param params The algorithm parameter specification. Must be an <code>PKCS11Des3AlgorithmParameterSpec</code>.
	 * @param random Is ignored. The random number generation will be done by the on-chip security device.
	 *
	 * @see javax.crypto.KeyGeneratorSpi#engineInit(java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	@Override
	public void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {

		// Any other spec type, and null, is rejected before the superclass sees it.
		if (params instanceof PKCS11Des3AlgorithmParameterSpec == true) {
			super.engineInit(params, random);

			// Set the DES3 secret key parameters.
			PKCS11Des3AlgorithmParameterSpec des3Params = (PKCS11Des3AlgorithmParameterSpec)params;			
			// A null attributes object is accepted here and only fails later, during key
			// generation.
			m_secretKeyAttributes = des3Params.getSecretKeyAttributes();
		} else {
			throw new InvalidAlgorithmParameterException("PKCS11Des3AlgorithmParameterSpec: invalid algorithm parameter spec.");
		}
	}
}
