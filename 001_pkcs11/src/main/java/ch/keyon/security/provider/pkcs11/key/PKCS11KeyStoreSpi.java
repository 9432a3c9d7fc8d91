/*
 * Exposes the objects on a PKCS#11 token through the Java KeyStore API. engineLoad reads a
 * Properties stream, not a key store file, and resolves the password through a password file or
 * string encrypter. It then builds a SessionPoolConfiguration and a shared session pool, logs in
 * when a password is given, and copies token keys and certificates into in-memory tables keyed by
 * label or, failing that, CKA_ID. Lookups answer from those tables, while write methods create or
 * destroy token objects through pooled sessions and then update the tables. engineLoad must run
 * first, because the setters check m_initialized and every token access needs the m_config it
 * builds.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.PKCS11PasswordException;
import ch.keyon.security.provider.pkcs11.PKCS11Util;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECPrivateKey;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAPrivateKey;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAPublicKey;
import ch.keyon.security.provider.pkcs11.session.HSMException;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;
import ch.keyon.security.provider.pkcs11.session.SupervisedSession;
import ch.keyon.security.provider.pkcs11.template.PrivateKeyTemplate;
import ch.keyon.security.provider.pkcs11.template.PublicKeyTemplate;
import ch.keyon.security.provider.pkcs11.template.SecretKeyTemplate;
import ch.keyon.security.provider.pkcs11.template.X509PublicKeyCertificateTemplate;
import ch.keyon.security.provider.pkcs11.util.PasswordFile;
import ch.keyon.security.provider.pkcs11.util.StringEncrypter;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;

/**
 * PKCS#11 compatible key store implemenation class.
 */
public class PKCS11KeyStoreSpi extends KeyStoreSpi {
    
    /**
     * Key for the default StringEncrypter that getPassword builds when neither a password file nor
     * an encrypter is set up and no password file property is configured.
     */
    private static String ENC_PASSWORD = "ENC_PASSWORD_PLACEHOLDER";

    /**
     * Turns the user type property into a UserType in engineLoad, and turns that UserType into the
     * boolean login flag that login passes to the session.
     */
    private final UserTypeUtil m_userTypeUtil = new UserTypeUtilImpl();
    
    /** Default number of max open sessions when using a single session pool. */
    public static final String MAX_OPEN_SESSIONS_DEFAULT = "32";

    /** Default timeout in milliseconds to wait for a free session when using a single session pool. */
    public static final String MAX_SESSION_WAIT_DEFAULT = "2000";
    
    /**
     * Key generation mechanism for the temporary DES3 session key that generateSessionSecretKey
     * creates, so wrapUnwrapKey can move a software key onto the token.
     */
    private static final Mechanism DES3_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES3_KEY_GEN);

    /**
     * Keeps only the low eight bits of the serial number byte count, which createCertificate
     * writes as the single ASN.1 length byte.
     */
    private static final int BYTE_MASK = 0xff;
    /**
     * Batch size for each findObjects call. The listing loops keep calling until a batch comes
     * back empty, but findObjects(label, class) calls only once and so returns at most 32 objects.
     */
    private static final int MAX_OBJECTS_TO_FIND = 32;

    /** Name of the pkcs11 configuration property for the alias. */
    public static final String ALIAS_PROPERTY = "ch.keyon.security.provider.pkcs11.Alias";

    /** Name of the pkcs11 configuration property for the pkcs11 module name.*/
    public static final String MODULE_NAME_PROPERTY = "ch.keyon.security.provider.pkcs11.ModuleName";

    /** Name of the pkcs11 configuration property for the use of multi threading.*/
    public static final String MULTIPLE_THREADS_PROPERTY = "ch.keyon.security.provider.pkcs11.MultipleThreads";

    /** Name of the pkcs11 configuration property for the serial number of the token (smartcard).*/
    public static final String TOKEN_SERIAL_NUMBER_PROPERTY = "ch.keyon.security.provider.pkcs11.TokenSerialNumber";

    /** Name of the pkcs11 configuration property for the slot id of the token (smartcard).*/
    public static final String SLOT_ID_PROPERTY = "ch.keyon.security.provider.pkcs11.SlotID";
    
    /** Name of the pkcs11 configuration property for the max number of open session to the hsm.*/
    public static final String MAX_OPEN_SESSIONS_PROPERTY = "ch.keyon.security.provider.pkcs11.MaxOpenSessions";

    /** Name of the pkcs11 configuration property for the max time in milliseconds to wait for a pooled session to become available.*/
    public static final String MAX_SESSION_WAIT_PROPERTY = "ch.keyon.security.provider.pkcs11.MaxSessionsWait";

    /** Name of the pkcs11 configuration property for creating public key sessions objects.*/
    public static final String CREATE_SESSION_PUBLIC_KEYS_PROPERTY = "ch.keyon.security.provider.pkcs11.CreateSessionPublicKeys";

    /** Name of the pkcs11 configuration property for bypassing the CKF_PROTECTED_AUTHENTICATION_PATH token info flag.*/
    public static final String IGNORE_PROTECTED_AUTHENTICATION_FLAG_PROPERTY = "ch.keyon.security.provider.pkcs11.IgnoreProtectedAuthenticationFlag";

    /** Name of the pkcs11 configuration property for the password file.*/
    public static final String PASSWORD_FILE_PROPERTY = "ch.keyon.security.provider.pkcs11.PasswordFile";

    /** Name of the pkcs11 configuration property for the user type (normal user, context specific user) used for login.*/
    public static final String USER_TYPE_PROPERTY = "ch.keyon.security.provider.pkcs11.UserType";

    /** Name of the pkcs11 configuration property for signature DER encoding.*/
    public static final String DER_ENCODE_SIGNATURE_PROPERTY = "ch.keyon.security.provider.pkcs11.DerEncodeSignature";

    /** Name of the pkcs11 configuration property for a read/write session.*/
    public static final String READ_WRITE_SESSION_PROPERTY = "ch.keyon.security.provider.pkcs11.ReadWriteSession";

    /** Name of the pkcs11 configuration property for compairing the key modulus and certificate modulus when a certificate entry is set.*/
    public static final String CHECK_RSA_CERT_MATCH_PROPERTY = "ch.keyon.security.provider.pkcs11.CheckRsaCertificateMatch";

    /** Name of the pkcs11 configuration property for allowing the replacement of certificates that are already in the key store.*/
    public static final String ALLOW_CERT_REPLACE_PROPERTY = "ch.keyon.security.provider.pkcs11.AllowCertificateReplacement";

    /**
     * Key entries by alias, filled from the token by label or CKA_ID and by
     * matchCertificateAndPrivateKey, which can put the same key object under a second alias taken
     * from a matching certificate.
     */
    private Hashtable<String, Key> m_keyEntries = new Hashtable<String, Key>();
    /**
     * Certificate entries by alias, holding PKCS11X509Certificate wrappers around token
     * certificate objects. matchCertificateAndPrivateKey may add a certificate a second time under
     * a key's alias.
     */
    private Hashtable<String, Certificate> m_certificateEntries = new Hashtable<String, Certificate>();
    /**
     * Built lazily by buildCertHashTable and cleared whenever the certificates change, so chain
     * building sees certificates added later.
     */
    private Hashtable<Principal, Certificate> m_certsByPrincipal;
    /**
     * Alias filter parsed from ALIAS_PROPERTY. When it is empty, every object with a label or ID
     * is loaded; otherwise only objects whose alias is in the set reach the tables.
     */
    private HashSet<String> m_aliases = new HashSet<String>();
    /**
     * Set only at the end of a successful engineLoad. Both engineSetKeyEntry overloads and
     * engineSetCertificateEntry refuse to run while it is false.
     */
    private boolean m_initialized = false;

    /**
     * When true, setCertificateEntry creates each certificate's RSA public key as a session object
     * and attaches it to the certificate wrapper.
     */
    private boolean m_createSessionPublicKey = false;

    /**
     * Built in engineLoad. Every SessionPoolManager lookup uses it to find the pool, and every key
     * and certificate wrapper receives it.
     */
    private SessionPoolConfiguration m_config = null;

    /**
     * Configuration read by engineLoad. The template helpers also read it for object attributes,
     * and engineStore writes it back.
     */
    private Properties m_properties;

    /**
     * Cached by getPassword. Once set, it takes precedence over every other way of resolving a
     * password.
     */
    private PasswordFile m_passwordFile = null;
    /**
     * Cached by getPassword, either from the default key or as set earlier. It is used only while
     * no password file has been set up.
     */
    private StringEncrypter m_stringEncrypter = null;

    /**
     * Defaults to a normal user login; engineLoad replaces it from the configuration before login
     * ever runs.
     */
    private UserType m_userType = UserType.NORMAL_USER;
    /**
     * Gate for every method that creates, finds or destroys token objects. Those methods throw
     * when the configuration did not ask for a read/write session.
     */
    private boolean m_readWriteSession = false;
    /**
     * The field starts at true, but engineLoad always overwrites it from the property, whose
     * default there is false.
     */
    private boolean m_checkRsaCertificateMatch = true;
    /**
     * When true, engineSetCertificateEntry skips its duplicate check and createCertificate first
     * destroys token certificates with the same label.
     */
    private boolean m_allowCertReplacement = false;

    /**
     * With a password, logs in and rereads secret and private keys before the lookup, so keys that
     * are hidden until login become visible. Any failure is wrapped in UnrecoverableKeyException
     * with its cause. Without a password, only entries loaded earlier are returned, and an unknown
     * alias yields null.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        if (password != null) {
            try {
                char[] pwd=getPassword(password);
                login(pwd);
                setSecretKeyEntries();
                setPrivateKeyEntries();
                // Runs again after the reload so that newly found private keys also become
                // reachable under the alias of their matching certificate.
                matchCertificateAndPrivateKey();
            } catch (Exception e) {
                UnrecoverableKeyException newE = new UnrecoverableKeyException(e.getMessage());
                newE.initCause(e);
                throw newE;
            }
        }
        return m_keyEntries.get(alias);
    }

    /**
     * Resolves the caller's password into the token PIN, checking in order: a cached PasswordFile,
     * a cached StringEncrypter, PASSWORD_FILE_PROPERTY (which creates and caches a PasswordFile),
     * and finally a default StringEncrypter that is also cached. Because both helpers are cached,
     * the first call fixes the mode for later calls. m_properties must already be set, which
     * engineLoad ensures before its call.
     */
    private char[] getPassword(char[] password) throws IOException {
        char[] pwd = password;
        if (m_passwordFile != null) {
            pwd = m_passwordFile.readPassword(password);
        } else {
            if (m_stringEncrypter != null) {
                try {
                    pwd = m_stringEncrypter.decryptStringWithPrefix(pwd);
                } catch (Exception e) {
                    // Decryption errors become IOException with the cause kept; callers such as
                    // engineGetKey and engineSetKeyEntry rewrap them into their own exception
                    // types.
                    throw new IOException("Could not decrypt password: " + e.getMessage(), e);
                }
            } else {
                String file = m_properties.getProperty(PASSWORD_FILE_PROPERTY);
                if (file != null) {
                    m_passwordFile = new PasswordFile(file);
                    pwd = m_passwordFile.readPassword(password);
                } else {
                    // use default string encrypter
                    try {
                        m_stringEncrypter = new StringEncrypter(ENC_PASSWORD);
                        pwd = m_stringEncrypter.decryptStringWithPrefix(pwd);
                    } catch (Exception e) {
                        throw new IOException("Could not decrypt password: " + e.getMessage(), e);
                    }
                }
            }
        }
        return pwd;
    }

    /**
     * Returns null for trusted certificate entries and unknown aliases. Otherwise the chain goes
     * from the entry's certificate toward the root by looking up each issuer DN among the subject
     * DNs on the token. It stops at a self-signed certificate, a missing issuer or an issuer
     * already in the chain.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        // Under the KeyStore contract a trusted certificate entry has no chain;
        // engineIsCertificateEntry is true only for a CA certificate without a key.
        if (engineIsCertificateEntry(alias)) {
            return null;
        }

        Certificate cert = engineGetCertificate(alias);
        if (cert == null) {
            return null;
        }

        ArrayList<Certificate> chain = new ArrayList<Certificate>();
        chain.add(cert);

        X509Certificate x509cert = (X509Certificate) cert;
        Principal subject = x509cert.getSubjectDN();
        Principal issuer = x509cert.getIssuerDN();

        // Reuses the subject-to-certificate map unless a certificate change has cleared it since
        // the last chain was built.
        buildCertHashTable();

        // Example: a leaf issued by an intermediate that was issued by a self-signed root gives
        // [leaf, intermediate, root]. If the root is not on the token, the chain is [leaf,
        // intermediate]. A self-signed entry gives a chain of one.
        while (!subject.equals(issuer)) {
            Certificate certificate = m_certsByPrincipal.get(issuer);

            // instanceof also rejects null, so a missing issuer ends the loop here, as does an
            // issuer already in the chain (cross-certified issuers).
            if (!(certificate instanceof X509Certificate) || chain.contains(certificate)) {
                break;
            }

            x509cert = (X509Certificate) certificate;

            if (x509cert == null) {
                break;
            }

            // The chain is ordered from the entry's own certificate upward, as the KeyStore API
            // expects.
            chain.add(x509cert);

            subject = x509cert.getSubjectDN();
            issuer = x509cert.getIssuerDN();
        }

        return chain.toArray(new Certificate[chain.size()]);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        // Answers for both trusted and key entries, including aliases that
        // matchCertificateAndPrivateKey added for keys.
        return m_certificateEntries.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // Token objects carry no creation date here, so every alias, even an unknown one, reports
        // the same fixed date instead of null.
        return new Date(0);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certs) throws KeyStoreException {
        // Before engineLoad there is no session configuration, so nothing could reach the token.
        if (m_initialized == false) {
            throw new KeyStoreException("Invalid state: Load key store first.");
        }
        
        // Optional login and reload, as in engineGetKey, so the duplicate check below also sees
        // keys that are hidden until login.
        if (password != null) {
            try {
                char[] pwd=getPassword(password);
                login(pwd);
                setSecretKeyEntries();
                setPrivateKeyEntries();
            } catch (Exception e) {
                KeyStoreException newE = new KeyStoreException(e.getMessage());
                newE.initCause(e);
                throw newE;
            }
        }

        // Keys, unlike certificates, have no replacement setting; an existing alias always stops
        // the import.
        if (m_keyEntries.containsKey(alias)) {
            throw new KeyStoreException("Key already in key store: " + alias);
        }

        // First tries the wrap/unwrap route. Any KeyStoreException from it, including a read-only
        // store, an unsupported key type or a provider failure, falls back to createKey, which
        // writes the key's raw components as a new token object. createKey makes the same
        // read/write check, so a read-only store still fails.
        try {
            wrapUnwrapKey(alias, key);
        }catch (KeyStoreException e) {
            /* continue */
            createKey(alias, key);
        }

        // Certificates are stored only for private keys; a certificate array passed with a secret
        // key is ignored.
        if (key instanceof PrivateKey) {
            if (certs == null) {
                return;
            }
            // Chain certificates go under derived aliases. For alias signer and three certificates
            // the entries are signer, signer_1 and signer_2. Each one passes through
            // engineSetCertificateEntry, so the duplicate and replacement rules and the key match
            // check for certs[0] apply.
            if (certs.length > 0) {
                engineSetCertificateEntry(alias, certs[0]);
                for (int i = 1; i < certs.length; i++) {
                    String chainAlias = alias + '_' + i;
                    engineSetCertificateEntry(chainAlias, certs[i]);
                }
            }
        }
    }

    /**
     * Imports a key by generating a temporary DES3 session key on the token and wrapping the
     * software key with it through the PKCS11 JCE provider. The wrapped bytes are then unwrapped
     * again with the same key, and the key returned by unwrap is stored under the alias. The
     * temporary key is destroyed afterwards whatever the outcome.
     */
    private void wrapUnwrapKey(String alias, Key key) throws KeyStoreException {
        if (m_readWriteSession == false) {
            throw new KeyStoreException("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }

        DES3SecretKey sessionSecretKey = null;
        try {
            sessionSecretKey = generateSessionSecretKey();
            SecretKey wrappingSecretKey = new PKCS11Des3SecretKey(sessionSecretKey, m_config);
            // The transformation is built from the wrapper's algorithm name and always requests
            // CBC with PKCS5 padding from the provider registered as PKCS11.
            Cipher cipher = Cipher.getInstance(wrappingSecretKey.getAlgorithm() + "/CBC/PKCS5Padding","PKCS11");
            cipher.init(Cipher.WRAP_MODE, wrappingSecretKey);
            byte[] wrappedKey = cipher.wrap(key);
            // This string goes to unwrap as the key algorithm argument and combines the key's
            // algorithm, TOKEN and the alias, for example RSA/TOKEN/signer.
            String algorithm = key.getAlgorithm() + "/TOKEN/" + alias;
            cipher.init(Cipher.UNWRAP_MODE, wrappingSecretKey);

            // Only private and secret keys can be unwrapped; a public key reaches the Invalid key
            // type branch, so engineSetKeyEntry falls back to createKey, which also refuses it.
            Key p11Key = null;
            if (key instanceof PrivateKey) {
                p11Key = cipher.unwrap(wrappedKey, algorithm, Cipher.PRIVATE_KEY);
            }
            else if (key instanceof SecretKey) {
                p11Key = cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
            }
            else {
                throw new KeyStoreException("Invalid key type");
            }

            m_keyEntries.put(alias, p11Key);
        } catch (Exception e) {
            // Only the message survives this conversion; the cause is not attached.
            throw new KeyStoreException(e.getMessage());
        } finally {
            // Destroy errors are swallowed so that they never replace the result or the exception
            // of the import itself.
            if (sessionSecretKey != null) {
                try {
                    destroy(sessionSecretKey);
                } catch (Exception e) {
                    //noops
                    e.getMessage();
                }
            }
        }
    }

    /**
     * Fallback import that picks a path by interface: an RSA private key with CRT values, a DSA
     * private key or a secret key. Other keys, such as an RSA private key without CRT values, are
     * refused. The new object is registered through the same entry methods used when loading, so
     * the alias filter and their key type checks apply here as well.
     */
    private void createKey(String alias, Key key) throws KeyStoreException {
        if (key instanceof RSAPrivateCrtKey) {
            iaik.pkcs.pkcs11.objects.PrivateKey privateKey = createRSAPrivateKey(alias, key);
            setPrivateKeyEntry(privateKey, alias);
        } else if (key instanceof DSAPrivateKey) {
            iaik.pkcs.pkcs11.objects.PrivateKey privateKey = createDSAPrivateKey(alias, key);
            setPrivateKeyEntry(privateKey, alias);
        } else if (key instanceof SecretKey) {
            iaik.pkcs.pkcs11.objects.SecretKey secretKey = createSecretKey(alias, key);
            setSecretKeyEntry(secretKey, alias);
        } else {
            throw new KeyStoreException("Invalid key type");
        }
    }

    /**
     * Only AES, DES3/DESede and CAST5/CAST128 get a typed template. Any other algorithm is
     * refused.
     */
    private iaik.pkcs.pkcs11.objects.SecretKey createSecretKey(String alias, Key key) throws KeyStoreException {
        if (m_readWriteSession == false) {
            throw new KeyStoreException("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }

        SecretKey secretKey = (SecretKey) key;

        iaik.pkcs.pkcs11.objects.SecretKey secretKeyTemplate = null;

        // The check is a prefix match on the upper-cased name, so AES variants and the JCE name
        // DESede are accepted. The raw encoded bytes become the key value.
        String algorithm = key.getAlgorithm().toUpperCase();
        if (algorithm.startsWith("AES")) {
            AESSecretKey aesSecretKey = new AESSecretKey();
            aesSecretKey.getValue().setByteArrayValue(secretKey.getEncoded());
            secretKeyTemplate = aesSecretKey;
        }
        else if (algorithm.startsWith("DES3") || algorithm.startsWith("DESEDE")) {
            DES3SecretKey des3SecretKey = new DES3SecretKey();
            des3SecretKey.getValue().setByteArrayValue(secretKey.getEncoded());
            secretKeyTemplate = des3SecretKey;
        }
        else if (algorithm.startsWith("CAST128") || algorithm.startsWith("CAST5")) {
            CAST5SecretKey cast5SecretKey = new CAST5SecretKey();
            cast5SecretKey.getValue().setByteArrayValue(secretKey.getEncoded());
            secretKeyTemplate = cast5SecretKey;
        }
        else {
            throw new KeyStoreException("Key algorithm not supported: " + algorithm);
        }
        // SecretKeyTemplate completes the template from the configuration for this alias after the
        // key value is set and before the object is created.
        SecretKeyTemplate.setSecretKeyTemplate(m_properties, secretKeyTemplate, alias, true);

        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        try {
            pooledSession = sessionPool.acquireSession(true);
            // The object returned by createObject, not the template, refers to the new token
            // object, so it replaces the local variable.
            secretKeyTemplate = (iaik.pkcs.pkcs11.objects.SecretKey) pooledSession.getSession().createObject(secretKeyTemplate);
        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
        } finally {
            sessionPool.releaseSession(pooledSession);
        }
        return secretKeyTemplate;
    }

    /**
     * Builds an RSA private key template from every CRT component, each written as an unsigned
     * big-endian byte array, and creates it on the token through a pooled read/write session.
     */
    private RSAPrivateKey createRSAPrivateKey(String alias, Key key) throws KeyStoreException {
        if (m_readWriteSession == false) {
            throw new KeyStoreException("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }

        // A key that implements RSAPrivateCrtKey but names another algorithm raises an unchecked
        // exception, which passes through engineSetKeyEntry uncaught.
        String algorithm = key.getAlgorithm().toUpperCase();
        if (algorithm.startsWith("RSA")) {
            RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) key;

            RSAPrivateKey rsaPrivateKeyTemplate = new RSAPrivateKey();
            PrivateKeyTemplate.setPrivateKeyTemplate(m_properties, rsaPrivateKeyTemplate, alias, true);

            byte[] modulus = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getModulus());
            rsaPrivateKeyTemplate.getModulus().setByteArrayValue(modulus);
            byte[] privateExponent = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrivateExponent());
            rsaPrivateKeyTemplate.getPrivateExponent().setByteArrayValue(privateExponent);
            byte[] publicExponent = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPublicExponent());
            rsaPrivateKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);
            // The primes, prime exponents and coefficient are requested at half the modulus byte
            // length. For a 2048-bit modulus of 256 bytes, each of the five is requested at 128
            // bytes.
            byte[] prime1 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeP(), modulus.length/2);
            rsaPrivateKeyTemplate.getPrime1().setByteArrayValue(prime1);
            byte[] prime2 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeQ(), modulus.length/2);
            rsaPrivateKeyTemplate.getPrime2().setByteArrayValue(prime2);
            byte[] exp1 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeExponentP(), modulus.length/2);
            rsaPrivateKeyTemplate.getExponent1().setByteArrayValue(exp1);
            byte[] exp2 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeExponentQ(), modulus.length/2);
            rsaPrivateKeyTemplate.getExponent2().setByteArrayValue(exp2);
            byte[] coefficient = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getCrtCoefficient(), modulus.length/2);
            rsaPrivateKeyTemplate.getCoefficient().setByteArrayValue(coefficient);

            SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
            PooledSession pooledSession = null;
            try {
                pooledSession = sessionPool.acquireSession(true);
                rsaPrivateKeyTemplate = (RSAPrivateKey) pooledSession.getSession().createObject(rsaPrivateKeyTemplate);
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage());
            } finally {
                sessionPool.releaseSession(pooledSession);
            }
            return rsaPrivateKeyTemplate;
        }
        else {
            throw new UnsupportedOperationException("Key algorithm not supported.");
        }
    }

    /**
     * Builds a DSA private key template from the domain parameters G, P and Q and the private
     * value X, each unsigned and unpadded, and creates it on the token.
     */
    private iaik.pkcs.pkcs11.objects.DSAPrivateKey createDSAPrivateKey(String alias, Key key) throws KeyStoreException {
        if (m_readWriteSession == false) {
            throw new KeyStoreException("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }

        String algorithm = key.getAlgorithm().toUpperCase();
        if (algorithm.startsWith("DSA")) {
            DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) key;

            iaik.pkcs.pkcs11.objects.DSAPrivateKey dsaPrivateKeyTemplate = new iaik.pkcs.pkcs11.objects.DSAPrivateKey();
            PrivateKeyTemplate.setPrivateKeyTemplate(m_properties, dsaPrivateKeyTemplate, alias, true);

            DSAParams dsaParams = dsaPrivateKey.getParams();

            byte[] base = PKCS11Util.unsignedBigIntegerToByteArray(dsaParams.getG());
            dsaPrivateKeyTemplate.getBase().setByteArrayValue(base);
            byte[] prime = PKCS11Util.unsignedBigIntegerToByteArray(dsaParams.getP());
            dsaPrivateKeyTemplate.getPrime().setByteArrayValue(prime);
            byte[] subprime = PKCS11Util.unsignedBigIntegerToByteArray(dsaParams.getQ());
            dsaPrivateKeyTemplate.getSubprime().setByteArrayValue(subprime);
            byte[] value = PKCS11Util.unsignedBigIntegerToByteArray(dsaPrivateKey.getX());
            dsaPrivateKeyTemplate.getValue().setByteArrayValue(value);

            SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
            PooledSession pooledSession = null;
            try {
                pooledSession = sessionPool.acquireSession(true);
                dsaPrivateKeyTemplate = (iaik.pkcs.pkcs11.objects.DSAPrivateKey) pooledSession.getSession().createObject(dsaPrivateKeyTemplate);
            } catch (Exception e) {
                throw new KeyStoreException(e.getMessage());
            } finally {
                sessionPool.releaseSession(pooledSession);
            }
            return dsaPrivateKeyTemplate;
        }
        else {
            throw new UnsupportedOperationException("Key algorithm not supported.");
        }
    }

    /**
     * Creates an X.509 certificate object on the token and registers its wrapper under the alias.
     * When matching is enabled and the alias already has a key, the certificate must match that
     * key first. When replacement is allowed, token certificates with the same label are destroyed
     * before the new one is created.
     */
    private void createCertificate(String alias, X509Certificate certificate) throws KeyStoreException {
        if (m_readWriteSession == false) {
            throw new KeyStoreException("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }
        
        //Match private key and certificate
        if (m_checkRsaCertificateMatch){
            if (m_keyEntries.containsKey(alias)) {
                if (doesMatch(m_keyEntries.get(alias), certificate) == false){
                    throw new KeyStoreException("Certificate does not match private key.");
                };
            }
        }
        
        X509PublicKeyCertificate x509PublicKeyCertificateTemplate = new X509PublicKeyCertificate();

        byte[] encodedSubject = certificate.getSubjectX500Principal().getEncoded();
        byte[] encodedIssuer = certificate.getIssuerX500Principal().getEncoded();
        BigInteger serial = certificate.getSerialNumber();

        // The serial is stored as a DER INTEGER: tag 2, one length byte, then the two's complement
        // bytes. Example: serial 4660 (0x1234) gives 02 02 12 34, and serial 128 gives 02 02 00
        // 80, because toByteArray adds a sign byte.
        byte tag=2; //ASN.1 Integer
        byte[] serialBytes=serial.toByteArray();
        byte len = (byte) (BYTE_MASK & serialBytes.length);

        if (m_allowCertReplacement) {
            // Delete existing cert if present
            try {
                // The search matches token certificate objects whose label equals the alias, so a
                // certificate found only by CKA_ID is not removed here.
                iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(alias, iaik.pkcs.pkcs11.objects.Object.ObjectClass.CERTIFICATE);
                destroy(objects);
            } catch (PKCS11Exception | TokenException e) {
                throw new KeyStoreException(e.getMessage());
            }
        }
        
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            buffer.write(tag); //Tag
            buffer.write(len);
            buffer.write(serialBytes);
            
            byte[] asn1Serial=buffer.toByteArray();
            // The template helper runs before the serial, subject, issuer and value attributes are
            // set, so those four come from the certificate itself.
            X509PublicKeyCertificateTemplate.setX509PublicKeyCertificateTemplate(m_properties, x509PublicKeyCertificateTemplate, alias, true);
            x509PublicKeyCertificateTemplate.getSerialNumber().setByteArrayValue(asn1Serial);
            x509PublicKeyCertificateTemplate.getSubject().setByteArrayValue(encodedSubject);
            x509PublicKeyCertificateTemplate.getIssuer().setByteArrayValue(encodedIssuer);
            x509PublicKeyCertificateTemplate.getValue().setByteArrayValue(certificate.getEncoded());
            pooledSession = sessionPool.acquireSession(true);
            x509PublicKeyCertificateTemplate = (X509PublicKeyCertificate) pooledSession.getSession().createObject(x509PublicKeyCertificateTemplate);
            // Registration goes through the alias filter and, if configured, the session public
            // key step, so a filtered alias is written to the token but gets no table entry.
            setCertificateEntry(x509PublicKeyCertificateTemplate, alias);
        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
        } finally {
            sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Always parses the bytes as a PKCS#8 RSA private key, so other key algorithms fail. The
     * parsed key goes to the other overload with a null password, so no login or reload happens.
     * Every failure, including a duplicate alias, becomes a KeyStoreException carrying only the
     * message.
     */
    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] certs) throws KeyStoreException {
        if (m_initialized == false) {
            throw new KeyStoreException("Invalid state: Load key store first.");
        }

        try{
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            engineSetKeyEntry(alias, privateKey, null, certs);

        } catch (Exception e) {
            throw new KeyStoreException(e.getMessage());
        }
    }

    /**
     * Accepts only X.509 certificates. The duplicate check runs only when replacement is off; when
     * it is on, createCertificate destroys the existing token certificate with this label before
     * writing the new one.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (m_initialized == false) {
            throw new KeyStoreException("Invalid state: Load key store first.");
        }

        if (cert instanceof X509Certificate) {
            X509Certificate certificate = (X509Certificate) cert;
            if (m_allowCertReplacement == false) {
                if (m_certificateEntries.containsKey(alias)) {
                    throw new KeyStoreException("Certificate already in key store: " + alias);
                }
            }

            createCertificate(alias, certificate);

        } else {
            throw new KeyStoreException("Invalid certificate type: " + cert.getType());
        }
    }

    /**
     * Removes the alias from both tables and destroys token objects labelled with it across the
     * certificate, public key, private key and secret key classes. Each class lookup returns at
     * most 32 objects. Any failure is reported as one KeyStoreException naming the alias.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        iaik.pkcs.pkcs11.objects.Object[] objects = null;
        try {
            // Delete all objects
            m_certificateEntries.remove(alias);
            // Dropping the cached subject map makes the next chain build leave out the removed
            // certificate.
            m_certsByPrincipal = null;

            objects = findObjects(alias, iaik.pkcs.pkcs11.objects.Object.ObjectClass.CERTIFICATE);
            for (int i=0;i<objects.length;i++){
                destroy(objects[i]);
            }
            m_keyEntries.remove(alias);

            objects = findObjects(alias, iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
            for (int i=0;i<objects.length;i++){
                destroy(objects[i]);
            }
            objects = findObjects(alias, iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
            for (int i=0;i<objects.length;i++){
                destroy(objects[i]);
            }
            objects = findObjects(alias, iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
            for (int i=0;i<objects.length;i++){
                destroy(objects[i]);
            }

        } catch (Exception e) {
            throw new KeyStoreException("Could not delete entry: "+alias+"; "+e.getMessage());
        }
    }

    /**
     * Copies both tables into one Hashtable so that an alias holding a key and a certificate
     * appears once, and so that later changes to the tables do not affect the returned
     * enumeration.
     */
    @Override
    public Enumeration<String> engineAliases() {
        Hashtable<String,Object> aliases=new Hashtable<String,Object>(m_keyEntries);
        aliases.putAll(m_certificateEntries);
        return aliases.keys();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        if (m_keyEntries.containsKey(alias)) {
            return true;
        }
        if (m_certificateEntries.containsKey(alias)) {
            return true;
        }
        return false;
    }

    /**
     * Counts the union of aliases; for example, keys {a, b} and certificates {b, c} give 3.
     */
    @Override
    public int engineSize() {
        Hashtable<String,Object> aliases=new Hashtable<String,Object>(m_keyEntries);
        aliases.putAll(m_certificateEntries);
        return aliases.size();
    }

    /**
     * True when the alias has a key, or when its certificate is an end-entity certificate even
     * without a key on the token.
     */
    @Override
    public boolean engineIsKeyEntry(String alias) {
        if (m_keyEntries.get(alias)==null) {
            return isEndEntityCertificate(m_certificateEntries.get(alias));
        } else {
            return true;
        }
    }

    /**
     * True only for a CA certificate with no key under the same alias, so for every alias this
     * result and engineIsKeyEntry are never both true.
     */
    @Override
    public boolean engineIsCertificateEntry(String alias) {
        if (m_certificateEntries.get(alias)==null) {
            return false;
        }else if (m_keyEntries.get(alias)!= null) {
            return false;
        }
        return !isEndEntityCertificate(m_certificateEntries.get(alias));
    }

    private boolean isEndEntityCertificate(Certificate cert){
        if (!(cert instanceof X509Certificate)) {
            return false;
        }
        X509Certificate x509Cert=(X509Certificate) cert;
        // getBasicConstraints returns -1 for a certificate that is not a CA, which is what makes
        // it an end entity here.
        return (x509Cert.getBasicConstraints() == -1);
    }

    /**
     * Finds an alias by comparing DER encodings. When the same certificate sits under several
     * aliases, as matchCertificateAndPrivateKey can arrange, the Hashtable enumeration order
     * decides which one is returned. Any exception, including a null argument, yields null.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            byte[] data=cert.getEncoded();

            Enumeration<String> aliases = m_certificateEntries.keys();
            String alias;
            Certificate certificate;
            while(aliases.hasMoreElements()){
                alias=aliases.nextElement();
                certificate=m_certificateEntries.get(alias);
                if (Arrays.equals(certificate.getEncoded(),data)){
                    return alias;
                }
            }
        } catch (Exception e) {
            // NOOP
            e.getMessage();
        }
        return null;
    }

    /**
     * Writes only the configuration properties, with a header line, and ignores the password.
     * Token objects are not serialized; before a load nothing is written.
     */
    @Override
    public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (m_properties != null) {
            m_properties.store(outputStream, "PKCS11 configuration");
        }
    }

    /**
     * The stream must hold the configuration properties; a null stream is refused here instead of
     * creating an empty store. Password resolution runs even when the password is null, and the
     * properties must be loaded before it because getPassword reads them.
     */
    @Override
    public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (inputStream == null) {
            throw new IOException("unable to load key store: input stream = null");
        }
        m_properties = new Properties();
        m_properties.load(inputStream);
        char[] pwd=getPassword(password);
        
        String aliasesString = m_properties.getProperty(ALIAS_PROPERTY);
        if (aliasesString != null) {
            // Comma-separated and trimmed, so "a, b" gives {a, b}. Nothing clears the set here, so
            // aliases from an earlier load stay in effect.
            String[] aliases = aliasesString.split(",");
            for (int i = 0; i < aliases.length; i++) {
                m_aliases.add(aliases[i].trim());
            }
        }

        String filename = m_properties.getProperty(MODULE_NAME_PROPERTY);
        if (filename == null) {
            throw new IOException("unable to load pkcs#11 module: module name not defined");
        }
        String multipleThreadsString = m_properties.getProperty(MULTIPLE_THREADS_PROPERTY, "true");
        Boolean multipleThreads = Boolean.valueOf(multipleThreadsString);

        String tokenSerialNumber = m_properties.getProperty(TOKEN_SERIAL_NUMBER_PROPERTY);

        // Accepts decimal or a lowercase 0x hex prefix: "0x1A" gives 26 and "5" gives 5. When the
        // property is absent, -1 is passed on. Unparseable text throws an unchecked
        // NumberFormatException.
        String slotIdString = m_properties.getProperty(SLOT_ID_PROPERTY, "-1");
        int slotId = 0;
        if (slotIdString.startsWith("0x")) {
            slotIdString = StringUtils.substring(slotIdString, 2);
            slotId = Integer.parseInt(slotIdString, 16);
        } else {
            slotId = Integer.parseInt(slotIdString);
        }

        m_userType = m_userTypeUtil.getUserType(m_properties);
        
        // The numeric settings fall back to the public defaults (32 sessions, 2000 ms) and are
        // parsed the same way, so unparseable text throws unchecked.
        String maxOpenSessionsString = m_properties.getProperty(MAX_OPEN_SESSIONS_PROPERTY, MAX_OPEN_SESSIONS_DEFAULT);
        int maxOpenSessions = Integer.parseInt(maxOpenSessionsString);

        String maxSessionWaitString = m_properties.getProperty(MAX_SESSION_WAIT_PROPERTY, MAX_SESSION_WAIT_DEFAULT);
        int maxSessionWait = Integer.parseInt(maxSessionWaitString);

        String createSessionPublicKeyString = m_properties.getProperty(CREATE_SESSION_PUBLIC_KEYS_PROPERTY, "false");
        m_createSessionPublicKey = Boolean.parseBoolean(createSessionPublicKeyString);

        String ignoreProtectedAuthenticationPathFlagString = m_properties.getProperty(IGNORE_PROTECTED_AUTHENTICATION_FLAG_PROPERTY, "true");
        boolean ignoreProtectedAuthenticationPathFlag = Boolean.parseBoolean(ignoreProtectedAuthenticationPathFlagString);

        String derEncodeSignatureString = m_properties.getProperty(DER_ENCODE_SIGNATURE_PROPERTY, "true");
        boolean derEncodeSignatureflag = Boolean.parseBoolean(derEncodeSignatureString);

        String readWriteSessionString = m_properties.getProperty(READ_WRITE_SESSION_PROPERTY, "false");
        m_readWriteSession = Boolean.parseBoolean(readWriteSessionString);

        // The defaults differ by flag: signature DER encoding and ignoring the protected
        // authentication flag are on, while read/write, certificate matching and replacement are
        // off.
        String checkRsaCertificateMatch = m_properties.getProperty(CHECK_RSA_CERT_MATCH_PROPERTY, "false");
        m_checkRsaCertificateMatch = Boolean.parseBoolean(checkRsaCertificateMatch);

        String allowCertReplacement = m_properties.getProperty(ALLOW_CERT_REPLACE_PROPERTY, "false");
        m_allowCertReplacement = Boolean.parseBoolean(allowCertReplacement);

        // The configuration carries the resolved PIN, not the caller's raw password.
        m_config = new SessionPoolConfiguration(filename, multipleThreads.booleanValue(), tokenSerialNumber, slotId, pwd, ignoreProtectedAuthenticationPathFlag, maxOpenSessions, maxSessionWait, m_readWriteSession, m_userType, derEncodeSignatureflag);

        SessionPoolManager sessionPoolManager = SessionPoolManager.getInstance();
        try {
            // Private objects need a login, so keys are read only when a password is given, while
            // certificates are always read. A wrong PIN is rethrown unchanged; other failures
            // become IOException with the cause kept.
            sessionPoolManager.createSessionPool(m_properties, m_config);
            if (password != null) {
                login(pwd);
                setSecretKeyEntries();
                setPrivateKeyEntries();
            }
            setCertificateEntries();
        }catch (PKCS11PasswordException e) {
            // password is wrong. rethrow exception
            throw e;
        } catch (Exception e) {
            IOException newE = new IOException(e.getMessage());
            newE.initCause(e);
            throw newE;
        }
        // Matching runs only after both tables are filled. m_initialized is set last, so a failed
        // load leaves the setters refusing to run.
        matchCertificateAndPrivateKey();
        m_initialized = true;
    }

    /**
     * Takes every session of the pool so that no other thread uses one during login, and logs in
     * on the first session only. The PKCS#11 login state is shared by all of an application's
     * sessions with a token. Login is skipped when the session is already in a user state, and all
     * sessions are released in every case.
     */
    private void login(char[] password) throws PKCS11PasswordException, HSMException {
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        List<PooledSession> pooledSessions = null;
        try {
            pooledSessions = sessionPool.acquireAllSessions();
            // An empty list means no session could be obtained, and that is reported as an HSM
            // error rather than ignored.
            if (pooledSessions.isEmpty()) {
                throw new HSMException("Could not login to HSM. Could not acquire a session.");
            }
            PooledSession pooledSession = pooledSessions.get(0);
            SupervisedSession session = pooledSession.getSession();

            try {
                boolean userType = m_userTypeUtil.getSessionLoginValueForUserType(m_userType);
                State sessionState = session.getSessionInfo().getState();
                if (sessionState.equals(State.RO_PUBLIC_SESSION) || sessionState.equals(State.RW_PUBLIC_SESSION)){
                    session.login(userType, password);
                }
            }catch (Exception e){
                // Errors are sorted by the text of the message: an incorrect PIN becomes
                // PKCS11PasswordException, user already logged in counts as success, and anything
                // else becomes HSMException, with an existing HSMException passed through as it
                // is.
                String error = e.getMessage();
                if (error.indexOf("CKR_PIN_INCORRECT") >= 0){
                    throw new PKCS11PasswordException("Given PIN for token is wrong: " + e.getMessage());
                }else if (error.indexOf("CKR_USER_ALREADY_LOGGED_IN") >= 0){
                    return;
                }
                if (e instanceof HSMException){
                    throw (HSMException)e;
                }
                throw new HSMException("Error logging into HSM: "+e.getMessage(), e);
            }
        }finally {
            sessionPool.releaseAllSessions(pooledSessions);
        }
    }

    /**
     * Cross-links keys and certificates stored under different aliases. A private key whose alias
     * has no certificate takes the first matching certificate in enumeration order, and the pair
     * is registered under both aliases. Example: key k1 and certificate c1 with the same modulus
     * give keys {k1, c1} and certificates {c1, k1}. Secret keys are skipped.
     */
    private void matchCertificateAndPrivateKey() {
        Set<String> keySet = m_keyEntries.keySet();
        Set<String> certSet = m_certificateEntries.keySet();

        // New pairs are collected in separate tables and merged after the loops, so the iterations
        // never modify the tables they are walking.
        Hashtable<String, Key> newKeyEntries = new Hashtable<String, Key>();
        Hashtable<String, Certificate> newCertEntries = new Hashtable<String, Certificate>();

        Iterator<String> keyIterator = keySet.iterator();
        while (keyIterator.hasNext()) {
            String keyAlias = keyIterator.next();
            if (m_certificateEntries.containsKey(keyAlias)) {
                continue;
            }
            Key p11Key = m_keyEntries.get(keyAlias);
            if (p11Key instanceof PKCS11PrivateKey) {
                PKCS11PrivateKey p11PrivateKey = (PKCS11PrivateKey) p11Key;

                Iterator<String> certIterator = certSet.iterator();
                while (certIterator.hasNext()) {
                    String certAlias = certIterator.next();
                    Certificate p11Cert = m_certificateEntries.get(certAlias);
                    if (doesMatch(p11PrivateKey, p11Cert)) {
                        newKeyEntries.put(certAlias, p11Key);
                        newCertEntries.put(keyAlias, p11Cert);
                        break;
                    }
                }
            }
        }

        m_keyEntries.putAll(newKeyEntries);
        m_certificateEntries.putAll(newCertEntries);
        // The certificate table may have changed, so the subject map is rebuilt on the next chain
        // request.
        m_certsByPrincipal = null;
    }

    /**
     * RSA keys are matched by modulus. Other PKCS11Key objects are matched by their CKA_ID text,
     * which only a PKCS11X509Certificate has, so a software certificate does not match them.
     */
    private boolean doesMatch(Key key, Certificate certificate) {
        if ((key == null) || (certificate == null)) {
            return false;
        }

        // match modulus
        if (key instanceof PKCS11RSAPrivateKey) {
            // For RSA the certificate's public key must also be RSA, and the two moduli must be
            // equal.
            PublicKey publicKey = certificate.getPublicKey();
            if (!(publicKey instanceof RSAPublicKey)) {
                return false;
            }
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            PKCS11RSAPrivateKey rsaPrivateKey = (PKCS11RSAPrivateKey) key;
            return (rsaPublicKey.getModulus().equals(rsaPrivateKey.getModulus()));
        } else if (key instanceof PKCS11Key && certificate instanceof PKCS11X509Certificate) {
            PKCS11X509Certificate pkcs11x509Certificate = (PKCS11X509Certificate) certificate;
            PKCS11Key pkcs11Key = (PKCS11Key) key;

            // Both IDs are compared as trimmed text built from the raw CKA_ID bytes, and a missing
            // ID on either side means no match.
            String keyId = getId(pkcs11Key.getPKCS11Key());
            String certId = getId(pkcs11x509Certificate.getPKCS11Certificate());
            if ((keyId == null) || (certId == null)) {
                return false;
            }

            return (keyId.equals(certId));
        } else {
            // TODO other private keys
            return false;
        }
    }

    /**
     * Returns null when the label is missing or empty. The label is trimmed, so a label of spaces
     * only gives an empty string, not null.
     */
    private String getLabel(Storage storage) {
        char[] label = storage.getLabel().getCharArrayValue();
        if ((label == null) || (label.length == 0)) {
            return null;
        }
        return new String(label).trim();
    }

    /**
     * Scans the attributes set on the object for CKA_ID with a byte array value and turns it into
     * text with the platform charset, trimmed. Without such an attribute, or for a null object,
     * the result is null.
     */
    private String getId(Storage storage) {
        if (storage == null) {
            return null;
        }

        Vector<?> attributes = storage.getSetAttributes();
        for (int i = 0; i < attributes.size(); i++) {
            CK_ATTRIBUTE attribute = (CK_ATTRIBUTE) attributes.get(i);
            if ((attribute.type == Attribute.ID.longValue()) && (attribute.pValue instanceof byte[])) {
                byte[] id = (byte[]) attribute.pValue;
                return new String(id).trim();
            }
        }
        return null;
    }

    /**
     * Lists every X.509 public key certificate visible to one pooled session, in batches of 32
     * until a batch is empty, then wraps them after the session is released. Without a login only
     * public objects are visible, which is why engineLoad can call this without a password.
     */
    private void setCertificateEntries() throws TokenException, CertificateException {
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        Object x509PublicKeyCertificates[] = new Object[0];
        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();
            X509PublicKeyCertificate x509PublicKeyCertificatesTemplate = new X509PublicKeyCertificate();
            session.findObjectsInit(x509PublicKeyCertificatesTemplate);
            Vector<Object> certificates = new Vector<Object>();
            while (true) {
                x509PublicKeyCertificates = session.findObjects(MAX_OBJECTS_TO_FIND);
                if (x509PublicKeyCertificates.length == 0) {
                    break;
                }
                for (int i = 0; i < x509PublicKeyCertificates.length; i++) {
                    certificates.add(x509PublicKeyCertificates[i]);
                }
            }
            x509PublicKeyCertificates = certificates.toArray();
            session.findObjectsFinal();
        } finally {
            sessionPool.releaseSession(pooledSession);
        }

        setCertificates(x509PublicKeyCertificates);
    }

    /**
     * Each alias is the label, or the CKA_ID if there is no label. Objects with neither are
     * dropped, and when two objects share an alias, the later one overwrites the earlier.
     */
    private void setCertificates(Object[] x509PublicKeyCertificates) throws CertificateException, TokenException {
        for (int i = 0; i < x509PublicKeyCertificates.length; i++) {
            if( x509PublicKeyCertificates[i] instanceof X509PublicKeyCertificate){
                X509PublicKeyCertificate certificate = (X509PublicKeyCertificate) x509PublicKeyCertificates[i];
                String alias = getLabel(certificate);
                if (alias == null) {
                    alias = getId(certificate);
                }
                setCertificateEntry(certificate, alias);
            }
        }
    }

    /**
     * Applies the alias filter, wraps the token object and invalidates the subject map. With
     * session public keys enabled, it stores the RSA public key as a session object. That step
     * requires a read/write store and an RSA key, and its failure aborts the caller as a
     * CertificateException.
     */
    private void setCertificateEntry(X509PublicKeyCertificate certificate, String alias) throws CertificateException, TokenException {
        if ((alias == null) || (!m_aliases.isEmpty() && !m_aliases.contains(alias))) {
            return;
        }
        PKCS11X509Certificate x509Certificate = new PKCS11X509Certificate(certificate, m_config);
        m_certificateEntries.put(alias, x509Certificate);
        m_certsByPrincipal = null;

        PublicKey publicKey = x509Certificate.getPublicKey();
        if (m_createSessionPublicKey) {
            try{
                PKCS11PublicKey p11PublicKey = storePublicKey(alias, publicKey, false);
                x509Certificate.setPublicKey(p11PublicKey);
            }catch (PKCS11Exception e) {
                throw new CertificateException(e.getMessage());
            }
        }
    }

    /**
     * Lists every private key object visible to one pooled session, in batches of 32, and
     * registers them after the session is released. Private keys are usually visible only after
     * login, so callers run login first.
     */
    private void setPrivateKeyEntries() throws TokenException {
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        Object privateKeys[] = new Object[0];
        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();
            iaik.pkcs.pkcs11.objects.PrivateKey privateKeyTemplate = new iaik.pkcs.pkcs11.objects.PrivateKey();
            session.findObjectsInit(privateKeyTemplate);
            Vector<Object> keys = new Vector<Object>();
            while (true) {
                privateKeys = session.findObjects(MAX_OBJECTS_TO_FIND);
                if (privateKeys.length == 0) {
                    break;
                }
                for (int i = 0; i < privateKeys.length; i++) {
                    keys.add(privateKeys[i]);
                }
            }
            privateKeys = keys.toArray();
            session.findObjectsFinal();
        } finally {
            sessionPool.releaseSession(pooledSession);
        }

        setPrivateKeys(privateKeys);
    }

    /**
     * Aliases are chosen as for certificates: label first, CKA_ID second, and objects with neither
     * are skipped.
     */
    private void setPrivateKeys(Object[] privateKeys) {
        for (int i = 0; i < privateKeys.length; i++) {
            if (privateKeys[i] instanceof iaik.pkcs.pkcs11.objects.PrivateKey) {
                iaik.pkcs.pkcs11.objects.PrivateKey key = (iaik.pkcs.pkcs11.objects.PrivateKey) privateKeys[i];

                String alias = getLabel(key);
                if (alias == null) {
                    alias = getId(key);
                }
                setPrivateKeyEntry(key, alias);
            }
        }
    }

    /**
     * Only RSA and ECDSA keys get wrappers; any other private key type is left out of the table
     * without an error.
     */
    private void setPrivateKeyEntry(iaik.pkcs.pkcs11.objects.PrivateKey key, String alias) {
        if ((alias == null) || (!m_aliases.isEmpty() && !m_aliases.contains(alias))) {
            return;
        }
        if (key instanceof RSAPrivateKey) {
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) key;
            PKCS11RSAPrivateKey p11PrivateKey = new PKCS11RSAPrivateKey(rsaPrivateKey, m_config);
            m_keyEntries.put(alias, p11PrivateKey);
        }else if (key instanceof ECDSAPrivateKey) {
            ECDSAPrivateKey ecdsaPrivateKey = (ECDSAPrivateKey) key;
            PKCS11ECPrivateKey p11PrivateKey;
            try {
                p11PrivateKey = new PKCS11ECPrivateKey(ecdsaPrivateKey, m_config);
                m_keyEntries.put(alias, p11PrivateKey);
            } catch (PKCS11Exception e) {
                // A failing EC wrapper is only printed, so that key is missing from the table and
                // loading goes on.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same batched listing as for private keys, but for secret key objects, registered through
     * setSecretKeys once the session is released.
     */
    private void setSecretKeyEntries() throws TokenException {
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        Object secretKeys[] = new Object[0];
        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();
            iaik.pkcs.pkcs11.objects.SecretKey secretKeyTemplate = new iaik.pkcs.pkcs11.objects.SecretKey();
            session.findObjectsInit(secretKeyTemplate);

            ArrayList<Object> keys = new ArrayList<Object>();
            while (true) {
                secretKeys = session.findObjects(MAX_OBJECTS_TO_FIND);
                if (secretKeys.length == 0) {
                    break;
                }
                for (int i = 0; i < secretKeys.length; i++) {
                    keys.add(secretKeys[i]);
                }
            }
            secretKeys = keys.toArray();
            session.findObjectsFinal();
        } finally {
            sessionPool.releaseSession(pooledSession);
        }

        setSecretKeys(secretKeys);
    }

    /**
     * Aliases follow the label, then CKA_ID, rule; unlabelled objects without an ID are skipped.
     */
    private void setSecretKeys(Object[] secretKeys) {
        for (int i = 0; i < secretKeys.length; i++) {
            if (secretKeys[i] instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
                iaik.pkcs.pkcs11.objects.SecretKey key = (iaik.pkcs.pkcs11.objects.SecretKey) secretKeys[i];
                String alias = getLabel(key);
                if (alias == null) {
                    alias = getId(key);
                }
                setSecretKeyEntry(key, alias);
            }
        }
    }

    /**
     * AES, DES3 and generic secret keys get wrappers; other secret key types are left out
     * silently.
     */
    private void setSecretKeyEntry(iaik.pkcs.pkcs11.objects.SecretKey key, String alias) {
        if ((alias == null) || (!m_aliases.isEmpty() && !m_aliases.contains(alias))) {
            return;
        }
        if (key instanceof AESSecretKey) {
            AESSecretKey aesSecretKey = (AESSecretKey) key;
            PKCS11AesSecretKey p11SecretKey = new PKCS11AesSecretKey(aesSecretKey, m_config);
            m_keyEntries.put(alias, p11SecretKey);
        }
        else if (key instanceof DES3SecretKey) {
            DES3SecretKey des3SecretKey = (DES3SecretKey) key;
            PKCS11Des3SecretKey p11SecretKey = new PKCS11Des3SecretKey(des3SecretKey, m_config);
            m_keyEntries.put(alias, p11SecretKey);
        }
        else if (key instanceof GenericSecretKey) {
            GenericSecretKey genericSecretKey = (GenericSecretKey) key;
            PKCS11GenericSecretKey p11SecretKey = new PKCS11GenericSecretKey(genericSecretKey, m_config);
            m_keyEntries.put(alias, p11SecretKey);
        }
    }

    /**
     * Builds the table on first use after the certificates changed. Certificates with the same
     * subject overwrite each other, so the last one enumerated wins.
     */
    private void buildCertHashTable() {
        // The subject DN from getSubjectDN is the key, so the chain loop can look up an issuer DN
        // directly.
        if (m_certsByPrincipal != null) {
            return;
        }
        m_certsByPrincipal = new Hashtable<Principal, Certificate>();
        Certificate cert;
        Enumeration<Certificate> e = m_certificateEntries.elements();
        while (e.hasMoreElements()) {
            cert = e.nextElement();
            if (cert instanceof X509Certificate) {
                X509Certificate x509cert = (X509Certificate) cert;
                Principal subject = x509cert.getSubjectDN();
                m_certsByPrincipal.put(subject, x509cert);
            }
        }
    }

    /**
     * Creates a session DES3 key that does not persist on the token, is extractable and is allowed
     * to encrypt and unwrap. wrapUnwrapKey destroys it as soon as the import is done.
     */
    private DES3SecretKey generateSessionSecretKey() throws TokenException {
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            DES3SecretKey secretKeyTemplate = new DES3SecretKey();
            secretKeyTemplate.getToken().setBooleanValue(Boolean.FALSE);
            secretKeyTemplate.getExtractable().setBooleanValue(Boolean.TRUE);
            secretKeyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
            secretKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);

            secretKeyTemplate = (DES3SecretKey) session.generateKey(DES3_KEY_GEN, secretKeyTemplate);
            return secretKeyTemplate;
        } finally {
            sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Puts one object in an array so the same single-session loop handles it.
     */
    private void destroy(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        iaik.pkcs.pkcs11.objects.Object[] objects = {object};
        destroy(objects);
    }

    /**
     * Destroys all objects in one pooled session, in order. An empty array destroys nothing, and
     * the first failure stops the loop and propagates.
     */
    private void destroy(iaik.pkcs.pkcs11.objects.Object[] objects) throws TokenException {
        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();
            for (iaik.pkcs.pkcs11.objects.Object object : objects) {
                session.destroyObject(object);
            }
        } finally {
            sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Finds persistent token objects of one class whose label equals the given text exactly, with
     * one findObjects call, so at most 32 results come back. Any error, including a null label,
     * becomes PKCS11Exception with the cause.
     */
    private iaik.pkcs.pkcs11.objects.Object[] findObjects(String label, Long objectClass) throws PKCS11Exception {
        if (m_readWriteSession == false) {
            throw new PKCS11Exception("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }

        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;

        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();
            Storage storageObjectTemplate = new Storage();
            storageObjectTemplate.getToken().setBooleanValue(Boolean.TRUE);
            storageObjectTemplate.getObjectClass().setLongValue(objectClass);
            storageObjectTemplate.getLabel().setCharArrayValue(label.toCharArray());
            session.findObjectsInit(storageObjectTemplate);
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(MAX_OBJECTS_TO_FIND);
            session.findObjectsFinal();
            return objects;
        } catch (Exception e) {
            throw new PKCS11Exception("Unable to find object: " + label, e);
        } finally {
            sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Creates an RSA public key object from the modulus and public exponent and wraps it with the
     * current configuration. token goes to PublicKeyTemplate, and setCertificateEntry passes false
     * for it. Only RSA keys are accepted. The read/write gate runs before a session is taken, and
     * the session is always released.
     */
    public PKCS11RSAPublicKey storePublicKey(String label, PublicKey publicKey, boolean token) throws  PKCS11Exception {
        if (m_readWriteSession == false) {
            throw new PKCS11Exception("Key store was not opened 'read/write'. Use property ch.keyon.security.provider.pkcs11.ReadWriteSession=true to open key store 'read/write'.");
        }

        SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_config);
        PooledSession pooledSession = null;
        try {
            pooledSession = sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            if (!(publicKey instanceof RSAPublicKey)) {
                throw new PKCS11Exception("Unable to store public key: " + label + ". Key algorithm not supported: " + publicKey.getAlgorithm() );
            }
            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;

            iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKeyTemplate = new iaik.pkcs.pkcs11.objects.RSAPublicKey();
            PublicKeyTemplate.setPublicKeyTemplate(m_properties, rsaPublicKeyTemplate, label, token);

            byte[] modulus = PKCS11Util.unsignedBigIntegerToByteArray(rsaPublicKey.getModulus());
            rsaPublicKeyTemplate.getModulus().setByteArrayValue(modulus);
            byte[] publicExponent = PKCS11Util.unsignedBigIntegerToByteArray(rsaPublicKey.getPublicExponent());
            rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);

            Object object = session.createObject(rsaPublicKeyTemplate);

            // createObject must return an RSA public key object for the wrapper; any other result
            // is refused with the same message as an unsupported key.
            if (!(object instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey)) {
                throw new PKCS11Exception("Unable to store public key: " + label + ". Key algorithm not supported: " + publicKey.getAlgorithm());
            }
            iaik.pkcs.pkcs11.objects.RSAPublicKey pkcs11PublicKey = (iaik.pkcs.pkcs11.objects.RSAPublicKey) object;
            PKCS11RSAPublicKey p11PublicKey = new PKCS11RSAPublicKey(pkcs11PublicKey, m_config);
            return p11PublicKey;

        } catch (PKCS11Exception e) {
            throw e;
        } catch (Exception e) {
            // A PKCS11Exception raised above passes through as is, while any other failure becomes
            // a new one with that same text and without the cause.
            throw new PKCS11Exception("Unable to store public key: " + label + ". Key algorithm not supported: " + publicKey.getAlgorithm());
        } finally {
            sessionPool.releaseSession(pooledSession);
        }
    }

}
