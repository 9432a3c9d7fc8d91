package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Java Cryptography Architecture API Specification &amp; Reference:
 * <p>
 * "This class defines the <i>Service Provider Interface</i> (<b>SPI</b>)
 * for the <code>SecretKeyFactory</code> class.
 * All the abstract methods in this class must be implemented by each
 * cryptographic service provider who wishes to supply the implementation
 * of a secret-key factory for a particular algorithm."
 */
public class PKCS11SecretKeyFactorySpi extends SecretKeyFactorySpi
{
    /**
     * This method generates a <code>SecretKey</code> object from the
     * provided key specification (key material).
     *
     * @param keySpec  The specification (key material) of the secret key.
     * @return The secret key.
     * @exception InvalidKeySpecException  If the key specification cannot be used
     *                           in generating the key.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        // A null spec fails this check too and is reported as "Invalid key spec: null".
        if (!(keySpec instanceof SecretKeySpec))
        {
            throw new InvalidKeySpecException("Invalid key spec: " + keySpec);
        }

        SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
        byte[] encoded = secretKeySpec.getEncoded();
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        PKCS11SecretKey key = null;
        try
        {
            bais = new ByteArrayInputStream(encoded);
            // The constructor already reads the stream header, so empty or non-serialized key
            // bytes fail here and end up as InvalidKeySpecException.
            ois = new ObjectInputStream(bais);
            // only the classes of a serialized PKCS#11 key are read
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("ch.keyon.security.provider.pkcs11.**;java.lang.Enum;!*"));
            // The filter must be set before this first read. It admits only classes under the
            // provider package and its subpackages plus java.lang.Enum, and rejects all others.
            Object obj = ois.readObject();
            if (obj instanceof PKCS11SecretKey)
            {
                key = (PKCS11SecretKey)obj;
            }
            else
            {
                throw new InvalidKeySpecException("not a PKCS#11 secret key");
            }
        }
        catch (Exception e)
        {
            // This also catches the InvalidKeySpecException thrown just above, so callers always
            // see "not a PKCS#11 key." with the real reason as the cause.
            throw new InvalidKeySpecException("not a PKCS#11 key.", e);
        }
        finally
        {
            IOUtils.close(bais);
        }
        return key;
    }

    /**
     * This method returns a specification (key material) of the given
     * key object in the requested format.
     *
     * @param key       The key.
     * @param keySpec   The requested format in which the key material shall be
     *                  returned.
     * @return A specification (key material) of the given key object.
     * @exception InvalidKeySpecException  If the requested key specification
     *                           is inappropriate for the given key
     *                           (e.g., the algorithms associated
     *                           with <code>key</code> do
     *                           not match the algorithm
     *                           associated with this factory), or the given key
     *                           cannot be processed (e.g., the given <code>key</code>
     *                           has an algorithm or format not supported
     *                           by this secret-key factory).
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
        throws InvalidKeySpecException
    {
        // Always throws an unchecked exception; no key specification can be obtained from this
        // factory.
        throw new IllegalStateException("Operation not supported");
    }

    /**
     * This method translates a key object, whose provider may be
     * unknown to this provider,  into a corresponding key object of
     * this provider.
     *
     * @param key  The key, whose provider may be unknown or potentially unknown
     *             to this provider. If the key is not particularly known to
     *             this provider, it tries to translate
     *             the given key into a corresponding appropriate
     *             key of this provider and returns it.
     * @return The translated key. It the translation fails for some reason, an
     *         exception is thrown.
     * @exception InvalidKeyException  If the given key cannot be processed by
     *                           this secret-key factory.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        // Always throws an unchecked exception; keys from other providers cannot be translated
        // here.
        throw new IllegalStateException("Operation not supported");
    }
}
