/*
 * Forwards a JCE cipher to a real Cipher obtained from another provider. engineSetMode and
 * engineSetPadding only record their values; at init they are merged into a transformation, any
 * proxy key wrapper is unwrapped, and ProxyProvider.getProviderName picks the provider that
 * creates the delegate. All update, doFinal, wrap and unwrap calls then go to that delegate, so an
 * init must come first. Subclasses supply block size and key size.
 */
package ch.keyon.security.provider.proxy.cipher;

import ch.keyon.security.provider.proxy.ProxyProvider;
import ch.keyon.security.provider.proxy.key.ProxyProviderPrivateKey;
import ch.keyon.security.provider.proxy.key.ProxyProviderSecretKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public abstract class CipherSpiImpl extends CipherSpi {


    /**
     * Either a bare algorithm like "RSA" or a full transformation like "RSA/ECB/PKCS1Padding".
     */
    private String m_algorithm = null;
    private String m_mode = null;
    private String m_padding = null;
    /**
     * When true, engineDoFinal left-pads short results with zeros up to the input length.
     */
    private boolean m_noPadding = false;
    /**
     * Null until engineInit succeeds; each later init replaces it with a new delegate.
     */
    private Cipher m_cipher = null;

    public CipherSpiImpl(String algorithm) {
        super();
        m_algorithm = algorithm;
    }

    public CipherSpiImpl(String algorithm, boolean noPadding) {
        super();
        m_algorithm = algorithm;
        m_noPadding = noPadding;
    }

    /**
     * Stored without checking; it takes effect only at the next init.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        m_padding = padding;
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        m_mode = mode;
    }

    /**
     * Passes a null spec, so the private init chooses its overload from the SecureRandom alone.
     */
    protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, secureRandom);
        } catch (InvalidAlgorithmParameterException e) {
        }
    }

    /**
     * Both public init overloads funnel into the private five-argument init, leaving the other
     * parameter form null.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        engineInit(opmode, key, params, null, secureRandom);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        engineInit(opmode, key, null, paramSpec, secureRandom);
    }

    /**
     * Builds the transformation for lookup. Example: "DESede" with mode "CBC" and padding
     * "PKCS5Padding" gives "DESede/CBC/PKCS5Padding". If any part is null or the name already has
     * a slash, the name is returned unchanged.
     */
    private String getAlgorithm() {
        String algorithm = m_algorithm;
        if (algorithm != null && m_mode != null && m_padding != null) {
            if (algorithm.indexOf("/") < 0) {
                algorithm = m_algorithm + "/" + m_mode + "/" + m_padding;
            } 
        }

        return algorithm;
    }

    private void engineInit(int opmode, Key key, AlgorithmParameters params, AlgorithmParameterSpec paramSpec, SecureRandom secureRandom) throws InvalidAlgorithmParameterException, InvalidKeyException {
        String algorithm = getAlgorithm();
        // Unwrapping first means getProviderName sees the underlying key's class, which decides
        // the target provider.
        if (key instanceof ProxyProviderPrivateKey) {
            key = ((ProxyProviderPrivateKey) key).getKey();
        } else if (key instanceof ProxyProviderSecretKey) {
            key = ((ProxyProviderSecretKey) key).getKey();
        }

        // search the provider
        String provider = ProxyProvider.getProviderName(key, "Cipher." + algorithm);
        // The "Cipher." prefix was added only for the lookup; the message shows the bare
        // transformation.
        if (provider == null) {
            throw new InvalidKeyException("No provider found for given algorithm: " + algorithm);
        }

        // initialize
        try {
            // Looked up by provider name, so this fails if that provider has since been removed
            // from Security.
            m_cipher = Cipher.getInstance(algorithm, provider);
            // A spec is preferred over parameters, and either is passed only when a SecureRandom
            // is also present.
            if (paramSpec != null && secureRandom != null) {
                m_cipher.init(opmode, key, paramSpec, secureRandom);
            } else if (params != null && secureRandom != null) {
                m_cipher.init(opmode, key, params, secureRandom);
            } else if (secureRandom != null) {
                m_cipher.init(opmode, key, secureRandom);
            } else {
                m_cipher.init(opmode, key);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Forwards to the delegate, so engineInit must have run first.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return m_cipher.update(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return m_cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * A null input finishes with no further data, using only what update already buffered.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException {
        byte[] out = null;
        if (input != null) {
            out = m_cipher.doFinal(input, inputOffset, inputLen);
        } else {
            out = m_cipher.doFinal();
        }
        // without padding, left-pad a shorter result with zeros up to the input length
        if (inputLen > out.length && m_noPadding) {
            // Example: inputLen 256 and a 255-byte result give a 256-byte array with one leading
            // zero byte, the result copied at offset 1.
            byte[] paddedOut = new byte[inputLen];
            Arrays.fill(paddedOut, (byte) 0);
            System.arraycopy(out, 0, paddedOut, inputLen - out.length, out.length);
            return paddedOut;
        }
        return out;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        // Reuses the array form, padding included, then copies into the caller's buffer and
        // returns the byte count written.
        byte[] out = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    /**
     * Before init this returns an empty array rather than null.
     */
    protected byte[] engineGetIV() {
        if (m_cipher == null) {
            return new byte[0];
        }
        return m_cipher.getIV();
    }

    /**
     * Reports 0 before init, since the size depends on the delegate.
     */
    protected int engineGetOutputSize(int inputLen) {
        if (m_cipher == null) {
            return 0;
        }
        return m_cipher.getOutputSize(inputLen);
    }

    protected AlgorithmParameters engineGetParameters() {
        if (m_cipher == null) {
            return null;
        }
        return m_cipher.getParameters();
    }

    /**
     * Checks arguments and init state before forwarding, so misuse surfaces as
     * InvalidKeyException.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws NoSuchAlgorithmException, InvalidKeyException {
        if (wrappedKey == null) {
            throw new InvalidKeyException("Wrapped key is null");
        }
        if (wrappedKeyAlgorithm == null) {
            throw new InvalidKeyException("Wrapped key algorithm is null");
        }
        if (m_cipher == null) {
            throw new InvalidKeyException("Cipher not initialized");
        }

        return m_cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    /**
     * Requires an initialized delegate; the error message names the key's algorithm.
     */
    protected byte[] engineWrap(Key key) throws InvalidKeyException, IllegalBlockSizeException {
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }
        if (m_cipher == null) {
            throw new InvalidKeyException("Cipher not initialized: " + key.getAlgorithm());
        }

        return m_cipher.wrap(key);
    }
}
