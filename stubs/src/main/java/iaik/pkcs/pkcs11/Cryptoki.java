// Stand-in for the IAIK PKCS#11 Wrapper API: the module functions that the JDK's binding lacks,
// called through JNA on the same loaded library.
package iaik.pkcs.pkcs11;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;

interface Cryptoki extends Library {

  NativeLong C_Initialize(Pointer initArgs);

  NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong pinLen);

  NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);

  NativeLong C_CloseAllSessions(NativeLong slotId);

  NativeLong C_GetFunctionStatus(NativeLong session);

  NativeLong C_CancelFunction(NativeLong session);

  NativeLong C_GetObjectSize(NativeLong session, NativeLong object, NativeLongByReference size);

  NativeLong C_Digest(NativeLong session, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);

  NativeLong C_DigestEncryptUpdate(NativeLong session, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);

  NativeLong C_DecryptDigestUpdate(NativeLong session, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);

  NativeLong C_SignEncryptUpdate(NativeLong session, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);

  NativeLong C_DecryptVerifyUpdate(NativeLong session, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
}
