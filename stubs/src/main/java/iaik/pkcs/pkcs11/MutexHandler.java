// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11;

/**
 * Application-supplied mutex callbacks, which this stand-in never passes to the module.
 */
public interface MutexHandler {
}
