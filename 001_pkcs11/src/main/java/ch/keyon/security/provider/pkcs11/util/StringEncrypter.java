package ch.keyon.security.provider.pkcs11.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This is a helper class to encrypt and decrypt strings and binary data. It uses a user
 * specified password to encrypt/decrypt the data.
 * Note: The Bouncy Castle provider has to be available to use this class.
 */
public class StringEncrypter {
  private final static String ENCRYPTION_PREFIX = "{AES}";
  /**
   * This is a provider-specific name. The Cipher and SecretKeyFactory lookups fail with
   * NoSuchAlgorithmException if Bouncy Castle is not registered.
   */
  private final static String ALGORITHM = "PBEWITHSHA-256AND256BITAES-CBC-BC";
  private static final String ENCODING = "ISO-8859-1";
  /**
   * Neither the iteration count nor the salt length is stored with the cipher text. Changing
   * either makes all existing values undecryptable.
   */
  private static final int ITERATION_COUNT = 19;
  private static final int SALT_LEN = 8;
  /**
   * Shared by all instances and created by the first constructor call. The static encryptBytes
   * relies on it, so it is reached only through an instance.
   */
  private static SecureRandom m_random = null;

  private String m_password;

  /**
   * Constructs an encrypter with the given password.
   * 
   * @param password
   *                  A password that is used for encryption and decryption
   * @throws NoSuchAlgorithmException
   *                                  if the algorithm is not available
   */
  public StringEncrypter(String password) throws NoSuchAlgorithmException {
    m_password = password;
    if (m_random == null) {
      m_random = SecureRandom.getInstance("SHA1PRNG");
      // Forces seeding here so the first encryption does not pay for it.
      m_random.nextBoolean(); // This statement can be time consuming
    }
  }

  /**
   * Encrypts an array of bytes with the given password. A random salt is generated and
   * prepended to the cipher text.
   * 
   * @param password
   *               Cleartext password
   * @param bytes
   *               Cleartext binary data
   * @return String
   *               Base64 encoded salt and cipher text
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  private static String encryptBytes(String password, byte[] bytes) throws InvalidKeyException,
      InvalidAlgorithmParameterException, NoSuchPaddingException, BadPaddingException,
      IllegalBlockSizeException, InvalidKeySpecException, NoSuchProviderException,
      NoSuchAlgorithmException {

    byte[] salt = new byte[SALT_LEN];
    m_random.nextBytes(salt);

    // Internal Key generation
    KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT);
    // Key derivation repeats on every call, and nothing is cached between calls.
    SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);

    // Create cipher
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
    cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

    // Encrypt
    byte[] b = cipher.doFinal(bytes);
    // The layout is SALT_LEN salt bytes followed by the cipher text, and decryptBytes splits on
    // exactly this. For example, 5 plaintext bytes pad to one 16-byte AES block, giving 24 bytes
    // and 32 Base64 chars.
    byte[] result = new byte[b.length + salt.length];
    System.arraycopy(salt, 0, result, 0, salt.length);
    System.arraycopy(b, 0, result, salt.length, b.length);

    // Return the result that consists of the salt plus the encrypted data
    return new String(Base64.encodeBytes(result));
  }

  /**
   * Decrypts Base64 encoded salt and cipher text with the given password.
   * 
   * @param password
   *                 Clear text password
   * @param string
   *                 Cipher text
   * @return byte[]
   *               Clear text data
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public static byte[] decryptBytes(String password, String string)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {
    byte[] allbytes = Base64.decode(string); // the encoded string

    // Divide the allbytes into the salt and the encrypted bytes
    byte[] salt = new byte[SALT_LEN];
    // Decoded input shorter than SALT_LEN throws an unchecked IndexOutOfBoundsException here
    // rather than one of the declared exceptions.
    System.arraycopy(allbytes, 0, salt, 0, salt.length);

    // Get the bytes
    byte[] bytes = new byte[allbytes.length - salt.length];
    System.arraycopy(allbytes, salt.length, bytes, 0, bytes.length);

    // Internal Key generation
    KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT);
    SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);

    // Create cipher
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
    cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

    // Decrypt
    return cipher.doFinal(bytes);
  }

  /**
   * Encrypts a byte array with the password of this instance.
   * 
   * @param bytes
   *               Cleartext binary data
   * @return String
   *               Cipher text
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public String encryptBytes(byte[] bytes)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {
    return encryptBytes(m_password, bytes);
  }

  /**
   * Encrypts a string with the password of this instance.
   * 
   * @param string
   *               Cleartext string
   * @return String
   *               Cipher text
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   */
  public String encryptString(String string)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException {
    // Chars above U+00FF become '?' in ISO-8859-1, so such strings do not decrypt back to the
    // original.
    return encryptBytes(string.getBytes(ENCODING));
  }

  /**
   * Returns the decrypted bytes of a cipher text created by encryptBytes().
   * 
   * @param string
   *           The cipher text
   * @return byte[]
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public byte[] decryptBytes(String string)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {
    return decryptBytes(m_password, string);
  }

  /**
   * Returns the decrypted string of a cipher text created by encryptString().
   * 
   * @param string
   *           The cipher text
   * @return String
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   */
  public String decryptString(String string)
      throws UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException,
      NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException,
      InvalidKeySpecException, NoSuchProviderException, NoSuchAlgorithmException {
    byte[] bytes = decryptBytes(new String(string));
    return new String(bytes, ENCODING);
  }

  /**
   * Returns true if the passed string is prefixed with {AES}.
   * 
   * @param string
   * @return boolean
   */
  public static boolean isPrefixed(String string) {
    return (string != null) && string.startsWith(ENCRYPTION_PREFIX);
  }

  /**
   * Returns the encrypted string prefixed with {AES}.
   * 
   * @param string
   *           Cleartext string
   * @return String
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   */
  public String encryptStringWithPrefix(String string)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException {
    return ENCRYPTION_PREFIX + encryptString(string);
  }

  /**
   * Returns the decrypted string if the char array is prefixed with {AES}, otherwise the
   * char array itself.
   * 
   * @param chars
   *              A char array with the {AES} prefixed cipher text
   * @return char[]
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws UnsupportedEncodingException
   */
  public char[] decryptStringWithPrefix(char[] chars)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException, UnsupportedEncodingException {
      
    if(chars == null)
        return chars;

    String string = new String(chars);
    // Values without the prefix, and null, are returned as the same array, so callers can pass
    // either plaintext or encrypted settings.
    if (!string.startsWith(ENCRYPTION_PREFIX)) {
        return chars;
    }
    // What remains must be the Base64 text produced by encryptString with the same password.
    string = string.substring(ENCRYPTION_PREFIX.length());
    String result = decryptString(string);
    // The result chars come from ISO-8859-1 bytes, so each is in U+0000 to U+00FF.
    return result.toCharArray();
  }

  /**
   * Returns a password digest that is used for password comparison.
   * 
   * @param password
   *                 Cleartext password
   * @return String
   *               Cipher text password
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeyException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   */
  private static String getPwdDigest(String password)
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {

    MessageDigest md = MessageDigest.getInstance("SHA1");
    // Uses the platform default charset, as checkPasswordDigest does. For non-ASCII passwords both
    // sides must run with the same default.
    md.update(password.getBytes());
    byte[] digest = md.digest();
    String digestString = new String(Base64.encodeBytes(digest));

    // The SHA-1 digest is encrypted with its own Base64 form as the password, so the key can be
    // rebuilt from the password alone. The random salt makes each call return a different string,
    // so compare with checkPasswordDigest, not equals.
    return encryptBytes(digestString, digest);
  }

  /**
   * Compare a cipher text digest with the password.
   * 
   * @param password
   *                 Cleartext password
   * @param encDigestString
   *                 Cipher text password digest
   * @return boolean
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeySpecException
   * @throws NoSuchPaddingException
   * @throws InvalidAlgorithmParameterException
   */
  private static boolean checkPasswordDigest(String password, String encDigestString)
      throws InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {

    boolean result = false;
    // A null password or digest yields false without throwing.
    if (encDigestString != null && password != null) {
      MessageDigest md = MessageDigest.getInstance("SHA1");
      md.update(password.getBytes());
      byte[] calcDigest = md.digest();
      String calcDigestString = new String(Base64.encodeBytes(calcDigest));

      try {
        // The key comes from the candidate password. A wrong one usually fails padding and lands
        // in the catches below. If decryption happens to succeed, the byte comparison still
        // rejects it.
        byte[] digest = decryptBytes(calcDigestString, encDigestString);
        if (Arrays.equals(calcDigest, digest)) {
          result = true;
        } else {
          result = false;
        }
      } catch (InvalidKeyException exc) {
          result = false; // Possibly the password is wrong
      } catch (BadPaddingException exc) {
          result = false; // Possibly the password is wrong
      } catch (IllegalBlockSizeException exc) {
          result = false; // Possibly the password is wrong
      }
    }
    return result;
  }

  /**
   * Compare a cipher text digest with the password of this instance.
   * 
   * @param digest
   *                 Cipher text password digest
   * @return boolean
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   * @throws InvalidKeySpecException
   * @throws NoSuchPaddingException
   * @throws InvalidAlgorithmParameterException
   */
  public boolean checkPasswordDigest(String digest)
      throws InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {
      return checkPasswordDigest(m_password, digest);
  }

  /**
   * Get the password digest.
   * 
   * @return Cipher text password digest.
   * @throws InvalidKeyException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchPaddingException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   * @throws InvalidKeySpecException
   * @throws NoSuchProviderException
   * @throws NoSuchAlgorithmException
   */
  public String getPwdDigest()
      throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchPaddingException,
      BadPaddingException, IllegalBlockSizeException, InvalidKeySpecException,
      NoSuchProviderException, NoSuchAlgorithmException {
    return getPwdDigest(m_password);
  }
}
