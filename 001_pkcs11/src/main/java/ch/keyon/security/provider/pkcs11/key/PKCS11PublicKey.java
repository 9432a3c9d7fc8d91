package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import java.security.PublicKey;

/**
 * Common base class for all PKCS#11 public keys.
 */
public abstract class PKCS11PublicKey extends PKCS11Key
    implements PublicKey
{
    // z.B. needed for subsequent serialization
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param pkcs11PublicKey          The PKCS#11 public key to wrap as a java.security public key.
     * @param sessionPoolConfiguration The session pool configuration to use for this key.
     */
    public PKCS11PublicKey(iaik.pkcs.pkcs11.objects.PublicKey pkcs11PublicKey,
                           SessionPoolConfiguration sessionPoolConfiguration)
    {
        super(pkcs11PublicKey, sessionPoolConfiguration);
    }

    /**
     * Returns the key class as defined in the PKCS#11 header files.
     *
     * @return The key class.
     */
    @Override
	protected Long getKeyClass()
    {
        // Tells the base class to treat the wrapped object as a PKCS#11 public key.
        return iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY;
    }
}
