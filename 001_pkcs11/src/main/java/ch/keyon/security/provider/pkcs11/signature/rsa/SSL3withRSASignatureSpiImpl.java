package ch.keyon.security.provider.pkcs11.signature.rsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This class implements a signature spi that is able to create RSA PKCS signatures with a data size restriction for
 * SSL3 client authentication signatures.
 */
public class SSL3withRSASignatureSpiImpl extends SignatureSpi
{
  /**
   * the corresponding PKCS11 mechanism
   */
  private static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);

  /**
   * mode: sign
   */
  protected static final int SIGN = 0;

  /**
   * mode: verify
   */
  protected static final int VERIFY = 1;

  /**
   * key capable of doing RSA signature
   */
  private PKCS11PrivateKey m_privateKey = null;

  /**
   * the operational mode
   */
  private int m_opmode = SIGN;

  /**
   * the cipher used for verification
   */
  private Cipher m_cipher = null;

  /**
   * the data
   */
  private byte[] m_data = new byte[0];

  /**
   * Initialize this signature object with the specified private key (not foreign).
   * 
   * @param privateKey
   *          the private key
   * @throws InvalidKeyException
   *           when the key is not a PKCS#11 private key
   */
  public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException
  {
    // Only token-resident keys can sign. Buffered data from earlier use is kept, because only sign
    // and verify clear it.
    if (privateKey instanceof PKCS11PrivateKey)
    {
      m_privateKey = (PKCS11PrivateKey) privateKey;
    }
    else
    {
      throw new InvalidKeyException("not a PKCS#11 key");
    }

    m_opmode = SIGN;
  }

  /**
   * Initialize this signature object with the specified private key (not foreign).
   * 
   * @param privateKey
   *          the private key
   * @param sr
   *          not used
   * @throws InvalidKeyException
   *           when the key is not a PKCS#11 private key
   */
  protected void engineInitSign(PrivateKey privateKey, SecureRandom sr) throws InvalidKeyException
  {
    if (privateKey instanceof PKCS11PrivateKey)
    {
      m_privateKey = (PKCS11PrivateKey) privateKey;
    }
    else
    {
      throw new InvalidKeyException("not a PKCS#11 key");
    }

    engineInitSign(privateKey);
  }

  /**
   * Initialize this signature object to verify with the specified public key.
   * 
   * @param publicKey
   *          the public key
   * @throws InvalidKeyException
   *           when the key is not a RSA public key
   */
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException
  {
    try
    {
      // Set before the key check, so a rejected key still blocks signing until the object is
      // initialized for signing again.
      m_opmode = VERIFY;

      if (publicKey instanceof RSAPublicKey)
      {
        // Verification runs in software with the public key and takes no pooled session.
        m_cipher = javax.crypto.Cipher.getInstance("RSA/ECB/SoftRSA", "PKCS11");

        m_cipher.init(javax.crypto.Cipher.DECRYPT_MODE, publicKey);
      }
      else
      {
        throw new InvalidKeyException("not a valid public key");
      }
    }
    catch (InvalidKeyException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new UnsupportedOperationException("RSASSL3SignatureSpiImpl.engineInitSign(" + ex.getMessage() + ")");
    }
  }

  /**
   * Updates the signature operation with the given message byte.
   */
  protected void engineUpdate(byte b) throws SignatureException
  {
    byte bytes[] =
    { b };
    engineUpdate(bytes, 0, 1);
  }

  /**
   * Updates the signature operation with the given message bytes.
   */
  public void engineUpdate(byte[] b, int off, int len) throws SignatureException
  {
    // check length for SSL3 client authentication, at most 360 bytes of data
    if (m_data.length + len <= 360)
    {
      // The limit applies to the running total. With 300 bytes buffered, a 61-byte update (361) is
      // rejected, while 60 bytes would fit exactly.
      int l = m_data.length;
      byte[] newData = new byte[l + len];
      System.arraycopy(m_data, 0, newData, 0, l);
      System.arraycopy(b, off, newData, l, len);
      m_data = newData;
    }
    else
    {
      // The rejected chunk is dropped and earlier data stays, so what was buffered can still be
      // signed.
      throw new SignatureException("Wrong hash size for SSL3 RSA client authentication signature");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineSign()
   */
  public byte[] engineSign() throws SignatureException
  {
    if (m_privateKey == null || m_opmode != SIGN)
    {
      throw new IllegalStateException("RSASSL3SignatureSpiImpl.engineSign(sign not initialized)");
    }

    SessionPool sessionPool = getSessionPool();
    PooledSession pooledSession = null;

    try
    {
      // The finally block always returns the session to the pool, also when signInit or sign
      // fails.
      pooledSession = sessionPool.acquireSession(true);
      Session session = pooledSession.getSession();

      // The buffered bytes are padded and signed by the token as they are, with no hashing and no
      // DigestInfo prefix.
      session.signInit(RSA_PKCS, m_privateKey.getPKCS11Key());
      return session.sign(m_data);
    }
    catch (TokenException ex)
    {
      // Token failures are unchecked, not SignatureException.
      throw new UnsupportedOperationException("RSASSL3SignatureSpiImpl.engineSign(" + ex.getMessage() + ")");
    }
    finally
    {
      // a signature resets the object to its state after init
      m_data = new byte[0];
      if (pooledSession != null)
      {
        sessionPool.releaseSession(pooledSession);
      }
    }
  }

  /**
   * Verifies the passed-in signature.
   * 
   * @param sigBytes
   *          the signature bytes to be verified
   * @return true if the signature was verified, false if not
   */
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException
  {
    if (m_opmode != VERIFY)
    {
      throw new IllegalStateException("RSASSL3SignatureSpiImpl.engineVerify(verify not initialized)");
    }

    if (m_cipher != null)
    {
      try
      {
        byte[] decData = m_cipher.doFinal(sigBytes);

        // Compared against the raw buffered bytes, not a digest. A length mismatch gives false.
        if (!Arrays.equals(m_data, decData))
        {
          return (false);
        }

        return (true);
      }
      catch (Exception ex)
      {
        // Every decrypt failure, not only padding errors, becomes SignatureException.
        throw new SignatureException(ex.getMessage());
      }
      finally
      {
        // Cleared on every outcome of this branch, so each verify needs its data fed again.
        m_data = new byte[0];
      }
    }
    else
    {
      // The buffer is not cleared on this path.
      throw new SignatureException("not a PKCS#11 key");
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineGetParameter(java.lang.String)
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException
  {
    // Unlike the hashing classes, this throws instead of returning null.
    throw new UnsupportedOperationException("SignatureSpiImpl.engineGetParameter");
  } // engineGetParameter

  /*
   * (non-Javadoc)
   * 
   * @see java.security.SignatureSpi#engineSetParameter(java.lang.String, java.lang.Object)
   */
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException
  {
    throw new UnsupportedOperationException("SignatureSpiImpl.engineSetParameter");
  } // engineSetParameter

  /**
   * Looks up the session pool belonging to the private key.
   * 
   * @return the session pool
   */
  private SessionPool getSessionPool() throws IllegalStateException
  {
    // Same per-key pool lookup as in the hashing classes. It throws IllegalStateException before
    // any session is taken.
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
} // SSL3withRSASignatureSpiImpl
