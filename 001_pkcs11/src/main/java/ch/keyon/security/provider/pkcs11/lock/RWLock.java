package ch.keyon.security.provider.pkcs11.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock: many readers at once. A lock is released by the thread that acquired it.
 */
public class RWLock {

  private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

  /**
   * Acquires a read (non-exclusive) lock, waiting while a writer holds the lock.
   */
  public void acquireReadLock() {
    m_lock.readLock().lock();
  }

  /**
   * Releases a lock that this thread holds.
   */
  public void releaseLock() {
    // Only the read lock is released, because this class hands out no write lock. Calling this
    // without a held read lock throws IllegalMonitorStateException.
    m_lock.readLock().unlock();
  }
}
