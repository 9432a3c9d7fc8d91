package ch.keyon.security.provider.pkcs11;

import ch.keyon.security.provider.pkcs11.key.PKCS11AesSecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Cast5SecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Des3SecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11X509Certificate;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECPrivateKey;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECPublicKey;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAPrivateKey;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAPublicKey;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;
import ch.keyon.security.provider.pkcs11.template.PrivateKeyTemplate;
import ch.keyon.security.provider.pkcs11.template.PublicKeyTemplate;
import ch.keyon.security.provider.pkcs11.template.SecretKeyTemplate;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Data;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * PKCS11 Store implementation
 */
public class PKCS11Store 
{

    private static final Mechanism DES3_KEY_GEN = new Mechanism(PKCS11Constants.CKM_DES3_KEY_GEN);

    private static final int BYTE_MASK = 0xFF;

    private static final String WRAPPING_SESSION_SECRET_KEY = "WrappingSessionSecretKey";

    private static final int MAX_OBJECTS_TO_FIND = 32;

    private SessionPool m_sessionPool = null;

    private Properties m_properties = null;

    public PKCS11Store() 
    {        
    }

    /**
     * Load PKCS11 store
     * @param properties Configuration properties
     * @param password for the token
     * @throws PKCS11Exception
     */
    public void load(Properties properties, char[] password) throws PKCS11Exception 
    {
        try 
        {
            // The properties are kept for the key templates used by the create methods.
            m_properties = properties;

            SessionPoolConfiguration config = PKCS11Util.getSessionPoolConfiguration(properties, password, true);

            SessionPoolManager sessionPoolManager = SessionPoolManager.getInstance();

            sessionPoolManager.createSessionPool(properties, config);

            // The pool is assigned last. If any earlier step throws, the store stays unloaded and
            // checkLoaded keeps rejecting calls.
            m_sessionPool = sessionPoolManager.getSessionPool(config);
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to load PKCS11 store", e);
        }
    }

    /**
     * Get PKCS11 private key
     * @param label Key label 
     * @return private key
     * @throws PKCS11Exception
     */
    public PrivateKey getPrivateKey(String label) throws PKCS11Exception 
    {
        checkLoaded();

        try 
        {
            iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);

            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof RSAPrivateKey) 
                {
                    // positive match
                    RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) objects[i];

                    PKCS11RSAPrivateKey p11RsaPrivateKey = new PKCS11RSAPrivateKey(rsaPrivateKey, m_sessionPool
                            .getPoolConfiguration());

                    return p11RsaPrivateKey;
                } 
                else if (objects[i] instanceof ECDSAPrivateKey) 
                {
                    // positive match
                    ECDSAPrivateKey ecdsaPrivateKey = (ECDSAPrivateKey) objects[i];

                    PKCS11ECPrivateKey p11EcdsaPrivateKey = new PKCS11ECPrivateKey(ecdsaPrivateKey, m_sessionPool
                            .getPoolConfiguration());

                    return p11EcdsaPrivateKey;
                }
            }

        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Could not get private key: " + label + " :" + e.getMessage(), e);
        }

        // Null is returned when nothing matches, or when only objects of unsupported key types
        // carry the label.
        return null;
    }

    /**
     * Store PKCS11 private key
     * @param label Key label
     * @param privateKey Key to store
     * @throws PKCS11Exception
     */
    public void storePrivateKey(String label, PrivateKey privateKey) throws PKCS11Exception 
    {
        checkLoaded();

        try 
        {
            // Try to store the key on the token through wrap/unwrap first
            wrapUnwrapKey(label, privateKey);
        } 
        catch (KeyStoreException e) 
        {
            // Fall back to creating the key object directly
            createPrivateKey(label, privateKey);
        }
    }

    /**
     * Generates a session secret key
     * @return generated key
     * @throws TokenException
     */
    private DES3SecretKey generateSessionSecretKey() throws TokenException 
    {
        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);

            Session session = pooledSession.getSession();

            DES3SecretKey secretKeyTemplate = new DES3SecretKey();
            secretKeyTemplate.getLabel().setCharArrayValue(WRAPPING_SESSION_SECRET_KEY.toCharArray());
            // Token FALSE makes this a session object rather than a persistent one. Extractable,
            // Unwrap and Encrypt are set so the same key can be used for both wrap and unwrap.
            secretKeyTemplate.getToken().setBooleanValue(Boolean.FALSE);
            secretKeyTemplate.getExtractable().setBooleanValue(Boolean.TRUE);

            // Set attributes for key to be unwrapped
            secretKeyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
            secretKeyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);

            secretKeyTemplate = (DES3SecretKey) session.generateKey(DES3_KEY_GEN, secretKeyTemplate);

            return secretKeyTemplate;
        } 
        finally 
        {
            // The session is released on every path, including when key generation throws.
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Unwrap key to store private keys in PKCS11 store
     * @param alias Key alias
     * @param key Key to unwrap
     * @throws KeyStoreException
     */
    private void wrapUnwrapKey(String alias, Key key) throws KeyStoreException 
    {
        DES3SecretKey secretKey = null;

        try 
        {
            // This key is the only wrapping key for the wrap/unwrap round trip. It is created
            // fresh on every call and removed in the finally block.
            secretKey = generateSessionSecretKey();

            // Wrapping key backed by the generated DES3 session key
            javax.crypto.SecretKey wrappingSecretKey = new PKCS11Des3SecretKey(secretKey, m_sessionPool
                    .getPoolConfiguration());

            // The cipher is requested from the provider registered as "PKCS11", so wrapping uses
            // the token-backed session key. The mode string must match the one
            // getWrappingKeyAlgorithm builds for secret keys.
            Cipher cipher = Cipher.getInstance(wrappingSecretKey.getAlgorithm() + "/CBC/PKCS5Padding",
                    "PKCS11");

            cipher.init(Cipher.WRAP_MODE, wrappingSecretKey);

            byte[] wrappedKey = cipher.wrap(key);

            // The target alias travels inside the algorithm name passed to unwrap, in the form
            // "<key algorithm>/TOKEN/<alias>". For example, an RSA key with alias "signer" gives
            // "RSA/TOKEN/signer".
            String algorithm = key.getAlgorithm() + "/TOKEN/" + alias;

            cipher.init(Cipher.UNWRAP_MODE, wrappingSecretKey);

            if (key instanceof PrivateKey) 
            {
                cipher.unwrap(wrappedKey, algorithm, Cipher.PRIVATE_KEY);
            } 
            else if (key instanceof SecretKey) 
            {
                cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
            } 
            else 
            {
                throw new KeyStoreException("Invalid key type");
            }

        } 
        catch (Exception e) 
        {
            throw new KeyStoreException(e.getMessage());
        } 
        finally 
        {
            // Cleanup runs only if the session key was actually generated. Any failure during
            // removal is swallowed, so it never replaces the result or the exception of the
            // wrap/unwrap itself.
            if (secretKey != null) 
            {
                PooledSession pooledSession = null;
                try 
                {
                    // remove secret session key, a session object that the token object search of
                    // removeSecretKey does not find
                    pooledSession = m_sessionPool.acquireSession(true);
                    pooledSession.getSession().destroyObject(secretKey);
                } 
                catch (Exception e) 
                {
                    e.getMessage();
                }
                finally 
                {
                    m_sessionPool.releaseSession(pooledSession);
                }
            }
        }
    }

    /**
     * Create new Private Key in PKCS11 store
     * @param label Key label
     * @param privateKey Key to store
     * @throws PKCS11Exception
     */
    private void createPrivateKey(String label, PrivateKey privateKey) throws PKCS11Exception 
    {
        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            // Only RSA keys with CRT parameters are accepted, because the token template below
            // needs the primes, the exponents and the coefficient.
            if (!(privateKey instanceof RSAPrivateCrtKey)) 
            {
                throw new PKCS11Exception("Unable to store private key: " + label + ". Key algorithm not supported: "
                        + privateKey.getAlgorithm());
            }

            RSAPrivateCrtKey rsaPrivateKey = (RSAPrivateCrtKey) privateKey;

            RSAPrivateKey rsaPrivateKeyTemplate = new RSAPrivateKey();

            // The template attributes come from the properties kept at load time, so load must
            // have run before this call.
            PrivateKeyTemplate.setPrivateKeyTemplate(m_properties, rsaPrivateKeyTemplate, label, true);

            byte[] modulus = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getModulus());
            rsaPrivateKeyTemplate.getModulus().setByteArrayValue(modulus);

            byte[] privateExponent = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrivateExponent());
            rsaPrivateKeyTemplate.getPrivateExponent().setByteArrayValue(privateExponent);

            byte[] publicExponent = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPublicExponent());
            rsaPrivateKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);

            // sized to half the modulus length
            byte[] prime1 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeP(), modulus.length / 2);
            rsaPrivateKeyTemplate.getPrime1().setByteArrayValue(prime1);
            
            // sized to half the modulus length
            byte[] prime2 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeQ(), modulus.length / 2);
            rsaPrivateKeyTemplate.getPrime2().setByteArrayValue(prime2);

            // sized to half the modulus length
            byte[] exp1 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeExponentP(), modulus.length / 2);
            rsaPrivateKeyTemplate.getExponent1().setByteArrayValue(exp1);

            // sized to half the modulus length
            byte[] exp2 = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getPrimeExponentQ(), modulus.length / 2);
            rsaPrivateKeyTemplate.getExponent2().setByteArrayValue(exp2);

            // sized to half the modulus length
            byte[] coefficient = PKCS11Util.unsignedBigIntegerToByteArray(rsaPrivateKey.getCrtCoefficient(), modulus.length / 2);
            rsaPrivateKeyTemplate.getCoefficient().setByteArrayValue(coefficient);

            session.createObject(rsaPrivateKeyTemplate);
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to store private key: " + label, e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Remove private key
     * @param label Key label
     * @throws PKCS11Exception
     */
    public void removePrivateKey(String label) throws PKCS11Exception 
    {
        removeObject(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
    }

    /**
     * Check if key exists
     * @param label Key label
     * @return true if key exists, otherwise false
     * @throws PKCS11Exception
     */
    public boolean containsPrivateKey(String label) throws PKCS11Exception 
    {
        // This returns true only when getPrivateKey finds an RSA or EC key. A private key of
        // another type under the label counts as absent.
        PrivateKey privateKey = getPrivateKey(label);

        return (privateKey != null);
    }

    /**
     * List private key labels
     * @return list of key labels
     * @throws PKCS11Exception
     */
    public String[] listPrivateKeys() throws PKCS11Exception 
    {        
        return listObjects(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
    }
    
    /**
     * Get certificate
     * @param label Certificate label
     * @return certificate
     * @throws PKCS11Exception
     */
    public X509Certificate getCertificate(String label) throws PKCS11Exception 
    {
        checkLoaded();

        try 
        {
            iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.CERTIFICATE);

            for (int i = 0; i < objects.length; i++) 
            {
                if (objects[i] instanceof X509PublicKeyCertificate) 
                {
                    // positive match
                    X509PublicKeyCertificate x509Certificate = (X509PublicKeyCertificate) objects[i];

                    PKCS11X509Certificate p11X509Certificate = new PKCS11X509Certificate(x509Certificate,
                            m_sessionPool.getPoolConfiguration());

                    return p11X509Certificate;
                } 
            }
        } catch (Exception e) 
        {
            throw new PKCS11Exception("Could not get private key: " + label + " :" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * Store public certificate
     * @param label Certificate label
     * @param certificate Certificate to store
     * @throws PKCS11Exception
     */
    public void storeCertificate(String label, X509Certificate certificate) throws PKCS11Exception 
    {
        storeCertificate(label, certificate, false);
    }

    /**
     * Store certificate
     * @param label Certificate label
     * @param certificate Certificate to store
     * @param isPrivate whether the certificate object is private on the token
     * @throws PKCS11Exception
     */
    public void storeCertificate(String label, X509Certificate certificate, boolean isPrivate) throws PKCS11Exception 
    {
        checkLoaded();

        PooledSession pooledSession = null;

        try 
        {
            X509PublicKeyCertificate x509Certificate = new X509PublicKeyCertificate();

            byte[] encodedSubject = certificate.getSubjectX500Principal().getEncoded();
            byte[] encodedIssuer = certificate.getIssuerX500Principal().getEncoded();                        

            // DER-encode the serial number as INTEGER (tag, length, value)
            BigInteger serial = certificate.getSerialNumber();
            
            // Tag 2 is the DER INTEGER tag. The token's serial number attribute gets the full
            // tag-length-value encoding, not just the raw serial bytes.
            byte tag = (byte)2;
            byte[] serialBytes = serial.toByteArray();
            // The length is a single byte holding the low 8 bits of the value length.
            // BigInteger.toByteArray() is two's complement, so a sign byte may be added: 4660
            // gives {0x12, 0x34} and encodes as 02 02 12 34, while 128 gives {0x00, 0x80} and
            // encodes as 02 02 00 80.
            byte len = (byte) (BYTE_MASK & serialBytes.length);
            
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            buffer.write(tag);
            buffer.write(len);
            buffer.write(serialBytes);
            
            byte[] asn1Serial = buffer.toByteArray();
                                
            x509Certificate.getSerialNumber().setByteArrayValue(asn1Serial);
            x509Certificate.getToken().setBooleanValue(Boolean.TRUE);
            
            // A public certificate through the two-argument overload is stored with Private FALSE.
            if (isPrivate) 
            {
                x509Certificate.getPrivate().setBooleanValue(Boolean.TRUE);
            } else 
            {
                x509Certificate.getPrivate().setBooleanValue(Boolean.FALSE);
            }
            x509Certificate.getLabel().setCharArrayValue(label.toCharArray());

            // The ID is the label's bytes in the platform default charset, which links the
            // certificate to objects that use the same ID.
            x509Certificate.getId().setByteArrayValue(label.getBytes());

            x509Certificate.getSubject().setByteArrayValue(encodedSubject);
            x509Certificate.getIssuer().setByteArrayValue(encodedIssuer);
            x509Certificate.getValue().setByteArrayValue(certificate.getEncoded());
            
            // The session is acquired only after all attributes are built, so encoding errors do
            // not tie up a pooled session.
            pooledSession = m_sessionPool.acquireSession(true);

            x509Certificate = (X509PublicKeyCertificate) pooledSession.getSession().createObject(x509Certificate);                                    
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Could not store certificate: " + label + " :" + e.getMessage(), e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Remove certificate
     * @param label Certificate label
     * @throws PKCS11Exception
     */
    public void removeCertificate(String label) throws PKCS11Exception 
    {
        removeObject(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.CERTIFICATE);
    }

    /**
     * Check if certificate label exists
     * @param label Certificate label
     * @return true if label exists
     * @throws PKCS11Exception
     */
    public boolean containsCertificate(String label) throws PKCS11Exception 
    {
        X509Certificate certificate = getCertificate(label);

        return (certificate != null);
    }

    /**
     * List all certificate labels
     * @return list of certificates labels
     * @throws PKCS11Exception
     */
    public String[] listCertificates() throws PKCS11Exception 
    {
        return listObjects(iaik.pkcs.pkcs11.objects.Object.ObjectClass.CERTIFICATE);
    }

    
    /**
     * Get PKCS11 public key
     * @param label Key label 
     * @return public key
     * @throws PKCS11Exception
     */
    public PublicKey getPublicKey(String label) throws PKCS11Exception 
    {
        checkLoaded();

        // There is no try block here, so a PKCS11Exception from findObjects reaches the caller
        // unchanged.
        iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);

        for (int i = 0; i < objects.length; i++) 
        {
            if (objects[i] instanceof RSAPublicKey) 
            {
                // positive match
                RSAPublicKey rsaPublicKey = (RSAPublicKey) objects[i];

                PKCS11RSAPublicKey p11RsaPublicKey = new PKCS11RSAPublicKey(rsaPublicKey, m_sessionPool
                        .getPoolConfiguration());

                return p11RsaPublicKey;
            } 
            else if (objects[i] instanceof ECDSAPublicKey) 
            {
                // positive match
                ECDSAPublicKey ecdsaPublicKey = (ECDSAPublicKey) objects[i];

                PKCS11ECPublicKey p11EcdsaPublicKey = new PKCS11ECPublicKey(ecdsaPublicKey, m_sessionPool
                        .getPoolConfiguration());

                return p11EcdsaPublicKey;
            }
        }

        // Null means no persistent RSA or EC public key carries this label.
        return null;
    }

    /**
     * Store public key
     * @param label Key label
     * @param publicKey public key
     * @throws PKCS11Exception
     */
    public void storePublicKey(String label, PublicKey publicKey) throws PKCS11Exception 
    {
        checkLoaded();

        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();
            
            // Only RSA public keys can be stored. Any other algorithm fails here with the
            // algorithm name in the message.
            if (!(publicKey instanceof java.security.interfaces.RSAPublicKey)) 
            {
                throw new PKCS11Exception("Unable to store public key: " + label + ". Key algorithm not supported: "
                        + publicKey.getAlgorithm());
            }

            java.security.interfaces.RSAPublicKey rsaPublicKey = (java.security.interfaces.RSAPublicKey) publicKey;

            RSAPublicKey rsaPublicKeyTemplate = new RSAPublicKey();

            PublicKeyTemplate.setPublicKeyTemplate(m_properties, rsaPublicKeyTemplate, label, true);

            byte[] modulus = PKCS11Util.unsignedBigIntegerToByteArray(rsaPublicKey.getModulus());
            rsaPublicKeyTemplate.getModulus().setByteArrayValue(modulus);

            byte[] publicExponent = PKCS11Util.unsignedBigIntegerToByteArray(rsaPublicKey.getPublicExponent());
            rsaPublicKeyTemplate.getPublicExponent().setByteArrayValue(publicExponent);

            session.createObject(rsaPublicKeyTemplate);

        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to store public key: " + label, e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Remove public key
     * @param label Key label
     * @throws PKCS11Exception
     */
    public void removePublicKey(String label) throws PKCS11Exception 
    {
        removeObject(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
    }


    /**
     * Check if public key label exists
     * @param label Key label
     * @return true if key label exists, otherwise false
     * @throws PKCS11Exception
     */
    public boolean containsPublicKey(String label) throws PKCS11Exception 
    {
        PublicKey publicKey = getPublicKey(label);

        return (publicKey != null);
    }

    /**
     * List all key labels of type public key
     * @return list of key labels
     * @throws PKCS11Exception
     */
    public String[] listPublicKeys() throws PKCS11Exception 
    {        
        return listObjects(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
    }

    
    /**
     * Get secret key
     * @param label Key label 
     * @return secret key
     * @throws PKCS11Exception
     */
    public SecretKey getSecretKey(String label) throws PKCS11Exception 
    {
        checkLoaded();

        try 
        {
            iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);

            for (int i = 0; i < objects.length; i++) 
            {
                if (objects[i] instanceof AESSecretKey) 
                {
                    // positive match
                    AESSecretKey secretKey = (AESSecretKey) objects[i];

                    PKCS11AesSecretKey p11secretKey = new PKCS11AesSecretKey(secretKey, m_sessionPool
                            .getPoolConfiguration());

                    return p11secretKey;
                } 
                else if (objects[i] instanceof DES3SecretKey) 
                {
                    // positive match
                    DES3SecretKey secretKey = (DES3SecretKey) objects[i];

                    PKCS11Des3SecretKey p11secretKey = new PKCS11Des3SecretKey(secretKey, m_sessionPool
                            .getPoolConfiguration());

                    return p11secretKey;
                } 
                else if (objects[i] instanceof CAST5SecretKey) 
                {
                    // positive match
                    CAST5SecretKey secretKey = (CAST5SecretKey) objects[i];

                    PKCS11Cast5SecretKey p11secretKey = new PKCS11Cast5SecretKey(secretKey, m_sessionPool
                            .getPoolConfiguration());

                    return p11secretKey;
                }
            }

        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Could not get private key: " + label + " :" + e.getMessage(), e);
        }

        return null;
    }


    /**
     * Store secret key
     * @param label Key label
     * @param secretKey Key to store
     * @throws PKCS11Exception
     */
    public void storeSecretKey(String label, SecretKey secretKey) throws PKCS11Exception 
    {
        checkLoaded();

        try 
        {
            // Secret keys go through the same wrap/unwrap path first. Direct creation is used only
            // when that path throws.
            wrapUnwrapKey(label, secretKey);
        } 
        catch (KeyStoreException e) 
        {
            // Fall back to creating the key object directly
            createSecretKey(label, secretKey);
        }
    }


    /**
     * Create new secret key in PKCS11 store
     * @param label Key label
     * @param secretKey Key to store
     * @throws PKCS11Exception
     */
    private void createSecretKey(String label, SecretKey secretKey) throws PKCS11Exception 
    {
        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            iaik.pkcs.pkcs11.objects.SecretKey secretKeyTemplate = null;

            // choose the token object type from the key algorithm
            String algorithm = secretKey.getAlgorithm().toUpperCase(); 
            
            if (algorithm.startsWith("AES")) 
            {
                AESSecretKey aesSecretKey = new AESSecretKey();

                aesSecretKey.getValue().setByteArrayValue(secretKey.getEncoded());

                secretKeyTemplate = aesSecretKey;
            }  
            else if (algorithm.startsWith("DES3") || algorithm.startsWith("DESEDE")) {

                DES3SecretKey des3SecretKey = new DES3SecretKey();

                des3SecretKey.getValue().setByteArrayValue(secretKey.getEncoded());

                secretKeyTemplate = des3SecretKey;
            }  
            else if (algorithm.startsWith("CAST128") || algorithm.startsWith("CAST5")) 
            {
                CAST5SecretKey cast5SecretKey = new CAST5SecretKey();

                cast5SecretKey.getValue().setByteArrayValue(secretKey.getEncoded());

                secretKeyTemplate = cast5SecretKey;
            }

            // If no prefix matched, the template is still null at this point.
            SecretKeyTemplate.setSecretKeyTemplate(m_properties, secretKeyTemplate, label, true);

            session.createObject(secretKeyTemplate);
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to store secret key: " + label, e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Remove secret key
     * @param label Key label
     * @throws PKCS11Exception
     */
    public void removeSecretKey(String label) throws PKCS11Exception 
    {
        removeObject(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
    }

    /**
     * Check if secret key label exists
     * @param label Key label
     * @return true if key exists, otherwise false
     * @throws PKCS11Exception
     */
    public boolean containsSecretKey(String label) throws PKCS11Exception 
    {
        // This returns true only for AES, DES3 or CAST5 secret keys.
        SecretKey secretKey = getSecretKey(label);

        return (secretKey != null);
    }

    /**
     * List all secret key labels
     * @return list of secret key labels
     * @throws PKCS11Exception
     */
    public String[] listSecretKeys() throws PKCS11Exception 
    {
        return listObjects(iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
    }

    /**
     * Export key material from PKCS11 token
     * @param key Key to export
     * @param wrappingKey Key used to wrap key to export
     * @return exported key
     * @throws PKCS11Exception
     */
    public byte[] exportKey(Key key, Key wrappingKey) throws PKCS11Exception 
    {
        checkLoaded();

        String wrappingKeyAlgorithm = getWrappingKeyAlgorithm(wrappingKey);

        try 
        {
            Cipher cipher = Cipher.getInstance(wrappingKeyAlgorithm, "PKCS11");

            cipher.init(Cipher.WRAP_MODE, wrappingKey);

            byte[] wrappedKey = cipher.wrap(key);

            return wrappedKey;
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Could not export key: " + e.getMessage(), e);
        }
    }

    /**
     * Import key material into PKCS11 token
     * @param wrappedKey Key material to import
     * @param keyAlgorithm key algorithm of key material to import
     * @param label Label to use to store imported key material
     * @param wrappingKey Key used to unwrap key material
     * @return Imported key
     * @throws PKCS11Exception
     */
    public Key importKey(byte[] wrappedKey, String keyAlgorithm, String label, Key wrappingKey) throws PKCS11Exception 
    {
        checkLoaded();

        String wrappingKeyAlgorithm = getWrappingKeyAlgorithm(wrappingKey);

        try 
        {
            Cipher cipher = Cipher.getInstance(wrappingKeyAlgorithm, "PKCS11");

            cipher.init(Cipher.UNWRAP_MODE, wrappingKey);

            // The label is appended in the same "/TOKEN/<label>" form that wrapUnwrapKey uses.
            keyAlgorithm = keyAlgorithm + "/TOKEN/" + label;

            // RSA and EC keys are unwrapped as private keys, and every other algorithm as a secret
            // key. Only the algorithm before "/TOKEN/" is looked at, not the label.
            if (keyAlgorithm.startsWith("RSA/") || keyAlgorithm.startsWith("EC/")) 
            {
                return cipher.unwrap(wrappedKey, keyAlgorithm, Cipher.PRIVATE_KEY);
            } 
            else 
            {
                return cipher.unwrap(wrappedKey, keyAlgorithm, Cipher.SECRET_KEY);
            }
        }
        catch (Exception e) 
        {
            throw new PKCS11Exception("Could not import key: " + e.getMessage(), e);
        }
    }

    /**
     * Get the wrapping key algorithm
     * @param wrappingKey wrapping key
     * @return corresponding wrapping key algorithm
     * @throws PKCS11Exception
     */
    private String getWrappingKeyAlgorithm(Key wrappingKey) throws PKCS11Exception 
    {
        String algorithm = null;

        // Public and private keys both map to ECB with PKCS1 padding, and secret keys to CBC with
        // PKCS5 padding. For example, an RSA key gives "RSA/ECB/PKCS1Padding" and an AES key gives
        // "AES/CBC/PKCS5Padding".
        if (wrappingKey instanceof PublicKey) 
        {
            algorithm = wrappingKey.getAlgorithm() + "/ECB/PKCS1Padding";
        } 
        else if (wrappingKey instanceof PrivateKey) 
        {
            algorithm = wrappingKey.getAlgorithm() + "/ECB/PKCS1Padding";
        } 
        else if (wrappingKey instanceof SecretKey) 
        {
            algorithm = wrappingKey.getAlgorithm() + "/CBC/PKCS5Padding";
        } 
        else 
        {
            // Keys that are neither public, private nor secret are rejected before any cipher is
            // created.
            throw new PKCS11Exception("Invalid key type.");
        }

        return algorithm;
    }

    /**
     * Store private object (Data object)
     * @param label Key label
     * @param data Data to store
     * @throws PKCS11Exception
     */
    public void storePrivateObject(String label, byte[] data) throws PKCS11Exception 
    {
        checkLoaded();

        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            Data dataObject = new Data();
            // Data objects are always persistent and private. Reading them back relies on the
            // pool's session having logged in with the load password.
            dataObject.getPrivate().setBooleanValue(Boolean.TRUE);
            dataObject.getToken().setBooleanValue(Boolean.TRUE);
            dataObject.getLabel().setCharArrayValue(label.toCharArray());
            dataObject.getValue().setByteArrayValue(data);

            session.createObject(dataObject);
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to store private object: " + label, e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Get private object stored in PKCS11
     * @param label Key label
     * @return Stored data
     * @throws PKCS11Exception
     */
    public byte[] getPrivateObject(String label) throws PKCS11Exception 
    {
        checkLoaded();

        iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA);

        for (int i = 0; i < objects.length; i++) 
        {
            // Returns the first Data object found under the label, or null if there is none.
            if (objects[i] instanceof Data) 
            {
                // positive match
                Data dataObject = (Data) objects[i];

                return dataObject.getValue().getByteArrayValue();
            } 
        }

        return null;
    }

    /**
     * Remove private object
     * @param label Key label
     * @throws PKCS11Exception
     */
    public void removePrivateObject(String label) throws PKCS11Exception 
    {
        removeObject(label, iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA);
    }

    /**
     * Check if private object exists
     * @param label Object label
     * @return true if object exists, otherwise false
     * @throws PKCS11Exception
     */
    public boolean containsPrivateObject(String label) throws PKCS11Exception 
    {
        byte[] privateObject = getPrivateObject(label);

        return (privateObject != null);
    }

    /**
     * List all private objects
     * @return list of object labels
     * @throws PKCS11Exception
     */
    public String[] listPrivateObjects() throws PKCS11Exception 
    {  
        return listObjects(iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA);
    }
    
    /**
     * Remove all objects of specific class
     * @param label Object label
     * @param objectClass objectClass of objects to remove
     * @throws PKCS11Exception
     */
    private void removeObject(String label, Long objectClass) throws PKCS11Exception 
    {
        checkLoaded();

        // The lookup acquires and releases its own pooled session before this method acquires a
        // second one for the destroy loop.
        iaik.pkcs.pkcs11.objects.Object[] objects = findObjects(label, objectClass);

        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            // When no objects match, nothing is destroyed and no error is raised.
            for (int i = 0; i < objects.length; i++) 
            {
                session.destroyObject(objects[i]);
            }
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to remove object: " + label, e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Find objects with a specific label
     * @param label Object label
     * @param objectClass objectClass of objects
     * @return found PKCS11 objects
     * @throws PKCS11Exception
     */
    private iaik.pkcs.pkcs11.objects.Object[] findObjects(String label, Long objectClass) throws PKCS11Exception 
    {
        PooledSession pooledSession = null;

        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            Storage storageObjectTemplate = new Storage();

            storageObjectTemplate.getToken().setBooleanValue(Boolean.TRUE);
            storageObjectTemplate.getObjectClass().setLongValue(objectClass);
            // The label must match exactly, and only persistent token objects of the given class
            // are found.
            storageObjectTemplate.getLabel().setCharArrayValue(label.toCharArray());

            session.findObjectsInit(storageObjectTemplate);

            // Only the first 32 matches are returned. Getters use the first object of a supported
            // type, and removeObject destroys at most 32 objects per call.
            iaik.pkcs.pkcs11.objects.Object[] objects = session.findObjects(MAX_OBJECTS_TO_FIND);

            // The search is finalised on the same session before it goes back to the pool, so the
            // next user of that session can start a new search.
            session.findObjectsFinal();

            return objects;
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to find object: " + label, e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * List object labels
     * @param objectClass objectClass of objects
     * @return List of object labels
     * @throws PKCS11Exception
     */
    public String[] listObjects(Long objectClass) throws PKCS11Exception 
    {
        checkLoaded();

        PooledSession pooledSession = null;
        try 
        {
            pooledSession = m_sessionPool.acquireSession(true);
            Session session = pooledSession.getSession();

            Storage storageObjectTemplate = new Storage();

            storageObjectTemplate.getToken().setBooleanValue(Boolean.TRUE);
            storageObjectTemplate.getObjectClass().setLongValue(objectClass);

            session.findObjectsInit(storageObjectTemplate);

            Vector<String> labels = new Vector<String>();

            iaik.pkcs.pkcs11.objects.Object[] objects = null;

            // Batches are fetched until one comes back null or empty, so listing is not limited to
            // 32 objects, unlike findObjects.
            while ((objects = session.findObjects(MAX_OBJECTS_TO_FIND)) != null && objects.length != 0) 
            {   
                for (int i = 0; i < objects.length; i++) 
                {
                    // The cast assumes every object of a storage class search is a Storage.
                    Storage storage = (Storage) objects[i];

                    CharArrayAttribute label = storage.getLabel();

                    // Objects without a label are skipped. Objects that share a label each add one
                    // entry, so the result can contain duplicates.
                    if (label != null && label.getCharArrayValue() != null) 
                    {
                        labels.add(new String(label.getCharArrayValue()));
                    }
                }
            }

            session.findObjectsFinal();

            return labels.toArray(new String[] {});
        } 
        catch (Exception e) 
        {
            throw new PKCS11Exception("Unable to find objects.", e);
        } 
        finally 
        {
            m_sessionPool.releaseSession(pooledSession);
        }
    }

    /**
     * Check if PKCS11 store is loaded
     * @throws PKCS11Exception exception thrown in case PKCS11 store not loaded yet
     */
    private void checkLoaded() throws PKCS11Exception 
    {
        // The session pool is the only loaded marker.
        if (m_sessionPool == null) 
        {
            throw new PKCS11Exception("Store not loaded. Load store first.");
        }
    }
}
