package ch.keyon.security.provider.pkcs11.module;

import iaik.pkcs.pkcs11.InitializeArgs;
import iaik.pkcs.pkcs11.MutexHandler;

/**
 * InitializeArgs that sets up HSMs for multithreaded access allowed. Only support is OS locking with Java threads.
 *
 */
class MultithreadedEnvironmentInitializeArgs implements InitializeArgs {
  /**
   * The library may create its own OS threads.
   */
  public boolean isLibraryCantCreateOsThreads() {
    // Returning false lets the library create its own OS threads, which PKCS#11 requires to be
    // allowed when asking for OS locking.
    return false;
  }

  /**
   * We use java threads so don't need to overide the mutex handler.
   */
  public MutexHandler getMutexHandler() {
    // No custom mutex callbacks are supplied, so the library must use its own OS locking
    // primitives.
    return null;
  }

  /**
   * We are using OS locking.
   */
  public boolean isOsLockingOk() {
    return true;
  }

  /**
   * No reserved data is passed.
   */
  public Object getReserved() {
    return null;
  }
}
