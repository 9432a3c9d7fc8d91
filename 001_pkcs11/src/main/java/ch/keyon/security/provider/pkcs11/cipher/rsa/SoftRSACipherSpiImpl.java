/*
 * Performs RSA with PKCS#1 padding in software for any key that exposes RSA numbers: it rebuilds a
 * plain JDK key from the modulus and exponent and hands all work to a JDK Cipher. getCipher builds
 * and initializes that Cipher, and engineInit stores it in m_cipher. Every update, doFinal, wrap,
 * unwrap and output-size call forwards to m_cipher, so engineInit must come first. Subclasses swap
 * the backing Cipher by overriding getCipher.
 */
package ch.keyon.security.provider.pkcs11.cipher.rsa;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * "RSA/ECB/SoftRSA": RSA with PKCS#1 padding in software, by the JDK's RSA cipher, from the
 * modulus and exponent of any RSA key. Decrypting with a public key recovers signed data.
 */
public class SoftRSACipherSpiImpl extends CipherSpi {

    /**
     * Assigned only by engineInit and null before the first init.
     */
    private Cipher m_cipher = null;

    /**
     * The cipher that does the work for the key, initialized.
     */
    protected Cipher getCipher(final int opmode, final Key key, final SecureRandom secureRandom) throws GeneralSecurityException {
        // Naming the provider pins the key factory to the JDK's RSA implementation rather than
        // whichever provider ranks first.
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA", "SunRsaSign");
        final Key softwareKey;
        // Only the modulus and one exponent are copied, so any key that exposes these numbers
        // works even without a usable encoding. A private key loses its CRT values, so the
        // software key uses the plain private exponent.
        if (key instanceof RSAPublicKey) {
            final RSAPublicKey publicKey = (RSAPublicKey) key;
            softwareKey = keyFactory.generatePublic(new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent()));
        } else if (key instanceof RSAPrivateKey) {
            final RSAPrivateKey privateKey = (RSAPrivateKey) key;
            softwareKey = keyFactory.generatePrivate(new RSAPrivateKeySpec(privateKey.getModulus(), privateKey.getPrivateExponent()));
        } else {
            // A key that is neither an RSAPublicKey nor an RSAPrivateKey is refused before any
            // Cipher is made.
            throw new InvalidKeyException("not an RSA key: " + key.getClass().getName());
        }
        // The JDK cipher chooses the PKCS#1 block type from the key kind and the mode, so this one
        // Cipher serves both encryption and signature-style use.
        final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        cipher.init(opmode, softwareKey, secureRandom);
        return cipher;
    }

    @Override
    protected void engineInit(final int opmode, final Key key, final SecureRandom secureRandom) throws InvalidKeyException {
        // An InvalidKeyException passes through unchanged; any other failure from getCipher, such
        // as a missing provider or algorithm, is wrapped to fit the declared signature.
        try {
            m_cipher = getCipher(opmode, key, secureRandom);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom secureRandom) throws InvalidKeyException {
        // Parameters are dropped, so both parameter variants reduce to the plain init.
        engineInit(opmode, key, secureRandom);
    }

    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom secureRandom) throws InvalidKeyException {
        engineInit(opmode, key, secureRandom);
    }

    @Override
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {
        return m_cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException {
        return m_cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        // A null input finishes with no new data, so only what earlier update calls buffered is
        // processed.
        return (input == null) ? m_cipher.doFinal() : m_cipher.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // Built on the array form; the returned count is the length of that result.
        final byte[] result = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    @Override
    protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {
        return m_cipher.wrap(key);
    }

    @Override
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        return m_cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(final int inputLen) {
        // The answer comes from the initialized cipher and so depends on the key's modulus size.
        return m_cipher.getOutputSize(inputLen);
    }

    @Override
    protected int engineGetKeySize(final Key key) throws InvalidKeyException {
        // Only the modulus decides the size: a 2048-bit modulus reports 2048 whatever the
        // exponent.
        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException("not an RSA key: " + key.getClass().getName());
        }
        return ((RSAKey) key).getModulus().bitLength();
    }

    @Override
    protected byte[] engineGetIV() {
        // ECB RSA uses no IV and no parameters, so this method and engineGetParameters return
        // null.
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        // The mode and padding are fixed by the registered transformation, so any request to
        // change them is refused with an unchecked exception.
        throw new UnsupportedOperationException("SoftRSACipherSpiImpl.engineSetMode(" + mode + ")");
    }

    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        throw new UnsupportedOperationException("SoftRSACipherSpiImpl.engineSetPadding(" + padding + ")");
    }
}
