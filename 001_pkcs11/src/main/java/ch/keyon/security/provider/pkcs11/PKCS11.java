/*
 * Registers a JCA provider named PKCS11 whose engine classes for key stores, key and key-pair
 * generation, signatures, ciphers, MACs, digests, secret-key factories and random numbers are
 * listed as plain string entries. The constructor first writes those entries with putProperties.
 * putServices then scans them again and turns each entry of seven engine types into a JAP11Service
 * that carries the aliases pointing at it. JAP11Service accepts this provider's PKCS11Key objects,
 * and SecretKeySpec values that the provider's Generic secret-key factory turns into one. On 1.3
 * and 1.4 runtimes a static block registers the provider, looks up a cipher and removes it again,
 * and a static Properties value can be set and read by other code.
 */
package ch.keyon.security.provider.pkcs11;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;

import java.security.AccessController;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JCE Provider for PKCS#11.
 *
 */
public class PKCS11 extends java.security.Provider
{
    /**
     * The name of the provider.
     */
    public static final String PROVIDER_NAME = "PKCS11";

    /**
     * The version.
     */
    private static final double VERSION = 1.161;

    /**
     * Required to support serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * The properties of the provider.
     */
    private static Properties m_properties = null;

    /**
     * On 1.3 and 1.4 JREs the provider is registered once, an RSA cipher is looked up
     * from it and the provider is removed again.
     */
    static
    {
        // Runs with this class's own permissions, so adding and removing the provider is not
        // refused because less privileged callers are on the stack.
        AccessController.doPrivileged(new java.security.PrivilegedAction<Object>()
        {
            public Object run()
            {
                String version = System.getProperty("java.version");

                // Only version strings that start with 1.3 or 1.4 take the branch; for example
                // 1.4.2_19 does, while 1.8.0 and 11 do not.
                boolean providerHack = (version.startsWith("1.4") || version.startsWith("1.3"));

                if (providerHack)
                {
                    // The constructor runs while the same thread is still initialising this class,
                    // which the JVM permits, so the provider gets its full table of entries before
                    // it is added.
                    PKCS11 p11Provider = new PKCS11();
                    java.security.Security.addProvider(p11Provider);

                    try
                    {
                        // The name RSA resolves through the Alg.Alias.Cipher.RSA entry to
                        // RSA/ECB/PKCS1Padding; the returned cipher is not kept.
                        Cipher.getInstance("RSA", "PKCS11");
                    }
                    catch (Exception e)
                    {
                        // Any failure of the lookup prints the error and ends the whole JVM with
                        // status 1, not just this class's initialisation.
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                        System.exit(1);
                    }

                    // Removes the provider again by name, so this temporary registration serves
                    // only the lookup above.
                    java.security.Security.removeProvider(PROVIDER_NAME);
                }

                return null;
            }
        });
    }

    /**
     * Create a new provider.
     */
    public PKCS11()
    {
        // The version 1.161 is passed as a double, as the Provider constructor requires; the third
        // argument becomes the text returned by getInfo.
        super(PROVIDER_NAME, VERSION, "keyon JCE wrapper for PKCS#11");

        // Inside the anonymous action, this would mean the action object, so the provider is
        // captured here for putServices.
        final Provider provider = this;

        // Under a security manager Provider.put and putService check the putProviderProperty
        // permission, so both steps run privileged.
        AccessController.doPrivileged(new java.security.PrivilegedAction<Object>()
        {
            public Object run()
            {
                // putProperties must run first, because putServices only finds what is already in
                // the table.
                putProperties();
                putServices(provider);
                return null;
            }
        });
    }

    /**
     * Fills the table with three kinds of string entries: Type.Algorithm mapped to a class name,
     * Type.Algorithm plus a space and SupportedKeyClasses as an attribute, and
     * Alg.Alias.Type.Alias mapped to the algorithm it stands for. putServiceType and getAliases
     * rely on these exact prefixes and on the space to tell them apart. So a new algorithm needs
     * its Type.Algorithm entry, and its aliases must name that algorithm exactly as spelled.
     */
    private void putProperties()
    {
        // Both key store names map to the same class.
        put("KeyStore." + "PKCS11", "ch.keyon.security.provider.pkcs11.key.PKCS11KeyStoreSpi");
        put("KeyStore." + "JAP11", "ch.keyon.security.provider.pkcs11.key.PKCS11KeyStoreSpi");

        put("KeyGenerator." + "AES", "ch.keyon.security.provider.pkcs11.key.aes.PKCS11AesKeyGeneratorSpi");

        put("KeyGenerator." + "DES3", "ch.keyon.security.provider.pkcs11.key.des3.PKCS11Des3KeyGeneratorSpi");
        put("KeyPairGenerator." + "RSA", "ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAKeyPairGeneratorSpi");
        put("KeyPairGenerator." + "EC", "ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECKeyPairGeneratorSpi");
        put("SecretKeyFactory." + "Generic", "ch.keyon.security.provider.pkcs11.key.PKCS11SecretKeyFactorySpi");
        // ECDSA key pair requests are served by the EC generator.
        put("Alg.Alias.KeyPairGenerator.ECDSA", "EC");

        put("MessageDigest." + "NULL", "ch.keyon.security.provider.pkcs11.digest.NullMessageDigestSpi");
        put("MessageDigest." + "SHA256WP512", "ch.keyon.security.provider.pkcs11.digest.Sha256Wp512MessageDigestSpi");
        put("Alg.Alias.MessageDigest.1.3.6.1.4.1.5095.300.1.3.1", "SHA256WP512");

        put("Signature." + "SHA1withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SHA1withRSASignatureSpiImpl");
        put("Signature." + "SHA224withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SHA224withRSASignatureSpiImpl");
        put("Signature." + "SHA256withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SHA256withRSASignatureSpiImpl");
        put("Signature." + "SHA384withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SHA384withRSASignatureSpiImpl");
        put("Signature." + "SHA512withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SHA512withRSASignatureSpiImpl");
        put("Signature." + "MD5withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.MD5withRSASignatureSpiImpl");
        put("Signature." + "SSL3withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SSL3withRSASignatureSpiImpl");
        // NONEwithRSA is registered with the same class as SSL3withRSA.
        put("Signature." + "NONEwithRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SSL3withRSASignatureSpiImpl");
        put("Signature." + "SHA256WP512withRSA", "ch.keyon.security.provider.pkcs11.signature.rsa.SHA256WP512withRSASignatureSpiImpl");

        // These attribute entries contain a space, so putServiceType never turns them into
        // services; they remain only as plain table entries.
        put("Signature." + "SHA1withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA224withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA256withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA384withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA512withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "MD5withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SSL3withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "NONEwithRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA256WP512withRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        // getAliases matches these targets by exact, case-sensitive string, so each must equal the
        // name in its Signature entry.
        put("Alg.Alias.Signature.SHA1/RSA", "SHA1withRSA");
        put("Alg.Alias.Signature.SHA224/RSA", "SHA224withRSA");
        put("Alg.Alias.Signature.SHA256/RSA", "SHA256withRSA");
        put("Alg.Alias.Signature.SHA384/RSA", "SHA384withRSA");
        put("Alg.Alias.Signature.SHA512/RSA", "SHA512withRSA");
        put("Alg.Alias.Signature.MD5/RSA", "MD5withRSA");
        put("Alg.Alias.Signature.SSL3/RSA", "SSL3withRSA");
        put("Alg.Alias.Signature." + "SHA1WithRSAEncryption", "SHA1withRSA");
        put("Alg.Alias.Signature." + "SHA224WithRSAEncryption", "SHA224withRSA");
        put("Alg.Alias.Signature." + "SHA256WithRSAEncryption", "SHA256withRSA");
        put("Alg.Alias.Signature." + "SHA384WithRSAEncryption", "SHA384withRSA");
        put("Alg.Alias.Signature." + "SHA512WithRSAEncryption", "SHA512withRSA");
        put("Alg.Alias.Signature.1.3.6.1.4.1.5095.300.1.3.1withRSA", "SHA256WP512withRSA");

        // PSS
        put("Signature." + "SHA1withRSA/PSS", "ch.keyon.security.provider.pkcs11.signature.rsa.pss.SHA1withRSAPSSSignatureSpiImpl");
        put("Signature." + "SHA256withRSA/PSS", "ch.keyon.security.provider.pkcs11.signature.rsa.pss.SHA256withRSAPSSSignatureSpiImpl");
        put("Signature." + "SHA384withRSA/PSS", "ch.keyon.security.provider.pkcs11.signature.rsa.pss.SHA384withRSAPSSSignatureSpiImpl");
        put("Signature." + "SHA512withRSA/PSS", "ch.keyon.security.provider.pkcs11.signature.rsa.pss.SHA512withRSAPSSSignatureSpiImpl");

        put("Signature." + "SHA1withRSA/PSS" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA256withRSA/PSS" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA384withRSA/PSS" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA512withRSA/PSS" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        // The names ending in andMGF1 reach the PSS signatures only through these aliases.
        put("Alg.Alias.Signature.SHA1withRSAandMGF1", "SHA1withRSA/PSS");
        put("Alg.Alias.Signature.SHA256withRSAandMGF1", "SHA256withRSA/PSS");
        put("Alg.Alias.Signature.SHA384withRSAandMGF1", "SHA384withRSA/PSS");
        put("Alg.Alias.Signature.SHA512withRSAandMGF1", "SHA512withRSA/PSS");

        // EC
        put("Signature." + "SHA1withECDSA", "ch.keyon.security.provider.pkcs11.signature.ecdsa.SHA1withECDSASignatureSpiImpl");
        put("Signature." + "SHA224withECDSA", "ch.keyon.security.provider.pkcs11.signature.ecdsa.SHA224withECDSASignatureSpiImpl");
        put("Signature." + "SHA256withECDSA", "ch.keyon.security.provider.pkcs11.signature.ecdsa.SHA256withECDSASignatureSpiImpl");
        put("Signature." + "SHA384withECDSA", "ch.keyon.security.provider.pkcs11.signature.ecdsa.SHA384withECDSASignatureSpiImpl");
        put("Signature." + "SHA512withECDSA", "ch.keyon.security.provider.pkcs11.signature.ecdsa.SHA512withECDSASignatureSpiImpl");
        put("Signature." + "NONEwithECDSA", "ch.keyon.security.provider.pkcs11.signature.ecdsa.NONEwithECDSASignatureSpiImpl");

        // A second set of ECDSA signatures under separate names, with no SHA1 or NONE variant,
        // reachable by these names or by the four aliases with a third path segment below.
        put("Signature." + "SHA224withECDSASafenet", "ch.keyon.security.provider.pkcs11.signature.ecdsa.safenet.SHA224withECDSASignatureSpiImpl");
        put("Signature." + "SHA256withECDSASafenet", "ch.keyon.security.provider.pkcs11.signature.ecdsa.safenet.SHA256withECDSASignatureSpiImpl");
        put("Signature." + "SHA384withECDSASafenet", "ch.keyon.security.provider.pkcs11.signature.ecdsa.safenet.SHA384withECDSASignatureSpiImpl");
        put("Signature." + "SHA512withECDSASafenet", "ch.keyon.security.provider.pkcs11.signature.ecdsa.safenet.SHA512withECDSASignatureSpiImpl");

        put("Signature." + "SHA1withECDSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA224withECDSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA256withECDSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA384withECDSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA512withECDSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "NONEwithECDSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        put("Signature." + "SHA224withECDSASafenet" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA256withECDSASafenet" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA384withECDSASafenet" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Signature." + "SHA512withECDSASafenet" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        put("Alg.Alias.Signature.SHA1/ECDSA", "SHA1withECDSA");
        put("Alg.Alias.Signature.SHA224/ECDSA", "SHA224withECDSA");
        put("Alg.Alias.Signature.SHA256/ECDSA", "SHA256withECDSA");
        put("Alg.Alias.Signature.SHA384/ECDSA", "SHA384withECDSA");
        put("Alg.Alias.Signature.SHA512/ECDSA", "SHA512withECDSA");

        put("Alg.Alias.Signature.SHA224/ECDSA/SAFENET", "SHA224withECDSASafenet");
        put("Alg.Alias.Signature.SHA256/ECDSA/SAFENET", "SHA256withECDSASafenet");
        put("Alg.Alias.Signature.SHA384/ECDSA/SAFENET", "SHA384withECDSASafenet");
        put("Alg.Alias.Signature.SHA512/ECDSA/SAFENET", "SHA512withECDSASafenet");

        // RSA/ECB/PKCS1Padding and RSA/ECB/SSLDecrypt share the dispatcher class; each of the
        // other four RSA transformations has its own class.
        put("Cipher." + "RSA/ECB/HardwareRSA", "ch.keyon.security.provider.pkcs11.cipher.rsa.RSACipherSpiImpl");
        put("Cipher." + "RSA/ECB/PKCS1Padding", "ch.keyon.security.provider.pkcs11.cipher.rsa.DispatcherRSACipherSpiImpl");
        put("Cipher." + "RSA/ECB/SSLSign", "ch.keyon.security.provider.pkcs11.cipher.rsa.RSASSLSignCipherSpiImpl");
        put("Cipher." + "RSA/ECB/SSLDecrypt", "ch.keyon.security.provider.pkcs11.cipher.rsa.DispatcherRSACipherSpiImpl");
        put("Cipher." + "RSA/ECB/SoftRSA", "ch.keyon.security.provider.pkcs11.cipher.rsa.SoftRSACipherSpiImpl");
        put("Cipher." + "RSA/ECB/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.rsa.RSAECBNoPaddingCipherSpiImpl");

        put("Cipher." + "RSA/ECB/HardwareRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "RSA/ECB/PKCS1Padding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "RSA/ECB/SSLSign" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "RSA/ECB/SSLDecrypt" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "RSA/ECB/SoftRSA" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "RSA/ECB/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        // A request for RSA or RSA/PKCS1 ends up at the PKCS1Padding entry, and RSA/RAW ends up at
        // NoPadding.
        put("Alg.Alias.Cipher.RSA", "RSA/ECB/PKCS1Padding");
        put("Alg.Alias.Cipher.RSA/PKCS1", "RSA/ECB/PKCS1Padding");
        put("Alg.Alias.Cipher.RSA/RAW", "RSA/ECB/NoPadding");

        put("Cipher." + "DESEDE/CBC/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.des3.Des3CbcCipherSpiImpl");
        put("Cipher." + "DESEDE/CBC/PKCS5Padding", "ch.keyon.security.provider.pkcs11.cipher.des3.Des3CbcPkcs5PaddingCipherSpiImpl");
        put("Cipher." + "DESEDE/ECB/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.des3.Des3CipherSpiImpl");

        put("Cipher." + "AES/CBC/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.aes.AesCbcCipherSpiImpl");
        put("Cipher." + "AES/CBC/PKCS5Padding", "ch.keyon.security.provider.pkcs11.cipher.aes.AesCbcPkcs5PaddingCipherSpiImpl");
        put("Cipher." + "AES/ECB/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.aes.AesCipherSpiImpl");

        put("Cipher." + "CAST5/CBC/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.cast.Cast5CbcCipherSpiImpl");
        put("Cipher." + "CAST5/CBC/PKCS5Padding", "ch.keyon.security.provider.pkcs11.cipher.cast.Cast5CbcPkcs5PaddingCipherSpiImpl");
        put("Cipher." + "CAST5/ECB/NoPadding", "ch.keyon.security.provider.pkcs11.cipher.cast.Cast5CipherSpiImpl");

        put("Cipher." + "DESEDE/CBC/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "DESEDE/CBC/PKCS5Padding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "DESEDE/ECB/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        put("Cipher." + "AES/CBC/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "AES/CBC/PKCS5Padding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "AES/ECB/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        put("Cipher." + "CAST5/CBC/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "CAST5/CBC/PKCS5Padding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Cipher." + "CAST5/ECB/NoPadding" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        // DES3 and CAST128 names exist only as aliases; the services themselves are registered
        // under DESEDE and CAST5.
        put("Alg.Alias.Cipher.DES3/CBC/NoPadding", "DESEDE/CBC/NoPadding");
        put("Alg.Alias.Cipher.DES3/CBC/PKCS5Padding", "DESEDE/CBC/PKCS5Padding");
        put("Alg.Alias.Cipher.DES3/ECB/NoPadding", "DESEDE/ECB/NoPadding");

        put("Alg.Alias.Cipher.CAST128/CBC/NoPadding", "CAST5/CBC/NoPadding");
        put("Alg.Alias.Cipher.CAST128/CBC/PKCS5Padding", "CAST5/CBC/PKCS5Padding");
        put("Alg.Alias.Cipher.CAST128/ECB/NoPadding", "CAST5/ECB/NoPadding");

        put("Mac." + "SHA1HMAC", "ch.keyon.security.provider.pkcs11.hmac.SHA1HmacSpiImpl");
        put("Mac." + "SHA256HMAC", "ch.keyon.security.provider.pkcs11.hmac.SHA256HmacSpiImpl");
        put("Mac." + "SHA512HMAC", "ch.keyon.security.provider.pkcs11.hmac.SHA512HmacSpiImpl");

        put("Mac." + "SHA1HMAC" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Mac." + "SHA256HMAC" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");
        put("Mac." + "SHA512HMAC" + " SupportedKeyClasses", "ch.keyon.security.provider.pkcs11.PKCS11Key");

        // HMAC/SHA and HMAC/SHA1 both target SHA1HMAC, so getAliases attaches both names to that
        // one service.
        put("Alg.Alias.Mac.HMAC/SHA", "SHA1HMAC");
        put("Alg.Alias.Mac.HMAC/SHA1", "SHA1HMAC");
        put("Alg.Alias.Mac.HMAC/SHA256", "SHA256HMAC");
        put("Alg.Alias.Mac.HMAC/SHA512", "SHA512HMAC");

        put("SecureRandom." + "PKCS11", "ch.keyon.security.provider.pkcs11.random.SecureRandomSpiImpl");
    }

    /**
     * Builds Service objects for seven engine types; the MessageDigest and SecretKeyFactory
     * entries get none here and remain plain entries, which the Provider base class parses when
     * they are looked up.
     */
    private void putServices(Provider provider)
    {
        // Each putServiceType call scans the whole table, and each matching entry scans it again
        // in getAliases, so registration cost grows with the square of the number of entries.
        putServiceType(provider, "KeyStore");
        putServiceType(provider, "KeyGenerator");
        putServiceType(provider, "KeyPairGenerator");

        putServiceType(provider, "Signature");

        putServiceType(provider, "Cipher");

        putServiceType(provider, "Mac");
        putServiceType(provider, "SecureRandom");
    }

    /**
     * Registers one JAP11Service per Type.Algorithm entry of the given type. For type Cipher, the
     * key Cipher.AES/CBC/NoPadding passes the prefix test and has no space. It yields the
     * algorithm AES/CBC/NoPadding, cut from index 7, which is the length of Cipher plus the dot.
     * Its SupportedKeyClasses entry fails the space test, and Alg.Alias.Cipher.RSA fails the
     * prefix test.
     */
    private void putServiceType(Provider provider, String type)
    {
        Set<Object> keys = this.keySet();
        for (Object key : keys)
        {
            // Keys are cast to String, so the table must hold only String keys; any other key type
            // raises ClassCastException here.
            String typeAlgorithm = (String) key;
            // Attribute entries such as "Signature.SHA1withRSA SupportedKeyClasses" are no services.
            if (typeAlgorithm.startsWith(type + ".") && typeAlgorithm.indexOf(' ') < 0)
            {
                String algorithm = typeAlgorithm.substring(type.length() + 1, typeAlgorithm.length());
                if (algorithm != null)
                {
                    // Properties.getProperty gives null for a value that is not a String, and such
                    // an entry is skipped.
                    String className = getProperty(typeAlgorithm);
                    if (className != null)
                    {
                        List<String> aliases = getAliases(type, algorithm);
                        // Attributes are passed as null, so the SupportedKeyClasses entries never
                        // reach the service; key checks go through JAP11Service.supportsParameter
                        // instead.
                        putService(new JAP11Service(provider, type, algorithm, className, aliases, null));
                    }
                }
            }
        }
    }

    /**
     * Collects each alias name of the given type whose target equals the algorithm exactly, and
     * returns an empty list when none match. For type Cipher and algorithm RSA/ECB/PKCS1Padding it
     * returns RSA and RSA/PKCS1, in key-set order. An alias that points at another alias is not
     * followed.
     */
    private List<String> getAliases(String type, String algorithm)
    {
        Set<Object> keys = this.keySet();
        List<String> aliases = new Vector<String>();

        for (Object key : keys)
        {
            String typeAlgorithm = (String) key;
            String algAliasType = "Alg.Alias." + type;
            if (typeAlgorithm.startsWith(algAliasType + "."))
            {
                // For Alg.Alias.Cipher.RSA/RAW the prefix Alg.Alias.Cipher has 16 characters, so
                // the substring from index 17 is RSA/RAW.
                String algorithmAlias = typeAlgorithm.substring(algAliasType.length() + 1, typeAlgorithm.length());
                if (algorithmAlias != null)
                {
                    String aliasTarget = getProperty(typeAlgorithm);
                    if (aliasTarget != null && aliasTarget.equals(algorithm))
                    {
                        aliases.add(algorithmAlias);
                    }
                }
            }
        }
        return aliases;
    }

    /**
     * Used for setting the properties of the provider.
     *
     * @param p The properties of the provider.
     */
    public static void setProperties(Properties p)
    {
        // The value lives in a static field, so it is shared by every PKCS11 instance and replaces
        // any earlier value; null is accepted.
        m_properties = p;
    }

    /**
     * Returns the properties set for the provider.
     *
     * @return An instance of the provider properties, or null if none were set.
     */
    public static Properties getProperties()
    {
        // Returns the stored object itself, so changes made by one caller are seen by all later
        // readers.
        return m_properties;
    }

    /**
     * Service type used for every entry that putServiceType registers; as an inner class each
     * instance keeps a reference to the enclosing provider, and its only added behaviour is the
     * key check in supportsParameter.
     */
    class JAP11Service extends Provider.Service
    {
        public JAP11Service(Provider provider, String type, String algorithm, String className, List<String> aliases, Map<String, String> attributes)
        {
            super(provider, type, algorithm, className, aliases, attributes);
        }

        /**
         * Delegates unchanged to the base class, which creates an instance of the registered class
         * name.
         */
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException
        {
            return super.newInstance(constructorParameter);
        }

        /**
         * Any Key gets its yes or no answer in this method, without the base-class check of
         * SupportedKeyClasses. A null parameter is not a Key, so it goes to the base class, whose
         * answer depends on the engine type and the null attributes given to this service.
         */
        public boolean supportsParameter(Object parameter)
        {
            if (parameter instanceof Key)
            {
                // if we have a Key parameter and the key is from this provider:
                // return true. In case a (Secret) Key is given as a
                // SecretKeySpec we return true if an internal PKCS11 Key
                // can be generated from it.
                if (parameter instanceof PKCS11Key)
                {
                    return true;
                }
                else if (parameter instanceof SecretKeySpec)
                {
                    SecretKey secretKey;

                    SecretKeySpec secretKeySpec = (SecretKeySpec) parameter;

                    try
                    {
                        // The factory is looked up by provider name, so this works only while a
                        // provider named PKCS11 is installed; otherwise getInstance throws and the
                        // catch below answers false. Each call generates a key only to test the
                        // conversion and then drops it.
                        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("Generic", "PKCS11");
                        secretKey = secretKeyFactory.generateSecret(secretKeySpec);
                        if (!(secretKey instanceof PKCS11Key))
                        {
                            return false;
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure of the lookup or the conversion makes the key count as
                        // unsupported instead of raising an error to the caller.
                        return false;
                    }

                    return true;
                }

                // we're not interested in other Keys
                return false;
            }
            else
            {
                // check other parameter types
                return super.supportsParameter(parameter);
            }
        }
    }
}
