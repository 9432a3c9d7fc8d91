// Stand-in for the IAIK PKCS#11 Wrapper API: only what this project calls. Every call goes to the
// module: through the JDK's PKCS#11 binding, or through JNA where that binding lacks the function.
package iaik.pkcs.pkcs11;

import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * A session with a token.
 */
public class Session {

  /**
   * Room for what a single-part or final operation gives beyond its input: an RSA block of up to
   * 8192 bits, or a padding block.
   */
  private static final int EXTRA_OUTPUT = 1024;

  private final Token m_token;

  private final long m_sessionHandle;

  public Session(Token token, long sessionHandle) {
    m_token = token;
    m_sessionHandle = sessionHandle;
  }

  public Token getToken() {
    return m_token;
  }

  public Module getModule() {
    return m_token.getSlot().getModule();
  }

  public long getSessionHandle() {
    return m_sessionHandle;
  }

  /**
   * A call of the JDK's binding with this session's handle.
   */
  private interface Call<T> {
    T run(PKCS11 pkcs11, long session) throws sun.security.pkcs11.wrapper.PKCS11Exception;
  }

  private <T> T call(Call<T> call) throws TokenException {
    return getModule().call(pkcs11 -> call.run(pkcs11, m_sessionHandle));
  }

  /**
   * A JNA function that reads input and writes output, asked first for the output length.
   */
  private interface InOut {
    NativeLong run(NativeLong session, byte[] in, NativeLong inLen, byte[] out, NativeLongByReference outLen);
  }

  private byte[] inOut(InOut function, byte[] in) throws TokenException {
    NativeLongByReference outLen = new NativeLongByReference(Module.ulong(0L));
    Module.check(function.run(Module.ulong(m_sessionHandle), in, Module.ulong(in.length), null, outLen));
    byte[] out = new byte[outLen.getValue().intValue()];
    Module.check(function.run(Module.ulong(m_sessionHandle), in, Module.ulong(in.length), out, outLen));
    return Arrays.copyOf(out, outLen.getValue().intValue());
  }

  private static byte[] utf8(char[] pin) {
    return new String(pin).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * The attributes of a template that have a value.
   */
  private static CK_ATTRIBUTE[] template(iaik.pkcs.pkcs11.objects.Object template) {
    if (template == null) {
      return new CK_ATTRIBUTE[0];
    }
    List<iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE> attributes = template.getSetAttributes();
    CK_ATTRIBUTE[] ckAttributes = new CK_ATTRIBUTE[attributes.size()];
    for (int i = 0; i < ckAttributes.length; i++) {
      ckAttributes[i] = new CK_ATTRIBUTE(attributes.get(i).type, attributes.get(i).pValue);
    }
    return ckAttributes;
  }

  /**
   * The value of one attribute of an object, or null where the token has none or keeps it secret.
   */
  private java.lang.Object getAttribute(long objectHandle, long type) {
    CK_ATTRIBUTE[] attribute = {new CK_ATTRIBUTE(type)};
    try {
      getModule().getPKCS11Module().C_GetAttributeValue(m_sessionHandle, objectHandle, attribute);
      return attribute[0].pValue;
    } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
      return null;
    }
  }

  /**
   * The object with the given handle, typed by its class and key or certificate type, with its
   * attributes read.
   */
  private iaik.pkcs.pkcs11.objects.Object readObject(long objectHandle) throws TokenException {
    CK_ATTRIBUTE[] classAttribute = {new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS)};
    call((p, s) -> { p.C_GetAttributeValue(s, objectHandle, classAttribute); return null; });
    long objectClass = classAttribute[0].getLong();
    Long type = (Long) getAttribute(objectHandle, (objectClass == PKCS11Constants.CKO_CERTIFICATE) ? PKCS11Constants.CKA_CERTIFICATE_TYPE : PKCS11Constants.CKA_KEY_TYPE);
    iaik.pkcs.pkcs11.objects.Object object = iaik.pkcs.pkcs11.objects.Object.newInstance(objectClass, (type == null) ? -1L : type);
    object.setObjectHandle(objectHandle);
    for (Attribute attribute : object.getAttributes()) {
      attribute.setCkValue(getAttribute(objectHandle, attribute.getType()));
    }
    return object;
  }

  public void closeSession() throws TokenException {
    call((p, s) -> { p.C_CloseSession(s); return null; });
  }

  public SessionInfo getSessionInfo() throws TokenException {
    return new SessionInfo(call((p, s) -> p.C_GetSessionInfo(s)));
  }

  /**
   * Logs in the normal user (true) or the security officer (false).
   */
  public void login(boolean userType, char[] pin) throws TokenException {
    long ckUserType = userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO;
    call((p, s) -> { p.C_Login(s, ckUserType, pin); return null; });
  }

  /**
   * The context-specific login that a key which must always be authenticated needs after signInit.
   */
  public void reLogin(char[] pin) throws TokenException {
    call((p, s) -> { p.C_Login(s, PKCS11Constants.CKU_CONTEXT_SPECIFIC, pin); return null; });
  }

  public void logout() throws TokenException {
    call((p, s) -> { p.C_Logout(s); return null; });
  }

  public void initPIN(char[] pin) throws TokenException {
    byte[] newPin = utf8(pin);
    Module.check(getModule().getCryptoki().C_InitPIN(Module.ulong(m_sessionHandle), newPin, Module.ulong(newPin.length)));
  }

  public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
    byte[] oldBytes = utf8(oldPin);
    byte[] newBytes = utf8(newPin);
    Module.check(getModule().getCryptoki().C_SetPIN(Module.ulong(m_sessionHandle), oldBytes, Module.ulong(oldBytes.length), newBytes, Module.ulong(newBytes.length)));
  }

  public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    return readObject(call((p, s) -> p.C_CreateObject(s, template(template))));
  }

  public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    return readObject(call((p, s) -> p.C_CopyObject(s, object.getObjectHandle(), template(template))));
  }

  public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
    call((p, s) -> { p.C_DestroyObject(s, object.getObjectHandle()); return null; });
  }

  /**
   * The object read again from the token.
   */
  public iaik.pkcs.pkcs11.objects.Object getAttributeValues(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
    return readObject(object.getObjectHandle());
  }

  public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    call((p, s) -> { p.C_SetAttributeValue(s, object.getObjectHandle(), template(template)); return null; });
  }

  public long getObjectSize(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
    NativeLongByReference size = new NativeLongByReference();
    Module.check(getModule().getCryptoki().C_GetObjectSize(Module.ulong(m_sessionHandle), Module.ulong(object.getObjectHandle()), size));
    return size.getValue().longValue();
  }

  public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    call((p, s) -> { p.C_FindObjectsInit(s, template(template)); return null; });
  }

  public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
    long[] handles = call((p, s) -> p.C_FindObjects(s, maxObjectCount));
    iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
    for (int i = 0; i < handles.length; i++) {
      objects[i] = readObject(handles[i]);
    }
    return objects;
  }

  public void findObjectsFinal() throws TokenException {
    call((p, s) -> { p.C_FindObjectsFinal(s); return null; });
  }

  public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
    call((p, s) -> { p.C_EncryptInit(s, mechanism.toCkMechanism(), key.getObjectHandle()); return null; });
  }

  public byte[] encrypt(byte[] data) throws TokenException {
    byte[] out = new byte[data.length + EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_Encrypt(s, 0L, data, 0, data.length, 0L, out, 0, out.length)));
  }

  public byte[] encryptUpdate(byte[] data) throws TokenException {
    byte[] out = new byte[data.length + EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_EncryptUpdate(s, 0L, data, 0, data.length, 0L, out, 0, out.length)));
  }

  public byte[] encryptFinal() throws TokenException {
    byte[] out = new byte[EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_EncryptFinal(s, 0L, out, 0, out.length)));
  }

  public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
    call((p, s) -> { p.C_DecryptInit(s, mechanism.toCkMechanism(), key.getObjectHandle()); return null; });
  }

  public byte[] decrypt(byte[] data) throws TokenException {
    byte[] out = new byte[data.length + EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_Decrypt(s, 0L, data, 0, data.length, 0L, out, 0, out.length)));
  }

  public byte[] decryptUpdate(byte[] data) throws TokenException {
    byte[] out = new byte[data.length + EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_DecryptUpdate(s, 0L, data, 0, data.length, 0L, out, 0, out.length)));
  }

  public byte[] decryptFinal() throws TokenException {
    byte[] out = new byte[EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_DecryptFinal(s, 0L, out, 0, out.length)));
  }

  public void digestInit(Mechanism mechanism) throws TokenException {
    call((p, s) -> { p.C_DigestInit(s, mechanism.toCkMechanism()); return null; });
  }

  public byte[] digest(byte[] data) throws TokenException {
    return inOut(getModule().getCryptoki()::C_Digest, data);
  }

  public void digestUpdate(byte[] data) throws TokenException {
    call((p, s) -> { p.C_DigestUpdate(s, 0L, data, 0, data.length); return null; });
  }

  public void digestKey(SecretKey key) throws TokenException {
    call((p, s) -> { p.C_DigestKey(s, key.getObjectHandle()); return null; });
  }

  public byte[] digestFinal() throws TokenException {
    byte[] out = new byte[EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_DigestFinal(s, out, 0, out.length)));
  }

  public byte[] digestEncryptedUpdate(byte[] data) throws TokenException {
    return inOut(getModule().getCryptoki()::C_DigestEncryptUpdate, data);
  }

  public byte[] decryptDigestUpdate(byte[] data) throws TokenException {
    return inOut(getModule().getCryptoki()::C_DecryptDigestUpdate, data);
  }

  public byte[] signEncryptUpdate(byte[] data) throws TokenException {
    return inOut(getModule().getCryptoki()::C_SignEncryptUpdate, data);
  }

  public byte[] decryptVerifyUpdate(byte[] data) throws TokenException {
    return inOut(getModule().getCryptoki()::C_DecryptVerifyUpdate, data);
  }

  public void signInit(Mechanism mechanism, Key key) throws TokenException {
    call((p, s) -> { p.C_SignInit(s, mechanism.toCkMechanism(), key.getObjectHandle()); return null; });
  }

  public byte[] sign(byte[] data) throws TokenException {
    return call((p, s) -> p.C_Sign(s, data));
  }

  public void signUpdate(byte[] data) throws TokenException {
    call((p, s) -> { p.C_SignUpdate(s, 0L, data, 0, data.length); return null; });
  }

  public byte[] signFinal() throws TokenException {
    return call((p, s) -> p.C_SignFinal(s, 0));
  }

  public void signRecoverInit(Mechanism mechanism, Key key) throws TokenException {
    call((p, s) -> { p.C_SignRecoverInit(s, mechanism.toCkMechanism(), key.getObjectHandle()); return null; });
  }

  public byte[] signRecover(byte[] data) throws TokenException {
    byte[] out = new byte[data.length + EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_SignRecover(s, data, 0, data.length, out, 0, out.length)));
  }

  public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
    call((p, s) -> { p.C_VerifyInit(s, mechanism.toCkMechanism(), key.getObjectHandle()); return null; });
  }

  public void verify(byte[] data, byte[] signature) throws TokenException {
    call((p, s) -> { p.C_Verify(s, data, signature); return null; });
  }

  public void verifyUpdate(byte[] data) throws TokenException {
    call((p, s) -> { p.C_VerifyUpdate(s, 0L, data, 0, data.length); return null; });
  }

  public void verifyFinal(byte[] signature) throws TokenException {
    call((p, s) -> { p.C_VerifyFinal(s, signature); return null; });
  }

  public void verifyRecoverInit(Mechanism mechanism, Key key) throws TokenException {
    call((p, s) -> { p.C_VerifyRecoverInit(s, mechanism.toCkMechanism(), key.getObjectHandle()); return null; });
  }

  public byte[] verifyRecover(byte[] signature) throws TokenException {
    byte[] out = new byte[signature.length + EXTRA_OUTPUT];
    return Arrays.copyOf(out, call((p, s) -> p.C_VerifyRecover(s, signature, 0, signature.length, out, 0, out.length)));
  }

  public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    return readObject(call((p, s) -> p.C_GenerateKey(s, mechanism.toCkMechanism(), template(template))));
  }

  public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate, iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
    long[] handles = call((p, s) -> p.C_GenerateKeyPair(s, mechanism.toCkMechanism(), template(publicKeyTemplate), template(privateKeyTemplate)));
    return new KeyPair((PublicKey) readObject(handles[0]), (PrivateKey) readObject(handles[1]));
  }

  public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
    return call((p, s) -> p.C_WrapKey(s, mechanism.toCkMechanism(), wrappingKey.getObjectHandle(), key.getObjectHandle()));
  }

  public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
    return (Key) readObject(call((p, s) -> p.C_UnwrapKey(s, mechanism.toCkMechanism(), unwrappingKey.getObjectHandle(), wrappedKey, template(template))));
  }

  public Key deriveKey(Mechanism mechanism, Key baseKey, Key template) throws TokenException {
    return (Key) readObject(call((p, s) -> p.C_DeriveKey(s, mechanism.toCkMechanism(), baseKey.getObjectHandle(), template(template))));
  }

  public void seedRandom(byte[] seed) throws TokenException {
    call((p, s) -> { p.C_SeedRandom(s, seed); return null; });
  }

  public byte[] generateRandom(int numberOfBytes) throws TokenException {
    byte[] random = new byte[numberOfBytes];
    call((p, s) -> { p.C_GenerateRandom(s, random); return null; });
    return random;
  }

  public byte[] getOperationState() throws TokenException {
    return call((p, s) -> p.C_GetOperationState(s));
  }

  public void setOperationState(byte[] operationState, Key encryptionKey, Key authenticationKey) throws TokenException {
    long encryption = (encryptionKey == null) ? 0L : encryptionKey.getObjectHandle();
    long authentication = (authenticationKey == null) ? 0L : authenticationKey.getObjectHandle();
    call((p, s) -> { p.C_SetOperationState(s, operationState, encryption, authentication); return null; });
  }

  public void getFunctionStatus() throws TokenException {
    Module.check(getModule().getCryptoki().C_GetFunctionStatus(Module.ulong(m_sessionHandle)));
  }

  public void cancelFunction() throws TokenException {
    Module.check(getModule().getCryptoki().C_CancelFunction(Module.ulong(m_sessionHandle)));
  }

  public String toString() {
    return "Session " + m_sessionHandle;
  }
}
