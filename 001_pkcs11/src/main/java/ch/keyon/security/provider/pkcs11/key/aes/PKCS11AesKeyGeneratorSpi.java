/*
 * Generates AES secret keys inside a PKCS#11 token and returns them as PKCS11AesSecretKey objects.
 * engineInit must run first: it accepts only a PKCS11AesAlgorithmParameterSpec and keeps its
 * attribute set. engineGenerateKey turns that set into a key template, then calls the token's AES
 * key generation on a session borrowed from the inherited pool.
 */
package ch.keyon.security.provider.pkcs11.key.aes;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11AesSecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11AesSecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11KeyGeneratorSpi;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Generates AES keys on a PKCS#11 Token.
 */
public class PKCS11AesKeyGeneratorSpi extends PKCS11KeyGeneratorSpi {

  /**
   * The attributes of the AES secret key.
   */
  private PKCS11AesSecretKeyAttributes m_aesSecretKeyAttributes = null;

  @Override
  protected SecretKey engineGenerateKey() {
    AESSecretKey aesSecretKeyTemplate = new AESSecretKey();
    createAesSecretKey(aesSecretKeyTemplate, m_aesSecretKeyAttributes);

    // Cloned so this call works on its own mechanism object, not the shared AES_KEY_GEN constant.
    Mechanism keyGenerationMechanism = (Mechanism)Mechanism.AES_KEY_GEN.clone();

    SessionPool sessionPool = getSessionPool();
    PooledSession pooledSession = null;
    try {
      pooledSession = sessionPool.acquireSession(true);
      Session session = pooledSession.getSession();

      iaik.pkcs.pkcs11.objects.Object generatedKey = session.generateKey(keyGenerationMechanism,
        aesSecretKeyTemplate);

      AESSecretKey aesSecretKey = (AESSecretKey) generatedKey;

      // The key gets the pool configuration rather than this session, which is released in the
      // finally block below.
      PKCS11AesSecretKey pkcs11AesSecretKey = new PKCS11AesSecretKey(aesSecretKey, sessionPool.getPoolConfiguration());
      return pkcs11AesSecretKey;
    } catch (TokenException e) {
      // engineGenerateKey declares no checked exceptions, so token failures are rethrown
      // unchecked, keeping only the message text.
      throw new IllegalStateException("Could not generate key: " + e.getMessage());
    } finally {
      sessionPool.releaseSession(pooledSession);
    }
  }

  /**
   * Fills the given aesSecretKeyTemplate with the given attributes.
   *
   * @param aesSecretKeyTemplate  the AES secret key object to fill.
   * @param aesSecretKeyAttributes the AES secret key attributes.
   */
  private void createAesSecretKey(AESSecretKey aesSecretKeyTemplate,
                                  PKCS11AesSecretKeyAttributes aesSecretKeyAttributes) {
    createSecretKey(aesSecretKeyTemplate, aesSecretKeyAttributes);

    // With no length given, the value length attribute stays out of the template; the length
    // counts bytes, so 16, 24 or 32 gives a 128, 192 or 256 bit key.
    Long keyValueLen = aesSecretKeyAttributes.getKeyValueLen();
    if (keyValueLen != null) {
      aesSecretKeyTemplate.getValueLen().setLongValue(keyValueLen);
    }
  }

  @Override
  public void engineInit(AlgorithmParameterSpec params, SecureRandom random)
          throws InvalidAlgorithmParameterException {
    // Checked before super.engineInit runs, so a wrong spec type is rejected before the superclass
    // sees it.
    if (!(params instanceof PKCS11AesAlgorithmParameterSpec)) {
      throw new InvalidAlgorithmParameterException("PKCS11AesAlgorithmParameterSpec: invalid algorithm parameter spec.");
    }

    super.engineInit(params, random);

    PKCS11AesAlgorithmParameterSpec aesParams = (PKCS11AesAlgorithmParameterSpec) params;
    m_aesSecretKeyAttributes = aesParams.getAesSecretKeyAttributes();
  }
}
