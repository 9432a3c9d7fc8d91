// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * The arguments of C_Initialize: the flags; no mutex callbacks are passed to the module.
 */
public interface InitializeArgs {

  boolean isLibraryCantCreateOsThreads();

  boolean isOsLockingOk();
}
