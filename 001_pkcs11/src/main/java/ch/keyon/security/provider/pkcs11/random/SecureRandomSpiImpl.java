package ch.keyon.security.provider.pkcs11.random;

import ch.keyon.security.provider.pkcs11.PKCS11;
import ch.keyon.security.provider.pkcs11.PKCS11Util;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.SecureRandomSpi;
import java.util.Properties;

/**
 * This class implements the service provider interface for a pkcs11 secure random generator.
 *
 */

public class SecureRandomSpiImpl extends SecureRandomSpi {
  private static final long serialVersionUID = 1L;

  /**
   * The session pool.
   */
  private SessionPool m_sessionPool = null;

  /**
   * Construct a new secure random algorithm for pkcs11.
   */
  public SecureRandomSpiImpl() {
    // Properties must be set through PKCS11.setProperties before this provider is instantiated,
    // otherwise construction fails.
    Properties properties = PKCS11.getProperties();
    if (properties == null) {
      throw new IllegalStateException(
          "PKCS11 properties not set. Please set the PKCS11 properties using PKCS11.setProperties(properties)");
    }
    try {
      // Any failure getting the pool is turned into IllegalStateException, keeping only the
      // message and dropping the cause.
      m_sessionPool = PKCS11Util.getSessionPool(properties, false);
    } catch (Exception e) {
      throw new IllegalStateException("Could not get session pool:" + e.getMessage());
    }
  }

  /**
   * Generate the specified number of bytes of random data.
   *
   * @param  numBytes                Number of bytes of random data to generate
   * @return                         The generated random data
   * @exception IllegalStateException If an error occurred when generating the required number of bytes
   */
  @Override
  protected byte[] engineGenerateSeed(int numBytes) {
    PooledSession pooledSession = null;
    try {
      // A session is taken per call and returned in finally, so one instance can be shared across
      // threads without holding a session between calls.
      pooledSession = m_sessionPool.acquireSession(true);
      Session session = pooledSession.getSession();

      // Call PKCS#11 method
      return session.generateRandom(numBytes);
    } catch (TokenException e) {
      throw new IllegalStateException("Could not generate seed:" + e.getMessage());
    } finally {
      // releaseSession is also reached when acquireSession failed, so it receives null in that
      // case.
      m_sessionPool.releaseSession(pooledSession);
    }
  }

  /**
   * Generate the specified number of bytes of random data and stores it into the specified byte array. The array must
   * be preallocated to the desired size.
   *
   * @param  bytes                   Array to store the random bytes into.
   * @exception IllegalStateException If an error occurred when generating the required number of bytes
   */

  @Override
  protected void engineNextBytes(byte[] bytes) {
    PooledSession pooledSession = null;
    try {
      pooledSession = m_sessionPool.acquireSession(true);
      Session session = pooledSession.getSession();

      // Call PKCS#11 method
      byte[] random = session.generateRandom(bytes.length);
      // Copies into the caller's array because the SPI contract fills the given buffer in place;
      // an empty array asks the token for zero bytes.
      System.arraycopy(random, 0, bytes, 0, bytes.length);
    } catch (TokenException e) {
      throw new IllegalStateException("Could not get random bytes:" + e.getMessage());
    } finally {
      m_sessionPool.releaseSession(pooledSession);
    }
  }

  /**
   * Set random state.
   *
   * @param  seed                    The seed to mix into the token's random generator.
   * @exception IllegalStateException if error occurred in setting the random seed
   */
  @Override
  protected void engineSetSeed(byte[] seed) {
    PooledSession pooledSession = null;
    try {
      pooledSession = m_sessionPool.acquireSession(true);
      Session session = pooledSession.getSession();

      // Call PKCS#11 method
      session.seedRandom(seed);
    } catch (TokenException e) {
      throw new IllegalStateException("Could set seed:" + e.getMessage());
    } finally {
      m_sessionPool.releaseSession(pooledSession);
    }
  }
}
