// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * Application-supplied mutex callbacks; this stand-in passes none to the module.
 */
public interface MutexHandler {
}
