package ch.keyon.security.provider.pkcs11.signature.rsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Provides a generic RSA signature class that delegates all functionality to a
 * given PKCS#11 implementation.
 */
public class RSASignatureSpiImpl extends SignatureSpi
{

  /**
   * Hash selectors for the constructor. getMessageDigest and getEnvelope must both handle each
   * value. Any other value fails with UnsupportedOperationException at init.
   */
  public static final int SHA1 = 0;
  public static final int MD5 = 1;
  public static final int MD2 = 2;
  public static final int SHA224 = 3;
  public static final int SHA256 = 4;
  public static final int SHA384 = 5;
  public static final int SHA512 = 6;
  public static final int SHA256WP512 = 7;

  /**
   * the hash algorithm
   */
  private int m_hash = SHA1;

  /**
   * the mechanism to use
   */
  private Mechanism m_mechanism = null;

  /**
   * the digest over the data fed in
   */
  private MessageDigest m_messageDigest = null;

  /**
   * the cipher used for verification
   */
  private javax.crypto.Cipher m_cipher = null;

  /**
   * mode: sign
   */
  private static final int SIGN = 0;

  /**
   * mode: verify
   */
  private static final int VERIFY = 1;

  /**
   * the private key
   */
  private PKCS11PrivateKey m_privateKey = null;

  /**
   * the operational mode
   */
  private int m_opmode = SIGN;

  /**
   * Creates a new <code>RSASignatureSpiImpl</code> instance.
   * 
   * @param mechanism
   *          the mechanism to use for signing
   * @param hash
   *          the hash algorithm
   */
  public RSASignatureSpiImpl(final Mechanism mechanism, final int hash)
  {
    // Cloned so that setParameters changes only this instance, not the Mechanism object the caller
    // passed in.
    m_mechanism = (Mechanism) mechanism.clone();
    m_hash = hash;

  } // RSASignatureSpiImpl

  /**
   * 
   * @param parameters
   *          the mechanism parameters
   */
  protected void setParameters(final Parameters parameters)
  {
    // Applies to every later engineSign of this instance, because the same mechanism object is
    // passed to signInit each time.
    m_mechanism.setParameters(parameters);

  } // setParameters

  /**
   * Initialize this signature object with the specified private key (not foreign).
   * 
   * @param privateKey
   *          the private key
   * 
   * @throws InvalidKeyException
   *           when the privateKey is not a PKCS#11 private key
   */
  protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException
  {
    // Only token-resident keys can sign, because the key handle is used on a pooled session.
    if (privateKey instanceof PKCS11PrivateKey)
    {
      m_privateKey = (PKCS11PrivateKey) privateKey;
    }
    else
    {
      throw new InvalidKeyException("not a PKCS#11 key");
    }

    m_opmode = SIGN;

    try
    {
      // A fresh digest per init discards anything fed in before, so each init starts a new
      // message. The key and mode are already set if this fails.
      m_messageDigest = getMessageDigest();
    }
    catch (Exception ex)
    {
      throw new UnsupportedOperationException("SignatureSpiImpl.engineInitSign(" + ex.getMessage() + ")");
    }
  } // engineInitSign

  /**
   * Initialize this signature object with the specified private key (not foreign).
   * 
   * @param privateKey
   *          the private key
   * @param random
   *          not used
   * 
   * @throws InvalidKeyException
   *           when the privateKey is not a PKCS#11 private key
   */
  protected void engineInitSign(final PrivateKey privateKey, final SecureRandom random) throws InvalidKeyException
  {
    if (privateKey instanceof PKCS11PrivateKey)
    {
      m_privateKey = (PKCS11PrivateKey) privateKey;
    }
    else
    {
      throw new InvalidKeyException("not a PKCS#11 key");
    }

    // The key is checked again here. The random source is ignored because PKCS#1 v1.5 signing
    // needs no randomness.
    engineInitSign(privateKey);
  } // engineInitSign

  /**
   * Initialize this signature object to verify with the specified public key.
   * 
   * @param publicKey
   *          the public key
   * 
   * @throws InvalidKeyException
   *           when the key is not a RSA public key
   */
  protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException
  {
    try
    {
      // Set before the key check, so a rejected key still leaves the object unable to sign until
      // it is initialized for signing again.
      m_opmode = VERIFY;

      if (publicKey instanceof RSAPublicKey)
      {
        // Verification runs in software with the public key and takes no pooled session. A missing
        // cipher or provider becomes UnsupportedOperationException, not InvalidKeyException.
        m_cipher = javax.crypto.Cipher.getInstance("RSA/ECB/SoftRSA", "PKCS11");

        m_cipher.init(javax.crypto.Cipher.DECRYPT_MODE, publicKey);
      }
      else
      {
        throw new InvalidKeyException("not a valid public key");
      }

      m_messageDigest = getMessageDigest();
    }
    catch (InvalidKeyException ex)
    {
      // Rethrown as is, so key errors stay InvalidKeyException instead of being wrapped by the
      // catch below.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnsupportedOperationException("SignatureSpiImpl.engineInitVerify(" + ex.getMessage() + ")");
    }
  } // engineInitVerify

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte)
   */
  @Override
  protected void engineUpdate(final byte b) throws SignatureException
  {
    byte bytes[] =
    { b };
    engineUpdate(bytes, 0, 1);
  } // engineUpdate

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineUpdate(byte[], int, int)
   */
  @Override
  protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException
  {
    // Throws NullPointerException before any init, because only the init methods create the
    // digest.
    m_messageDigest.update(b, off, len);
  } // engineUpdate

  /**
   * Generates the signature based on the bytes fed in previously.
   * 
   * @return the signature bytes
   * 
   * @throws SignatureException
   *           when generating signature failed
   */
  protected byte[] engineSign() throws SignatureException
  {
    // Both conditions are needed: the mode alone would allow signing after a verify init, with no
    // key.
    if (m_privateKey == null || m_opmode != SIGN)
    {
      throw new IllegalStateException("SignatureSpiImpl.engineSign(sign not initialized)");
    }

    // CKM_RSA_PKCS only pads and signs what it gets, so the DigestInfo prefix plus digest is built
    // here. For SHA-256 that is 19 prefix bytes + 32 digest bytes = 51 bytes.
    byte[] envelope = getEnvelope();

    // digest() also resets the digest, so the next signature starts from empty input.
    byte[] data = m_messageDigest.digest();

    byte[] envelopedData = new byte[envelope.length + data.length];

    System.arraycopy(envelope, 0, envelopedData, 0, envelope.length);
    System.arraycopy(data, 0, envelopedData, envelope.length, data.length);

    SessionPool sessionPool = getSessionPool();
    PooledSession pooledSession = null;

    try
    {
      // The finally block always returns the session to the pool, also when signInit, reLogin or
      // sign fails.
      pooledSession = sessionPool.acquireSession(true);
      iaik.pkcs.pkcs11.Session session = pooledSession.getSession();

      session.signInit(m_mechanism, m_privateKey.getPKCS11Key());
      // Keys flagged always-authenticate need a login for each operation. reLogin must come after
      // signInit and before sign.
      if (m_privateKey.isAlwaysAuthenticate())
      {
        char[] userPin = m_privateKey.getUserPin();
        session.reLogin(userPin);
      }
      return session.sign(envelopedData);
    }
    catch (TokenException ex)
    {
      // Token failures are unchecked, not SignatureException, so callers catching only
      // SignatureException will not see them.
      throw new UnsupportedOperationException("SignatureSpiImpl.engineSign(" + ex.getMessage() + ")");
    }
    finally
    {
      if (pooledSession != null)
      {
        sessionPool.releaseSession(pooledSession);
      }
    }

  } // engineSign

  /**
   * Verifies the passed-in signature.
   * 
   * @param sigBytes
   *          the signature bytes to be verified
   * 
   * @return true if the signature was verified, false if not
   */
  protected boolean engineVerify(final byte[] sigBytes) throws SignatureException
  {
    if (m_opmode != VERIFY)
    {
      throw new IllegalStateException("SignatureSpiImpl.engineVerify(verify not initialized)");
    }

    if (m_cipher != null)
    {
      try
      {
        // The decrypted block must equal the prefix plus digest byte for byte. Any extra or
        // missing byte gives false, not an exception.
        byte[] decData = m_cipher.doFinal(sigBytes);

        byte[] envelope = getEnvelope();
        // Resets the digest, so the same object can verify another message without a new init.
        byte[] data = m_messageDigest.digest();
        byte[] hashData = new byte[envelope.length + data.length];

        System.arraycopy(envelope, 0, hashData, 0, envelope.length);
        System.arraycopy(data, 0, hashData, envelope.length, data.length);

        if (!Arrays.equals(hashData, decData))
        {
          return (false);
        }

        return (true);
      }
      catch (BadPaddingException ex)
      {
        throw new SignatureException(ex.getMessage());
      }
      catch (IllegalBlockSizeException ex)
      {
        throw new SignatureException(ex.getMessage());
      }
    }
    else
    {
      // Reached when verify mode was set but no cipher was ever created, for example when the
      // public key was rejected.
      throw new SignatureException("not a PKCS#11 key");
    }
  } // engineVerify

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
   */
  @Override
  protected Object engineGetParameter(final String param) throws InvalidParameterException
  {
    // Every parameter name gives null, and engineSetParameter ignores every value. Mechanism
    // parameters go through setParameters only.
    return (null);
  } // engineGetParameter

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineSetParameter(java.lang.String, java.lang.Object)
   */
  @Override
  protected void engineSetParameter(final String param, final Object value) throws InvalidParameterException
  {
  } // engineSetParameter

  /**
   * Returns the DER encoded DigestInfo prefix for the configured hash algorithm.
   * 
   * @return the DigestInfo prefix
   */
  private byte[] getEnvelope()
  {
    // Each prefix must pair with the digest of the same constant. Example: the SHA-1 prefix is 15
    // bytes and the digest is 20 bytes, 35 in total.
    byte[] envelope;

    switch (m_hash)
    {
      case SHA1:
        envelope = new byte[] { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04,
            0x14 };
        break;

      case MD5:
        envelope = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
            0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };
        break;
      case MD2:
        envelope = new byte[] { 0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7,
            0x0D, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };
        break;
      case SHA224:
        envelope = new byte[] { 0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x04, 0x05, 0x00, 0x04, 0x1C };
        break;
      case SHA256:
        envelope = new byte[] { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
        break;
      case SHA384:
        envelope = new byte[] { 0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };
        break;
      case SHA512:
        envelope = new byte[] { 0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
            0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };
        break;
      case SHA256WP512:
        envelope = new byte[] { 0x30, 0x74, 0x30, 0x10, 0x06, 0x0C, 0x2B, 0x06, 0x01, 0x04, 0x01, (byte) 0xA7, 0x67,
            (byte) 0x82, 0x2C, 0x01, 0x03, 0x01, 0x05, 0x00, 0x04, 0x60 };
        break;
      default:
        throw new UnsupportedOperationException("SignatureSpiImpl.engineInitSign(hash not supported)");
    }

    return envelope;
  } // getEnvelope

  /**
   * Creates the message digest for the configured hash algorithm.
   * 
   * @return the message digest
   */
  private MessageDigest getMessageDigest()
  {
    try
    {
      switch (m_hash)
      {
        case SHA1:
          return MessageDigest.getInstance("SHA-1");
        case MD5:
          return MessageDigest.getInstance("MD5");
        case MD2:
          return MessageDigest.getInstance("MD2");
        case SHA224:
          return MessageDigest.getInstance("SHA-224");
        case SHA256:
          return MessageDigest.getInstance("SHA-256");
        case SHA384:
          return MessageDigest.getInstance("SHA-384");
        case SHA512:
          return MessageDigest.getInstance("SHA-512");
        case SHA256WP512:
          // Needs a provider that registers this name. Otherwise the NoSuchAlgorithmException
          // below turns it into UnsupportedOperationException.
          return MessageDigest.getInstance("SHA256WP512");
        default:
          throw new UnsupportedOperationException("SignatureSpiImpl(hash not supported)");
      }
    }
    catch (NoSuchAlgorithmException ex)
    {
      // The cause is dropped here, and the init methods wrap this again with their own message.
      throw new UnsupportedOperationException("SignatureSpiImpl(hash not supported)");
    }
  } // getMessageDigest

  /**
   * Looks up the session pool belonging to the private key.
   * 
   * @return the session pool
   * 
   * @throws IllegalStateException
   *           when no session pool is available for the key
   */
  private SessionPool getSessionPool() throws IllegalStateException
  {
    // The pool is chosen through the key's own configuration, so keys with different
    // configurations use different pools.
    SessionPoolConfiguration sessionPoolConfiguration = m_privateKey.getSessionPoolConfiguration();

    if (sessionPoolConfiguration == null)
    {
      throw new IllegalStateException("Could not get session pool configuration for key: " + m_privateKey);
    }

    SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(sessionPoolConfiguration);

    if (sessionPool == null)
    {
      throw new IllegalStateException("Could not get session pool for key: " + m_privateKey);
    }

    return sessionPool;
  } // getSessionPool
} // RSASignatureSpiImpl
