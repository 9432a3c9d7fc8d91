package ch.keyon.security.provider.pkcs11.key.ec;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec.PKCS11ECDSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec.PKCS11ECDSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11KeyPairGeneratorSpi;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This is the key pair generator spi (Service Provider Implementation) class of an ECDSA key pair.
 * 
 *
 */
public class PKCS11ECKeyPairGeneratorSpi extends PKCS11KeyPairGeneratorSpi {
	
	/**
	 * Both fields are filled only by initialize and are non-null after it succeeds;
	 * generateKeyPair before initialize fails on null.
	 */
	private PKCS11ECDSAPublicKeyAttributes m_ecdsaPublicKeyAttributes = null;
	private PKCS11ECDSAPrivateKeyAttributes m_ecdsaPrivateKeyAttributes = null;
	

	/**
	 * Generate new ECDSA key pair according to the current parameters.
	 * @see java.security.KeyPairGeneratorSpi#generateKeyPair()
	 */
	@Override
	public KeyPair generateKeyPair() {
		// Create an ECDSA public key template.
		ECDSAPublicKey ecdsaPublicKeyTemplate = new ECDSAPublicKey();
		// The public template must hold the curve parameters; the token takes the curve for the
		// new pair from them.
		createEcdsaPublicKey(ecdsaPublicKeyTemplate, m_ecdsaPublicKeyAttributes);
		
		// Create an ECDSA private key template.
		ECDSAPrivateKey ecdsaPrivateKeyTemplate = new ECDSAPrivateKey();
		createEcdsaPrivateKey(ecdsaPrivateKeyTemplate, m_ecdsaPrivateKeyAttributes);
		
		// Set the mechanism.
		Mechanism keyPairGenerationMechanism = new Mechanism(PKCS11Constants.CKM_EC_KEY_PAIR_GEN);

		// The pool comes from the superclass and exists only after super.initialize has run.
		SessionPool sessionPool = getSessionPool();
		PooledSession pooledSession = null;
		try {
			// Acquired inside try so the finally block releases it; if acquisition fails
			// pooledSession stays null.
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();

			// Generate the ECDSA key pair.
			iaik.pkcs.pkcs11.objects.KeyPair generatedKeyPair = session.generateKeyPair(keyPairGenerationMechanism,
																ecdsaPublicKeyTemplate, ecdsaPrivateKeyTemplate);

			// The casts rely on the token returning EC key objects for the EC templates given.
			ECDSAPublicKey generatedECDSAPublicKey = (ECDSAPublicKey)generatedKeyPair.getPublicKey();
			ECDSAPrivateKey generatedECDSAPrivateKey = (ECDSAPrivateKey)generatedKeyPair.getPrivateKey();
					
			// Both wrappers read attributes back from the token and may throw PKCS11Exception, for
			// example on unreadable curve parameters.
			PKCS11ECPublicKey ecdsaPublicKey = new PKCS11ECPublicKey(generatedECDSAPublicKey, sessionPool.getPoolConfiguration());
			PKCS11ECPrivateKey ecdsaPrivateKey = new PKCS11ECPrivateKey(generatedECDSAPrivateKey, sessionPool.getPoolConfiguration());
			
			return new KeyPair(ecdsaPublicKey, ecdsaPrivateKey);
		} catch(TokenException e) {
			// Checked exceptions are wrapped because generateKeyPair declares none; the cause is
			// kept.
			throw new IllegalStateException("Could not generate key: " + e.getMessage(), e);
		} catch(PKCS11Exception e) {
			throw new IllegalStateException("Could not generate key: " + e.getMessage(), e);
		} finally {
			// Always returns the session to the pool, including after an exception thrown while
			// wrapping the keys.
			sessionPool.releaseSession(pooledSession);
		}
	}
	
	
	/**
	 * The common attributes go in first, then the curve parameters on top; the parameters byte
	 * array is passed through unchecked.
	 */
	private void createEcdsaPublicKey(ECDSAPublicKey ecdsaPublicKeyTemplate, PKCS11ECDSAPublicKeyAttributes ecdsaPublicKeyAttributes) {
		// Set the common public key attributes.
		createPublicKey(ecdsaPublicKeyTemplate, ecdsaPublicKeyAttributes);
		
		// Set the ECDSA public key specific attributes.
		
		// Parameters.
		byte[] parameters = ecdsaPublicKeyAttributes.getParameters();
		// Null parameters are not rejected here; the token decides whether the template is usable.
		ecdsaPublicKeyTemplate.getEcdsaParams().setByteArrayValue(parameters);
	}
	
	
	/**
	 * Only the common private key attributes apply; the curve comes from the public template.
	 */
	private void createEcdsaPrivateKey(ECDSAPrivateKey ecdsaPrivateKeyTemplate, PKCS11ECDSAPrivateKeyAttributes ecdsaPrivateKeyAttributes) {
		// Set the common private key attributes.
		createPrivateKey(ecdsaPrivateKeyTemplate, ecdsaPrivateKeyAttributes);
		
		// Set the ECDSA private key specific attributes.
		// None so far. 
	}
	
	
	/**
	 * Not supported. Use the other initialize method taking a <code>AlgorithmParameterSpec</code>.
	 * 
	 * @param keysize Not evaluated.
	 * @param random Not evaluated.
	 * 
	 * @see java.security.KeyPairGeneratorSpi#initialize(int, java.security.SecureRandom)
	 */
	@Override
	public void initialize(int keysize, SecureRandom random) {
		// No key size is accepted, because the curve has to come from the public key attributes.
		throw new UnsupportedOperationException ("PKCS11ECDSAKeyPairGeneratorSpi: operation not implemented.");
	}


	/**
	 * Set the algorithm parameter spec. For key pair generation of an ECDSA key pair,
	 * the public and private key attributes must be specified. 
	 * The <code>random</code> parameter is ignored. Key generation will be performed
	 * using the on-chip security device random number generator.
	 * 
	 * @param params The algorithm parameter specification. Must be an <code>PKCS11ECAlgorithmParameterSpec</code>.
	 * @param random Is ignored. The random number generation will be done by the on-chip security device.
	 *
	 * @see java.security.KeyPairGeneratorSpi#initialize(java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
	 */
	@Override
	public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
		// Null and other spec types are rejected before the superclass is initialised.
		if (params instanceof PKCS11ECAlgorithmParameterSpec == true) {
			super.initialize(params, random);

			// Set the ECDSA public and private key parameters.
			PKCS11ECAlgorithmParameterSpec ecdsaParams = (PKCS11ECAlgorithmParameterSpec)params;			
			
			m_ecdsaPublicKeyAttributes = ecdsaParams.getEcdsaPublicKeyAttributes();
			if (m_ecdsaPublicKeyAttributes == null) {
				// The public attributes are checked first; on failure the private field keeps its
				// previous value.
				throw new InvalidAlgorithmParameterException("PKCS11ECDSAKeyPairGeneratorSpi: ECDSA public key attributes not set.");
			}
			
			m_ecdsaPrivateKeyAttributes = ecdsaParams.getEcdsaPrivateKeyAttributes();
			if (m_ecdsaPrivateKeyAttributes == null) {
				throw new InvalidAlgorithmParameterException("PKCS11ECDSAKeyPairGeneratorSpi: ECDSA private key attributes not set.");
			}
		} else {
			throw new InvalidAlgorithmParameterException("PKCS11ECDSAKeyPairGeneratorSpi: invalid algorithm parameter spec.");
		}
	}
}
