// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls. It works through the
// JDK's PKCS#11 binding and, for the functions that binding lacks, through JNA.
package iaik.pkcs.pkcs11;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.io.IOException;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * A loaded PKCS#11 library.
 */
public class Module {

  /**
   * The JDK's binding of the library.
   */
  private final PKCS11 m_pkcs11;

  /**
   * The same library, for the functions the JDK's binding lacks.
   */
  private final Cryptoki m_cryptoki;

  protected Module(PKCS11 pkcs11, Cryptoki cryptoki) {
    m_pkcs11 = pkcs11;
    m_cryptoki = cryptoki;
  }

  /**
   * Loads the library; it still has to be initialized.
   */
  public static Module getInstance(String pkcs11ModulePath) throws IOException {
    try {
      PKCS11 pkcs11 = PKCS11.getInstance(pkcs11ModulePath, "C_GetFunctionList", null, true);
      return new Module(pkcs11, Native.load(pkcs11ModulePath, Cryptoki.class));
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new IOException(e.getMessage(), e);
    } catch (UnsatisfiedLinkError e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * Calls C_Initialize, with the given arguments or, for null, none.
   */
  public void initialize(InitializeArgs initArgs) throws TokenException {
    Memory args = null;
    if (initArgs != null) {
      // CK_C_INITIALIZE_ARGS: four mutex callbacks (none), the flags and pReserved
      args = new Memory(6L * Native.POINTER_SIZE);
      args.clear();
      long flags = (initArgs.isLibraryCantCreateOsThreads() ? PKCS11Constants.CKF_LIBRARY_CANT_CREATE_OS_THREADS : 0L)
          | (initArgs.isOsLockingOk() ? PKCS11Constants.CKF_OS_LOCKING_OK : 0L);
      args.setNativeLong(4L * Native.POINTER_SIZE, new NativeLong(flags));
    }
    check(m_cryptoki.C_Initialize(args));
  }

  /**
   * Calls C_Finalize.
   */
  public void finalize(Object reserved) throws TokenException {
    // This stub ignores the argument and always passes null to C_Finalize; IAIK passes the
    // argument on, which PKCS#11 requires to be null anyway.
    call(pkcs11 -> { pkcs11.C_Finalize(null); return null; });
  }

  /**
   * The slots, or only those holding a token.
   */
  public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
    long[] slotIds = call(pkcs11 -> pkcs11.C_GetSlotList(tokenPresent));
    Slot[] slots = new Slot[slotIds.length];
    for (int i = 0; i < slotIds.length; i++) {
      slots[i] = new Slot(this, slotIds[i]);
    }
    return slots;
  }

  /**
   * A call of the JDK's binding.
   */
  interface Call<T> {
    T run(PKCS11 pkcs11) throws sun.security.pkcs11.wrapper.PKCS11Exception;
  }

  /**
   * Runs a call of the JDK's binding; its error becomes a PKCS11Exception of this API.
   */
  <T> T call(Call<T> call) throws PKCS11Exception {
    try {
      return call.run(m_pkcs11);
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      throw new PKCS11Exception(e.getErrorCode());
    }
  }

  PKCS11 getPKCS11Module() {
    return m_pkcs11;
  }

  Cryptoki getCryptoki() {
    return m_cryptoki;
  }

  /**
   * Throws the module's error for a return value other than CKR_OK.
   */
  static void check(NativeLong rv) throws PKCS11Exception {
    if (rv.longValue() != 0L) {
      throw new PKCS11Exception(rv.longValue());
    }
  }

  static NativeLong ulong(long value) {
    return new NativeLong(value);
  }
}
