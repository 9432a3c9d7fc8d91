/*
 * Runs JCE encryption, decryption, key wrapping and key unwrapping on a PKCS#11 token, using
 * sessions borrowed from a shared session pool. The engineInit overloads record the mode, an
 * optional initialisation vector and the key, turning a SecretKeySpec into a token key; no token
 * work happens there. The first update or doFinal acquires a session and starts the token
 * operation. Later updates reuse that session until doFinal or a failure hands it back. Wrap and
 * unwrap borrow a separate session for one call. Subclasses choose the mechanism and may install a
 * zero IV through setIV.
 */
package ch.keyon.security.provider.pkcs11.cipher;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.key.PKCS11AesSecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Cast5SecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Des3SecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECPrivateKey;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAPrivateKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;
import ch.keyon.security.provider.pkcs11.template.PrivateKeyTemplate;
import ch.keyon.security.provider.pkcs11.template.SecretKeyTemplate;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * PKCS#11 cipher implementation.
 */
public abstract class CipherSpiImpl extends CipherSpi {

    /**
     * initialized.
     */
    private boolean m_initialized = false;

    /**
     * operation mode.
     */
    private int m_opmode = Cipher.DECRYPT_MODE;

    /**
     * pooled session.
     */
    private PooledSession m_pooledSession = null;

    /**
     * key.
     */
    private PKCS11Key m_p11Key = null;

    /**
     * mechanism.
     */
    private Mechanism m_mechanism = new Mechanism(PKCS11Constants.CKM_AES_CBC);

    /**
     * initialisation vector.
     */
    private byte[] m_iv = null;

    /**
     * initialisation vector given for the next init.
     */
    private boolean m_ivGiven = false;

    /**
     * algorithm parameters.
     */
    private AlgorithmParameters m_algorithmParameters = null;

    /**
     * Constructor for CipherSpiImpl.
     *
     * @param mechanism to use.
     */
    public CipherSpiImpl(final Mechanism mechanism) {
        // Only the mechanism code is copied into a fresh Mechanism. Parameters that initIv sets
        // later therefore go onto this instance's own object and not onto the one passed in.
        m_mechanism = new Mechanism(mechanism.getMechanismCode());
    }

    /**
     * Sets an all-zero initialisation vector.
     *
     * @param size length of the initialisation vector in bytes
     */
    protected void setIV(final int size) {
        // A new Java array is already all zero; the fill only makes that explicit. The array's
        // main effect is to fix the IV length, here size bytes.
        m_iv = new byte[size];
        Arrays.fill(m_iv, (byte) 0);
        IvParameterSpec ivParamterSpec = new IvParameterSpec(m_iv);
        // m_ivGiven stays false. An encrypting engineInit will therefore replace this zero IV with
        // a random one of the same length, while a decrypting init without parameters keeps the
        // zeros.
        initIv(ivParamterSpec);
    }

    /**
     * Initialize the cipher object with an operation mode and a key.
     *
     * @see CipherSpi#engineInit(int,java.security.Key,java.security.SecureRandom)
     */
    @Override
    protected void engineInit(final int opmode, final Key key, final SecureRandom secureRandom) throws InvalidKeyException {
        // clean up
        cleanUp();

        // backup the operation mode
        m_opmode = opmode;

        // an encryption without a given initialisation vector takes a fresh random one
        if (opmode == Cipher.ENCRYPT_MODE && m_iv != null && !m_ivGiven) {
            // The random IV has the length of the current one, e.g. 16 bytes after setIV(16). When
            // m_iv is null, because no IV was ever set, nothing is generated and the mechanism
            // keeps no IV parameter.
            final byte[] iv = new byte[m_iv.length];
            (secureRandom != null ? secureRandom : new SecureRandom()).nextBytes(iv);
            // The generated IV is stored in m_iv, so engineGetIV returns it for the caller to send
            // along with the ciphertext.
            initIv(new IvParameterSpec(iv));
        }
        // The flag is reset on every init. An IV supplied through parameters therefore applies to
        // this init only, and the next encrypting init without parameters draws a new random IV.
        m_ivGiven = false;

        // get the PKCS#11 key
        if (key instanceof PKCS11Key) {
            // The key is only stored here; the session and the token operation come later, in
            // getInitializedSession.
            m_p11Key = (PKCS11Key) key;
        } else if (key instanceof SecretKeySpec) {
            try {
                // A raw SecretKeySpec is converted into a token key through the Generic factory of
                // the provider registered as PKCS11.
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("Generic", "PKCS11");

                SecretKey secretKey = secretKeyFactory.generateSecret((SecretKeySpec) key);

                if (!(secretKey instanceof PKCS11Key)) {
                    throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName());
                }

                m_p11Key = (PKCS11Key) secretKey;

            } catch (Exception e) {
                // Any exception from the lookup or the conversion, including the
                // InvalidKeyException thrown just above, is rethrown as InvalidKeyException with
                // the cause attached.
                throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName(), e);
            }
        } else {
            // Any other key type, such as a software RSA or EC key, is rejected for encryption and
            // decryption.
            throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName());
        }
    }

    /**
     * @see CipherSpi#engineInit(int,java.security.Key,java.security.AlgorithmParameters,java.security.SecureRandom)
     */
    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters algorithmParameters, final SecureRandom secureRandom)
                                                                                                                                              throws InvalidAlgorithmParameterException,
                                                                                                                                              InvalidKeyException {
        // backup the algorithm parameters
        m_algorithmParameters = algorithmParameters;

        // Null parameters skip IV handling but still overwrite m_algorithmParameters, so
        // engineGetParameters then returns null.
        if (algorithmParameters != null) {
            try {
                // getParameterSpec throws InvalidParameterSpecException when the parameters cannot
                // be expressed as an IvParameterSpec; that is reported as
                // InvalidAlgorithmParameterException.
                IvParameterSpec ivParamterSpec = algorithmParameters.getParameterSpec(IvParameterSpec.class);
                if (ivParamterSpec != null) {
                    initIv(ivParamterSpec);
                    // Marking the IV as given stops the key init that follows from replacing it
                    // with a random one.
                    m_ivGiven = true;
                }

            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        // initialize with the key
        engineInit(opmode, key, secureRandom);
    }

    /**
     * @see CipherSpi#engineInit(int,java.security.Key,java.security.spec.AlgorithmParameterSpec,java.security.SecureRandom)
     */
    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec algorithmParameterSpec,
                                                                                                                   final SecureRandom secureRandom)
                                                                                                                                                    throws InvalidAlgorithmParameterException,
                                                                                                                                                    InvalidKeyException {

        // Only an IvParameterSpec is used. Any other spec, or null, is ignored without error, and
        // the stored IV stays in place.
        if (algorithmParameterSpec instanceof IvParameterSpec) {
            IvParameterSpec ivParamterSpec = (IvParameterSpec) algorithmParameterSpec;

            if (ivParamterSpec != null) {
                initIv(ivParamterSpec);
                m_ivGiven = true;
            }
        }

        // Unlike the AlgorithmParameters overload, this path leaves m_algorithmParameters
        // unchanged.
        engineInit(opmode, key, secureRandom);
    }

    /**
     * @param ivParamterSpec
     */
    private void initIv(IvParameterSpec ivParamterSpec) {
        // The IV is copied, so later changes to the caller's array do not reach m_iv. The
        // mechanism carries the IV as its parameter for the next encryptInit or decryptInit.
        final byte[] encryptInitializationVector = ivParamterSpec.getIV();

        m_iv = new byte[encryptInitializationVector.length];
        System.arraycopy(encryptInitializationVector, 0, m_iv, 0, encryptInitializationVector.length);

        InitializationVectorParameters ivParameters = new InitializationVectorParameters(m_iv);

        m_mechanism.setParameters(ivParameters);
    }

    /**
     * Get initialized session.
     *
     * @return session;
     */
    private Session getInitializedSession() {
        // The token operation starts only once per init. The first update or doFinal acquires a
        // session and calls encryptInit or decryptInit with the stored mechanism and key; later
        // calls reuse the same session until cleanUp clears m_initialized.
        if (!m_initialized) {
            SessionPool sessionPool = getSessionPool();

            // A session still held from an earlier operation goes back to the pool before a new
            // one is taken.
            if (m_pooledSession != null) {
                sessionPool.releaseSession(m_pooledSession);
            }

            m_pooledSession = sessionPool.acquireSession(true);

            Session session = m_pooledSession.getSession();

            try {
                switch (m_opmode) {
                case Cipher.ENCRYPT_MODE:
                    session.encryptInit(m_mechanism, m_p11Key.getPKCS11Key());
                    break;
                case Cipher.DECRYPT_MODE:
                    session.decryptInit(m_mechanism, m_p11Key.getPKCS11Key());
                    break;
                }
            } catch (TokenException e) {
                // A token failure surfaces as an unchecked exception and leaves m_initialized
                // false with the session still held. The callers' cleanUp, or the release above on
                // the next attempt, returns it to the pool.
                throw new UnsupportedOperationException(e.getMessage());
            }

            m_initialized = true;
        }

        return m_pooledSession.getSession();
    }

    /**
     * clean-up session.
     */
    private void cleanUp() {
        // Clearing the flag first means the next update or doFinal starts a fresh token operation
        // even when no session was held.
        m_initialized = false;

        if (m_pooledSession == null) {
            return;
        }

        // clean up
        SessionPool sessionPool = getSessionPool();
        // getSessionPool finds the pool through m_p11Key, so this needs the key that acquired the
        // session. For that reason engineInit calls cleanUp before it replaces m_p11Key.
        sessionPool.releaseSession(m_pooledSession);

        m_pooledSession = null;
    }

    /**
     * @see CipherSpi#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        // Returns a session held by an unfinished operation to the pool when the engine is garbage
        // collected.
        cleanUp();

        super.finalize();
    }

    /**
     * engineUpdate
     *
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
     */
    @Override
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {

        // A null input returns an empty array without touching the token, so no session is
        // acquired.
        if (input != null) {
            // The token call takes a whole array, so the requested slice is copied out. E.g.
            // offset 4 and length 16 send input[4] to input[19].
            final byte[] data = new byte[inputLen];

            System.arraycopy(input, inputOffset, data, 0, inputLen);

            try {
                // The first update starts the multi-part operation; each later update in the same
                // operation reuses this session.
                final Session session = getInitializedSession();

                switch (m_opmode) {
                case Cipher.ENCRYPT_MODE:
                    return session.encryptUpdate(data);
                case Cipher.DECRYPT_MODE:
                    return session.decryptUpdate(data);
                }

                // Reached for modes other than encrypt and decrypt.
                throw new UnsupportedOperationException("CipherSpiImpl.engineUpdate(" + m_opmode + ")");
            } catch (TokenException e) {
                // On any failure the session goes back to the pool and the operation is dropped. A
                // later call then starts a new token operation instead of continuing the failed
                // one.
                cleanUp();
                throw new UnsupportedOperationException("CipherSpiImpl.engineUpdate(" + e.getMessage() + ")");
            } catch (RuntimeException e) {
                cleanUp();
                throw e;
            }
        } else {

            return new byte[0];
        }
    }

    /**
     * engineUpdate
     *
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    @Override
    protected int engineUpdate(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset)
                                                                                                                                         throws ShortBufferException {
        // Returns the number of bytes written at outputOffset, which is the length the token
        // returned for this part.
        final byte[] result = engineUpdate(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
     */
    @Override
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen)
                                                                                                 throws BadPaddingException,
                                                                                                 IllegalBlockSizeException {
        // after an update the multi-part operation is running: the input goes in as a last part
        if (m_initialized && input != null) {
            // An update has already started a multi-part operation, so the final input is passed
            // as one more update. The null-input call then takes the encryptFinal or decryptFinal
            // branch, and the two outputs are joined. E.g. 5 bytes from the update and 11 from the
            // final give 16 bytes.
            final byte[] part = engineUpdate(input, inputOffset, inputLen);
            final byte[] last = engineDoFinal(null, 0, 0);
            final byte[] result = Arrays.copyOf(part, part.length + last.length);
            System.arraycopy(last, 0, result, part.length, last.length);
            return result;
        }

        Session session = null;

        try {
            // With no running operation, this starts one with a fresh session.
            session = getInitializedSession();

            // A non-null input here is processed in one call that both starts and finishes a
            // single-part encrypt or decrypt.
            if (input != null) {
                final byte[] data = new byte[inputLen];

                System.arraycopy(input, inputOffset, data, 0, inputLen);

                try {
                    switch (m_opmode) {
                    case Cipher.ENCRYPT_MODE:
                        return session.encrypt(data);
                    case Cipher.DECRYPT_MODE:
                        return session.decrypt(data);
                    }

                    throw new UnsupportedOperationException("CipherSpiImpl.engineDoFinal(" + m_opmode + ")");
                } catch (TokenException e) {
                    e.printStackTrace();
                    throw new UnsupportedOperationException("CipherSpiImpl.engineDoFinal(" + e.getMessage() + ")");
                }
            } else {
                try {
                    // A null input finishes the running multi-part operation. When no update came
                    // before, it starts one and finishes it at once.
                    switch (m_opmode) {
                    case Cipher.ENCRYPT_MODE:
                        return session.encryptFinal();
                    case Cipher.DECRYPT_MODE:
                        return session.decryptFinal();
                    }

                    throw new UnsupportedOperationException("CipherSpiImpl.engineDoFinal(" + m_opmode + ")");
                } catch (TokenException e) {
                    e.printStackTrace();
                    throw new UnsupportedOperationException("CipherSpiImpl.engineDoFinal(" + e.getMessage() + ")");
                }
            }
        } finally {
            // Whatever the outcome, the session is released and the flag cleared. Each doFinal
            // therefore ends the operation, and the next call starts a new one with the same
            // mechanism and key.
            cleanUp();
        }
    }

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
     */
    @Override
    protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset)
                                                                                                                                            throws BadPaddingException,
                                                                                                                                            IllegalBlockSizeException,
                                                                                                                                            ShortBufferException {
        // Returns the byte count written at outputOffset, taken from the array-returning doFinal.
        final byte[] result = engineDoFinal(input, inputOffset, inputLen);
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    @Override
    protected byte[] engineGetIV() {
        // Returns null when no IV was ever set; otherwise returns a copy, so callers cannot change
        // the array held in m_iv.
        if (m_iv == null) {
            return null;
        }

        final byte[] ivCopy = new byte[m_iv.length];

        System.arraycopy(m_iv, 0, ivCopy, 0, m_iv.length);

        return ivCopy;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
     */
    @Override
    protected int engineGetKeySize(final Key key) throws InvalidKeyException {
        // is key of the right type?
        if (!(key instanceof PKCS11Key)) {
            // The size comes from the token key itself. A non-token key, even a SecretKeySpec that
            // engineInit would accept, is rejected here.
            throw new InvalidKeyException("not a PKCS#11 key: " + key.getClass().getName());
        }

        // return key size
        return ((PKCS11Key) key).getKeySize();
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    @Override
    protected int engineGetOutputSize(final int param) {
        // Callers cannot size an output buffer in advance through this engine.
        throw new UnsupportedOperationException("CipherSpiImpl.engineGetOutputSize");
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {

        // Only the AlgorithmParameters form of engineInit stores this value. After an init with an
        // IvParameterSpec or with no parameters, the last stored value, or null, is returned.
        return m_algorithmParameters;

    }

    /**
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        // Mode and padding are fixed by the mechanism given to the constructor, so neither can be
        // changed afterwards.
        throw new UnsupportedOperationException("CipherSpiImpl.engineSetMode(" + mode + ")");
    }

    /**
     * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
     */
    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        throw new UnsupportedOperationException("CipherSpiImpl.engineSetPadding(" + padding + ")");
    }

    /**
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
     */
    @Override
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType)
                                                                                                                   throws NoSuchAlgorithmException,
                                                                                                                   InvalidKeyException {

        // Unwrapping uses a session borrowed for this call alone, independent of any running
        // encrypt or decrypt operation. getSessionPool reads m_p11Key, so an init with the
        // unwrapping key must come first.
        final SessionPool sessionPool = getSessionPool();
        PooledSession pooledSession = null;

        try {
            pooledSession = sessionPool.acquireSession(true);
            final Session session = pooledSession.getSession();
            // The pooled session's properties feed the attribute templates of the key created on
            // the token.
            final Properties properties = pooledSession.getProperties();

            if (wrappedKeyType == Cipher.SECRET_KEY) {
                return unwrapSecretKey(properties, session, wrappedKey, wrappedKeyAlgorithm);
            } else if (wrappedKeyType == Cipher.PRIVATE_KEY) {
                return unwrapPrivateKey(properties, session, wrappedKey, wrappedKeyAlgorithm);
            } else {
                // Key types other than secret and private, such as public keys, are refused.
                throw new UnsupportedOperationException("RSACipherSpiImpl.engineUnwrap(Unknown wrapped key type " + wrappedKeyType + ")");
            }
        } catch (Exception e) {
            // Every failure, including the refused type above, becomes an
            // UnsupportedOperationException carrying only the message.
            throw new UnsupportedOperationException("CipherSpiImpl.engineUnwrap(" + e.getMessage() + ")");
        } finally {
            // The borrowed session goes back to the pool on both success and failure.
            sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Picks a token key type from the upper-cased algorithm name. "AES/", "DES3/" or "DESEDE/",
     * and "CAST128/" or "CAST5/" unwrap into a key object on the token; any other name is
     * decrypted and returned as a software key. E.g. "AES/TOKEN/backup" gives a token AES key
     * labelled "backup".
     */
    private Key unwrapSecretKey(final Properties properties, final Session session, final byte[] wrappedKey, final String wrappedKeyAlgorithm)
                                                                                                                                               throws TokenException,
                                                                                                                                               NoSuchAlgorithmException,
                                                                                                                                               InvalidKeySpecException {
        Key key = null;
        // get session pool configuration
        final SessionPoolConfiguration config = m_p11Key.getSessionPoolConfiguration();
        // "TOKEN" anywhere in the name, matched case-sensitively unlike the type checks, sets the
        // flag that is passed to the template.
        final Boolean token = new Boolean(wrappedKeyAlgorithm.indexOf("TOKEN") != -1);
        final String label = getLabel(wrappedKeyAlgorithm);

        // The checks run in this order, so a name containing both "AES/" and "DES3/" is treated as
        // AES.
        if (wrappedKeyAlgorithm.toUpperCase().indexOf("AES/") != -1) {
            AESSecretKey secretKeyTemplate = new AESSecretKey();

            SecretKeyTemplate.setSecretKeyTemplate(properties, secretKeyTemplate, label, token);

            // The token creates the key from the template and returns an object of the same type.
            // That object is wrapped with the unwrapping key's pool configuration, so the new key
            // uses the same pool.
            secretKeyTemplate = (AESSecretKey) session.unwrapKey(m_mechanism, m_p11Key.getPKCS11Key(), wrappedKey, secretKeyTemplate);

            key = new PKCS11AesSecretKey(secretKeyTemplate, config);

        } else if (wrappedKeyAlgorithm.toUpperCase().indexOf("DES3/") != -1 || wrappedKeyAlgorithm.toUpperCase().indexOf("DESEDE/") != -1) {
            DES3SecretKey secretKeyTemplate = new DES3SecretKey();

            SecretKeyTemplate.setSecretKeyTemplate(properties, secretKeyTemplate, label, token);

            secretKeyTemplate = (DES3SecretKey) session.unwrapKey(m_mechanism, m_p11Key.getPKCS11Key(), wrappedKey, secretKeyTemplate);

            key = new PKCS11Des3SecretKey(secretKeyTemplate, config);
        } else if (wrappedKeyAlgorithm.toUpperCase().indexOf("CAST128/") != -1 || wrappedKeyAlgorithm.toUpperCase().indexOf("CAST5/") != -1) {
            CAST5SecretKey secretKeyTemplate = new CAST5SecretKey();

            SecretKeyTemplate.setSecretKeyTemplate(properties, secretKeyTemplate, label, token);

            secretKeyTemplate = (CAST5SecretKey) session.unwrapKey(m_mechanism, m_p11Key.getPKCS11Key(), wrappedKey, secretKeyTemplate);

            key = new PKCS11Cast5SecretKey(secretKeyTemplate, config);

        } else {
            // get decrypted key bytes
            session.decryptInit(m_mechanism, m_p11Key.getPKCS11Key());
            // For other names, decryptInit and decrypt run once on the borrowed session. The whole
            // algorithm string, label part included, becomes the SecretKeySpec algorithm name.
            final byte[] key_bytes = session.decrypt(wrappedKey);

            // create secret key
            key = new SecretKeySpec(key_bytes, wrappedKeyAlgorithm);
        }

        // return the created key
        return key;
    }

    /**
     * Follows the same pattern for private keys. "RSA/" or "EC/" unwrap into a token key object;
     * otherwise the plaintext is parsed as PKCS#8 by a software KeyFactory named by the text
     * before the first slash.
     */
    private Key unwrapPrivateKey(final Properties properties, final Session session, final byte[] wrappedKey,
                                                                                                             final String wrappedKeyAlgorithm)
                                                                                                                                              throws TokenException,
                                                                                                                                              NoSuchAlgorithmException,
                                                                                                                                              InvalidKeySpecException {
        Key key = null;
        // get session pool configuration
        final SessionPoolConfiguration config = m_p11Key.getSessionPoolConfiguration();
        final Boolean token = new Boolean(wrappedKeyAlgorithm.indexOf("TOKEN") != -1);
        final String label = getLabel(wrappedKeyAlgorithm);

        if (wrappedKeyAlgorithm.toUpperCase().indexOf("RSA/") != -1) {

            RSAPrivateKey privateKeyTemplate = new RSAPrivateKey();

            PrivateKeyTemplate.setPrivateKeyTemplate(properties, privateKeyTemplate, label, token);

            privateKeyTemplate = (RSAPrivateKey) session.unwrapKey(m_mechanism, m_p11Key.getPKCS11Key(), wrappedKey, privateKeyTemplate);

            key = new PKCS11RSAPrivateKey(privateKeyTemplate, config);

        } else if (wrappedKeyAlgorithm.toUpperCase().indexOf("EC/") != -1) {

            ECDSAPrivateKey privateKeyTemplate = new ECDSAPrivateKey();

            PrivateKeyTemplate.setPrivateKeyTemplate(properties, privateKeyTemplate, label, token);

            privateKeyTemplate = (ECDSAPrivateKey) session.unwrapKey(m_mechanism, m_p11Key.getPKCS11Key(), wrappedKey, privateKeyTemplate);

            try {
                key = new PKCS11ECPrivateKey(privateKeyTemplate, config);
            } catch (PKCS11Exception e) {
                // A failure building the EC key object is reported as InvalidKeySpecException,
                // which engineUnwrap turns into UnsupportedOperationException.
                throw new InvalidKeySpecException(e.getMessage(), e);
            }
        } else {
            // get decrypted key bytes
            session.decryptInit(m_mechanism, m_p11Key.getPKCS11Key());
            final byte[] key_bytes = session.decrypt(wrappedKey);

            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key_bytes);
            // E.g. "DSA/imported" asks for a DSA KeyFactory. Without a slash, split returns the
            // whole string, so the full name is used.
            final KeyFactory keyFactory = KeyFactory.getInstance(wrappedKeyAlgorithm.split("/")[0]);
            key = keyFactory.generatePrivate(keySpec);
        }

        // return the created key
        return key;
    }

    /**
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    @Override
    protected byte[] engineWrap(final Key key) throws InvalidKeyException, IllegalBlockSizeException {
        // Wraps with the key from the last init, on a session borrowed for this call. Token keys
        // are wrapped inside the token; software secret, RSA private and EC private keys are
        // exported with getEncoded and encrypted as plain data.
        final SessionPool sessionPool = getSessionPool();
        PooledSession pooledSession = null;

        try {
            pooledSession = sessionPool.acquireSession(true);
            final Session session = pooledSession.getSession();

            if (key instanceof PKCS11Key) {
                final PKCS11Key p11Key = (PKCS11Key) key;
                // Both keys stay on the token; only the wrapped bytes come back.
                return session.wrapKey(m_mechanism, m_p11Key.getPKCS11Key(), p11Key.getPKCS11Key());
            } else if (key instanceof SecretKey) {
                // getEncoded gives raw bytes for secret keys and PKCS#8 for private keys. These
                // are the forms the unwrap fallbacks rebuild with SecretKeySpec and
                // PKCS8EncodedKeySpec.
                final byte[] keyBytes = key.getEncoded();
                session.encryptInit(m_mechanism, m_p11Key.getPKCS11Key());
                return session.encrypt(keyBytes);
            } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
                final byte[] keyBytes = key.getEncoded();
                session.encryptInit(m_mechanism, m_p11Key.getPKCS11Key());
                return session.encrypt(keyBytes);
            } else if (key instanceof ECPrivateKey) {
                final byte[] keyBytes = key.getEncoded();
                session.encryptInit(m_mechanism, m_p11Key.getPKCS11Key());
                return session.encrypt(keyBytes);
            }

            // Public keys and any other key types end here.
            throw new UnsupportedOperationException("CipherSpiImpl.engineWrap(Invalid key algorithm: " + key.getAlgorithm() + ")");
        } catch (TokenException e) {
            // Token errors are reported as InvalidKeyException, with the message trimmed.
            throw new InvalidKeyException("CipherSpiImpl.engineWrap(" + e.getMessage().trim() + ")");
        } finally {
            // The borrowed session goes back to the pool on every path.
            sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * @return session pool.
     * @throws IllegalStateException
     */
    private SessionPool getSessionPool() throws IllegalStateException {
        // get session pool configuration
        final SessionPoolConfiguration config = m_p11Key.getSessionPoolConfiguration();

        // valid configuration found?
        if (config == null) {
            // The pool is looked up through the key's configuration, so m_p11Key must have been
            // set by engineInit first. Every session this engine uses then comes from the pool
            // tied to that key.
            throw new IllegalStateException("Could not get session pool configuration for key: " + m_p11Key);
        }

        // get session pool
        final SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(config);

        // valid session pool found?
        if (sessionPool == null) {
            throw new IllegalStateException("Could not get session pool for key: " + m_p11Key);
        }

        return sessionPool;
    }

    /**
     * Get the unwrapped key label.
     *
     * @param wrappedKeyAlgorithm
     * @return label
     */
    private String getLabel(final String wrappedKeyAlgorithm) {
        // The label is the text after the first "TOKEN/", else after "SESSION/", else after the
        // first slash, all matched case-sensitively. E.g. "RSA/SESSION/tmp" gives "tmp",
        // "AES/mykey" gives "mykey", and "AES" keeps this default.
        String label = "Unwrapped Secret Key";

        int index = wrappedKeyAlgorithm.indexOf("TOKEN/");

        if (index != -1) {
            label = wrappedKeyAlgorithm.substring(index + "TOKEN/".length());
        } else {
            index = wrappedKeyAlgorithm.indexOf("SESSION/");

            if (index != -1) {
                label = wrappedKeyAlgorithm.substring(index + "SESSION/".length());
            } else {
                index = wrappedKeyAlgorithm.indexOf("/");

                if (index != -1) {
                    label = wrappedKeyAlgorithm.substring(index + "/".length());
                }
            }
        }

        return label;
    }
}
