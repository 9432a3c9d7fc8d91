// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.wrapper;

/**
 * The PKCS#11 constants: those of the JDK's binding, plus the ones it lacks.
 */
public interface PKCS11Constants extends sun.security.pkcs11.wrapper.PKCS11Constants {

  long CKU_CONTEXT_SPECIFIC = 2L;
}
