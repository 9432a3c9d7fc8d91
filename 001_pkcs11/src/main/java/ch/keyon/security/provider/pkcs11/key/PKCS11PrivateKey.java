package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.BooleanAttribute;

import java.security.PrivateKey;

/**
 * Common base class for all PKCS#11 private keys.
 */
public abstract class PKCS11PrivateKey extends PKCS11Key
    implements PrivateKey
{
    // z.B. needed for subsequent serialization
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param pkcs11PrivateKey        The PKCS#11 private key to wrap as a java.security private key.
     * @param sessionPoolConfiguration The session pool configuration to use for this key.
     */
    public PKCS11PrivateKey(iaik.pkcs.pkcs11.objects.PrivateKey pkcs11PrivateKey,
                            SessionPoolConfiguration sessionPoolConfiguration)
    {
        super(pkcs11PrivateKey, sessionPoolConfiguration);
    }

    /**
     * Returns the key class as defined in the PKCS#11 header files.
     *
     * @return The key class.
     */
    @Override
	protected Long getKeyClass()
    {
        // Tells the base class to treat the wrapped object as a PKCS#11 private key.
        return iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY;
    }

    /**
     * Returns whether this private key has to be explicitly authenticated,
     * for example, for every signing operation.
     *
     * @return True if this private key has to be explicitly authenticated for every signing operation,
     *         false if the private key does not need explicit authentication for signing operations.
     */
    public boolean isAlwaysAuthenticate()
    {
        // The cast holds because the constructor only accepts a PKCS#11 private key.
        iaik.pkcs.pkcs11.objects.PrivateKey privateKey =
            (iaik.pkcs.pkcs11.objects.PrivateKey)getPKCS11Key();
        BooleanAttribute alwaysAuthenticate = privateKey.getAlwaysAuthenticate();
        // Returns false both when the attribute is missing and when it has no value, so false does
        // not prove the token reported false.
        if (alwaysAuthenticate != null)
        {
            Boolean alwaysAuthenticateValue = alwaysAuthenticate.getBooleanValue();
            if (alwaysAuthenticateValue != null)
            {
                return alwaysAuthenticateValue.booleanValue();
            }
        }

        // indeterminate, return default value.
        return false;
    }
}
