package ch.keyon.security.provider.pkcs11.module;

import ch.keyon.security.provider.pkcs11.lock.RWLock;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;

/**
 * Manages access to an HSM module.
 *
 */
public class SupervisedModule {
  /**
   * The PKCS#11 module being supervised.
   */
  private iaik.pkcs.pkcs11.Module m_module;

  /**
   * The file name of the PKCS#11 library.
   */
  private String m_fileName;

  /**
   * Controls access to the module.
   */
  private RWLock m_lock = new RWLock();

  /**
   * When true, indicates that the module is available for use.
   */
  private boolean m_isAvailable = true;

  /**
   * Creates a new SupervisedModule by loading it at the specified location. The file must exist, must be a valid
   * PKCS#11 DLL/library, and must be readable and executable by the current user.
   *
   * @param  path                               Path to the DLL/library to load
   * @param  multipleThreads                    When true, fail if the library cannot be used by multiple threads
   * @exception java.io.IOException
   * @exception iaik.pkcs.pkcs11.TokenException
   */
  public SupervisedModule(String path, boolean multipleThreads) throws IOException, TokenException {
    // The path is stored before loading so it is still available for error messages if
    // initialization fails.
    m_fileName = path;
    m_module = iaik.pkcs.pkcs11.Module.getInstance(path);

    try {
      // Try to initialize for multiple threads first
      m_module.initialize(new MultithreadedEnvironmentInitializeArgs());
    } catch (TokenException e) {
      String error = e.getMessage();
      // A TokenException without a message cannot be classified, so it is rethrown unchanged.
      if (error == null) {
        throw e;
      }
      // This check needs the error name at the start of the message, while the already-initialized
      // check below accepts it anywhere.
      if (error.indexOf("CKR_NEED_TO_CREATE_THREADS") == 0) {
        // Valid, for single threaded library. Initialize again. If multiple threads were requested, give error.
        if (multipleThreads) {
          // With multipleThreads requested, a single-threaded library is an error instead of a
          // silent fallback.
          throw e;
        }
        // Reinitialize without arguments.
        m_module.initialize(null);
      } else if (error.indexOf("CKR_CRYPTOKI_ALREADY_INITIALIZED") >= 0) {
        // Valid error (reinitializing), continue.
      } else {
        throw e;
      }
    }
  }

  /**
   * Retrieve the path of this module's DLL/library as it was given when loading it.
   *
   * @return Name of DLL/library that was loaded.
   */
  public String getModuleFileName() {
    return m_fileName;
  }

  /**
   * Retrieve the initialized iaik pkcs11 module wrapped by this SupervisedModule.
   *
   * @return iaik PKCS#11 module wrapped by this SupervisedModule.
   */
  public iaik.pkcs.pkcs11.Module getModule() {
    return m_module;
  }

  /**
   * Acquires a read (non-exclusive) lock on this module. Multiple read locks may be held simultaneously.
   */
  public void acquireReadLock() {
    m_lock.acquireReadLock();
  }

  /**
   * Releases a read lock on this module. This module must have a read lock.
   */
  public void releaseReadLock() {
    // The lock does not tell read from write on release, so callers must pair this only with
    // acquireReadLock.
    m_lock.releaseLock();
  }

  /**
   * Determines whether or not this SupervisedModule is available. A SupervisedModule is not available once it has been
   * invalidated because the underlying module is being finalized, and it is no longer safe to use this module.
   *
   * @return boolean True if this module has not been invalidated.
   */
  public synchronized boolean isAvailable() {
    return m_isAvailable;
  }

  /**
   * Marks this module as unavailable. ModuleFactory calls this when the use count for this module has hit zero and
   * the module is being finalized. Once this method has been called, further invocations of isAvailable() will return
   * false.
   */
  public void invalidate() {
    // Synchronizes on this, the same monitor as isAvailable, so the change is seen by other
    // threads calling it.
    synchronized (this) {
      m_isAvailable = false;
    }
  }
}
