/*
 * Stores a password in a properties file, encrypted with a password-based cipher, and reads it
 * back. writePassword draws a fresh 8-byte salt and derives a key from the caller's encryption
 * password with 100000 iterations. It then encrypts the password's ISO-8859-1 bytes and writes
 * four properties: the Base64 ciphertext, the algorithm name, the Base64 salt and the iteration
 * count. readPassword loads those four properties and repeats the key derivation with the stored
 * values, so both calls need the same encryption password. Every failure in either method reaches
 * the caller as an IOException carrying only the original message.
 */
package ch.keyon.security.provider.pkcs11.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PasswordFile {
    /**
     * ISO-8859-1 gives one byte per char, so characters above 255 are written as '?' and cannot be
     * read back.
     */
    private static final String ENCODING = "ISO-8859-1";
    /**
     * Only writePassword uses this count; readPassword takes the count from the file, so changing
     * it leaves older files readable.
     */
    private static final int ITERATION_COUNT = 100000;
    private static final int SALT_LEN = 8;
    private final static String ALGORITHM = "ch.keyon.security.provider.pkcs11.PasswordFile.Algorithm";
    private final static String PASSWORD = "ch.keyon.security.provider.pkcs11.PasswordFile.Password";
    private final static String SALT = "ch.keyon.security.provider.pkcs11.PasswordFile.Salt";
    private final static String ITERATIONS = "ch.keyon.security.provider.pkcs11.PasswordFile.Iterations";

    private String m_passwordFile = null;

    public PasswordFile(String passwordFile) {
        m_passwordFile = passwordFile;
    }

    public char[] readPassword(char[] encryptionPassword) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(m_passwordFile);
            Properties properties = new Properties();
            properties.load(fis);

            // Get data
            String encryptedPassword = properties.getProperty(PASSWORD);
            String algorithm = properties.getProperty(ALGORITHM);
            String saltProperty = properties.getProperty(SALT);
            String iterationsProperty = properties.getProperty(ITERATIONS);
            // If any of the four properties is absent, this throws, and the catch below turns it
            // into an IOException.
            if (encryptedPassword == null || algorithm == null || saltProperty == null || iterationsProperty == null) {
                throw new Exception("Invalid password file format: " + m_passwordFile);
            }

            // Decrypt the password
            byte[] encPassword = Base64.decode(encryptedPassword);
            byte[] salt = Base64.decode(saltProperty);
            int iterations = Integer.parseInt(iterationsProperty);
            // The salt, iteration count and algorithm all come from the file, so decryption
            // matches whatever values the write used.
            KeySpec keySpec = new PBEKeySpec(encryptionPassword, salt, iterations);
            SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(algorithm);
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            // A wrong encryption password usually fails here with a padding error rather than
            // returning a wrong password.
            byte[] decPassword = cipher.doFinal(encPassword);
            String password = new String(decPassword, ENCODING);
            
            return password.toCharArray();
        } catch (Exception exc) {
            // Only the message is kept; the original exception type and stack trace are lost.
            throw new IOException(exc.getMessage());
        } finally {
            IOUtils.close(fis);
        }
    }

    public void writePassword(char[] encryptionPassword, String algorithm, char[] password) throws IOException {
        FileOutputStream fos = null;
        try {
            // Create salt
            byte[] salt = new byte[SALT_LEN];
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.nextBytes(salt);

            // Create key and cipher
            KeySpec keySpec = new PBEKeySpec(encryptionPassword, salt, ITERATION_COUNT);
            SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(keySpec);
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATION_COUNT);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            // Encrypt the password
            byte[] encryptedPassword = cipher.doFinal(new String(password).getBytes(ENCODING));

            // Write the file
            Properties properties = new Properties();
            properties.setProperty(PASSWORD, Base64.encodeBytes(encryptedPassword));
            properties.setProperty(ALGORITHM, algorithm);
            properties.setProperty(SALT, Base64.encodeBytes(salt));
            properties.setProperty(ITERATIONS, Integer.toString(ITERATION_COUNT));
            // Replaces any existing file at this path.
            fos = new FileOutputStream(m_passwordFile);
            properties.store(fos, "");
        } catch (Exception exc) {
            throw new IOException(exc.getMessage());
        } finally {
            IOUtils.close(fos);
        }
    }
}
