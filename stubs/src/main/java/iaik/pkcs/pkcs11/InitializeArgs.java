// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * The arguments of C_Initialize.
 */
public interface InitializeArgs {

  MutexHandler getMutexHandler();

  boolean isLibraryCantCreateOsThreads();

  boolean isOsLockingOk();

  Object getReserved();
}
