package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.PKCS11PasswordException;
import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11KeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11PrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11PublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.session.HSMException;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Properties;

/**
 * Common base class for all key pair generator factory SPIs
 * for the PKCS#11 provider.
 *
 */
public abstract class PKCS11KeyPairGeneratorSpi extends KeyPairGeneratorSpi
{
    // session pool configuration
    private SessionPoolConfiguration m_config = null;

    /**
     * Returns the session pool for the already configured
     * session pool configuration.
     *
     * @return The session pool for this key generator.
     */
    public SessionPool getSessionPool()
    {
        // Uses the configuration kept by the last successful initialize call; until then it is
        // null, so call this only after initialisation.
        SessionPoolManager sessionPoolManager =
            SessionPoolManager.getInstance();
        return sessionPoolManager.getSessionPool(m_config);
    }

    /**
     * Creates and configures the session pool for this factory.
     *
     * @param properties     The properties (PKCS#11 configuration) to use for this factory's
     *                       session pool.
     * @param password       The password to open a session for this pool.
     * @throws HSMException  If anything related to the underlying PKCS#11 module fails.
     * @throws PKCS11PasswordException If a password for a token is required, but has not been
     *                                 supplied or entered at a protected authentication path.
     */
    private void createSessionPoolConfiguration(Properties properties, char[] password)
        throws HSMException, PKCS11PasswordException
    {
        // we always need the name of the pkcs#11 module
        String moduleName = properties.getProperty("ch.keyon.security.provider.pkcs11.ModuleName");
        // The module name is required; this IllegalStateException surfaces from initialize as an
        // InvalidAlgorithmParameterException.
        if (moduleName == null)
        {
            throw new IllegalStateException("unable to load pkcs#11 module: module name not defined");
        }

        // Any value other than "true" in any case, e.g. "on", disables multi-threading.
        String multipleThreadsString = properties.getProperty
            ("ch.keyon.security.provider.pkcs11.MultipleThreads", "true");
        Boolean multipleThreads = Boolean.valueOf(multipleThreadsString);

        String tokenSerialNumber =
            properties.getProperty("ch.keyon.security.provider.pkcs11.TokenSerialNumber");

        // -1 is used when no slot is configured; a non-numeric value makes parseInt throw.
        String slotIdString =
            properties.getProperty("ch.keyon.security.provider.pkcs11.SlotID", "-1");
        int slotId = Integer.parseInt(slotIdString);

        String maxOpenSessionsString =
            properties.getProperty("ch.keyon.security.provider.pkcs11.MaxOpenSessions", "1");
        int maxOpenSessions = Integer.parseInt(maxOpenSessionsString);

        // The key is spelled "MaxSessionsWait"; a value under "MaxSessionWait" is ignored and 2000
        // is used.
        String maxSessionWaitString =
            properties.getProperty("ch.keyon.security.provider.pkcs11.MaxSessionsWait", "2000");
        int maxSessionWait = Integer.parseInt(maxSessionWaitString);

        // The key omits "Path"; parseBoolean yields false for anything but "true".
        String ignoreProtectedAuthenticationPathFlagString =
            properties.getProperty("ch.keyon.security.provider.pkcs11.IgnoreProtectedAuthenticationFlag", "true");
        boolean ignoreProtectedAuthenticationPathFlag =
            Boolean.parseBoolean(ignoreProtectedAuthenticationPathFlagString);

        UserTypeUtil userTypeUtil =
            new UserTypeUtilImpl();
        UserType userType = userTypeUtil.getUserType(properties);

        String derEncodeSignatureString =
            properties.getProperty("ch.keyon.security.provider.pkcs11.DerEncodeSignature", "true");
        boolean derEncodeSignatureflag =
            Boolean.parseBoolean(derEncodeSignatureString);

        // The password may be null and is passed on as given; the ninth argument is always true.
        SessionPoolConfiguration config = new SessionPoolConfiguration
            (moduleName, multipleThreads.booleanValue(), tokenSerialNumber,
             slotId, password, ignoreProtectedAuthenticationPathFlag, maxOpenSessions,
             maxSessionWait, true, userType, derEncodeSignatureflag);

        // create the session pool
        SessionPoolManager sessionPoolManager =
            SessionPoolManager.getInstance();
        // The pool is created before m_config is assigned, so a failure here leaves the previous
        // configuration in place, or null on the first call.
        sessionPoolManager.createSessionPool(properties, config);

        // keep the configuration
        m_config = config;
    }

    /**
     * Copies the generic key attributes that are set into the PKCS#11 key template.
     *
     * @param keyTemplate   The PKCS#11 key template to fill.
     * @param keyAttributes The requested key attributes.
     */
    public void createKey(Key keyTemplate, PKCS11KeyAttributes keyAttributes)
    {
        // token
        Boolean token = keyAttributes.isToken();
        // Only attributes that are set are copied; null leaves the template as it was. The same
        // applies to all attributes below.
        if (token != null)
        {
            keyTemplate.getToken().setBooleanValue(token);
        }

        // private
        Boolean priv = keyAttributes.isPrivate();
        if (priv != null)
        {
            keyTemplate.getPrivate().setBooleanValue(priv);
        }

        // label
        String label = keyAttributes.getLabel();
        if (label != null)
        {
            keyTemplate.getLabel().setCharArrayValue(label.toCharArray());
        }

        // modifiable
        Boolean modifiable = keyAttributes.isModifiable();
        if (modifiable != null)
        {
            keyTemplate.getModifiable().setBooleanValue(modifiable);
        }

        // id
        String id = keyAttributes.getId();
        if (id != null)
        {
            // getBytes uses the platform default charset, so ids with non-ASCII characters are not
            // portable across platforms.
            keyTemplate.getId().setByteArrayValue(id.getBytes());
        }

        // start date
        Date startDate = keyAttributes.getStartDate();
        if (startDate != null)
        {
            keyTemplate.getStartDate().setDateValue(startDate);
        }

        // end date
        Date endDate = keyAttributes.getEndDate();
        if (endDate != null)
        {
            keyTemplate.getEndDate().setDateValue(endDate);
        }

        // derive
        Boolean derive = keyAttributes.isDerive();
        if (derive != null)
        {
            keyTemplate.getDerive().setBooleanValue(derive);
        }
    }

    /**
     * Copies the public key attributes that are set into the PKCS#11 public key template.
     *
     * @param publicKeyTemplate   The PKCS#11 public key template to fill.
     * @param publicKeyAttributes The requested public key attributes.
     */
    public void createPublicKey(PublicKey publicKeyTemplate,
                                PKCS11PublicKeyAttributes publicKeyAttributes)
    {
        // The generic key attributes are copied first, then the public-key specific ones.
        createKey(publicKeyTemplate, publicKeyAttributes);

        String subject = publicKeyAttributes.getSubject();
        if (subject != null)
        {
            // The subject string becomes bytes in the platform default charset.
            publicKeyTemplate.getSubject().setByteArrayValue(subject.getBytes());
        }

        // encrypt
        Boolean encrypt = publicKeyAttributes.isEncrypt();
        if (encrypt != null)
        {
            publicKeyTemplate.getEncrypt().setBooleanValue(encrypt);
        }

        // verify
        Boolean verify = publicKeyAttributes.isVerify();
        if (verify != null)
        {
            publicKeyTemplate.getVerify().setBooleanValue(verify);
        }

        // verifyRecover
        Boolean verifyRecover = publicKeyAttributes.isVerifyRecover();
        if (verifyRecover != null)
        {
            publicKeyTemplate.getVerifyRecover().setBooleanValue(verifyRecover);
        }

        // wrap
        Boolean wrap = publicKeyAttributes.isWrap();
        if (wrap != null)
        {
            publicKeyTemplate.getWrap().setBooleanValue(wrap);
        }
    }

    /**
     * Copies the private key attributes that are set into the PKCS#11 private key template.
     *
     * @param privateKeyTemplate   The PKCS#11 private key template to fill.
     * @param privateKeyAttributes The requested private key attributes.
     */
    public void createPrivateKey(PrivateKey privateKeyTemplate,
                                 PKCS11PrivateKeyAttributes privateKeyAttributes)
    {
        // The generic key attributes are copied first, then the private-key specific ones.
        createKey(privateKeyTemplate, privateKeyAttributes);

        String subject = privateKeyAttributes.getSubject();
        if (subject != null)
        {
            // The subject string becomes bytes in the platform default charset.
            privateKeyTemplate.getSubject().setByteArrayValue(subject.getBytes());
        }

        // sensitive
        Boolean sensitive = privateKeyAttributes.isSensitive();
        if (sensitive != null)
        {
            privateKeyTemplate.getSensitive().setBooleanValue(sensitive);
        }

        // decrypt
        Boolean decrypt = privateKeyAttributes.isDecrypt();
        if (decrypt != null)
        {
            privateKeyTemplate.getDecrypt().setBooleanValue(decrypt);
        }

        // sign
        Boolean sign = privateKeyAttributes.isSign();
        if (sign != null)
        {
            privateKeyTemplate.getSign().setBooleanValue(sign);
        }

        // signRecover
        Boolean signRecover = privateKeyAttributes.isSignRecover();
        if (signRecover != null)
        {
            privateKeyTemplate.getSignRecover().setBooleanValue(signRecover);
        }

        // unwrap
        Boolean unwrap = privateKeyAttributes.isUnwrap();
        if (unwrap != null)
        {
            privateKeyTemplate.getUnwrap().setBooleanValue(unwrap);
        }

        // extractable
        Boolean extractable = privateKeyAttributes.isExtractable();
        if (extractable != null)
        {
            privateKeyTemplate.getExtractable().setBooleanValue(extractable);
        }
    }

    /**
     * @see java.security.KeyPairGeneratorSpi#initialize(AlgorithmParameterSpec, SecureRandom)
     */
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // A null spec is rejected here too; the SecureRandom argument is never used.
        if (!(params instanceof PKCS11AlgorithmParameterSpec))
        {
            throw new InvalidAlgorithmParameterException
                ("PKCS11KeyPairGeneratorSpi: invalid algorithm parameter spec.");
        }

        PKCS11AlgorithmParameterSpec algParams =
            (PKCS11AlgorithmParameterSpec)params;

        Properties properties = algParams.getProperties();
        if (properties == null)
        {
            throw new InvalidAlgorithmParameterException
                ("PKCS11KeyPairGeneratorSpi: PKCS#11 properties not set.");
        }

        // A null password is allowed and is passed on to the pool configuration.
        char[] password = algParams.getPassword();

        try
        {
            // Any failure, including NumberFormatException or IllegalStateException, is rethrown
            // with only its message and no cause.
            createSessionPoolConfiguration(properties, password);
        }
        catch (Exception e)
        {
            throw new InvalidAlgorithmParameterException
                ("PKCS11KeyPairGeneratorSpi: could not create"
                 + " session pool configuration: " + e.getMessage());
        }
    }
}
