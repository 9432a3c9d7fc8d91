package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import javax.crypto.SecretKey;

/**
 * Common base class for all PKCS#11 secret keys.
 */
public abstract class PKCS11SecretKey extends PKCS11Key
    implements SecretKey
{
    // z.B. needed for subsequent serialization
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param pkcs11SecretKey          The PKCS#11 secret key to wrap as a java.security secret key.
     * @param sessionPoolConfiguration The session pool configuration to use for this key.
     */
    public PKCS11SecretKey(iaik.pkcs.pkcs11.objects.SecretKey pkcs11SecretKey,
                           SessionPoolConfiguration sessionPoolConfiguration)
    {
        super(pkcs11SecretKey, sessionPoolConfiguration);
    }

    /**
     * Returns the key class as defined in the PKCS#11 header files.
     *
     * @return The key class.
     */
    @Override
	protected Long getKeyClass()
    {
        // Tells the base class to treat the wrapped object as a PKCS#11 secret key.
        return iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY;
    }
}
