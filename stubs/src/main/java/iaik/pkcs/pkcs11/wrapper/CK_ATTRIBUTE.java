// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls.
package iaik.pkcs.pkcs11.wrapper;

/**
 * An attribute as passed to the module: its type and its value.
 */
public class CK_ATTRIBUTE {

  public long type;

  public Object pValue;
}
