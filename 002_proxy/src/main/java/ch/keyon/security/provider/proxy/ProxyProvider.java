/*
 * Registers a JCA provider whose services map type-and-algorithm keys to implementation class
 * names, and offers static helpers that pick the real provider to delegate work to for a given key
 * and algorithm. getProviderName checks the key's class-name prefix: three package prefixes map to
 * fixed provider names, and any other key is matched against installed providers in preference
 * order, skipping this provider and those three. Each candidate is vetted by
 * checkAlgorithmForProvider. The debug flag is static and is set from a system property only when
 * a ProxyProvider is constructed, so earlier helper calls print nothing.
 */
package ch.keyon.security.provider.proxy;

import java.security.AccessController;
import java.security.Key;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class ProxyProvider extends Provider {


    private static final long serialVersionUID = 1L;
    public static final String NAME = "ProxyProvider";

    /**
     * System property read with Boolean.getBoolean, so debugging is on only when it is set to the
     * string "true", ignoring case.
     */
    public static final String DEBUG = "ch.keyon.security.provider.proxy.debug";
    /**
     * Provider names that keys from known packages are routed to; the generic scan in
     * getProviderName also skips them.
     */
    public static final String PKCS11 = "PKCS11";
    public static final String JACAPI = "JACAPI";
	public static final String SECUROSYS_PRIMUS_X_SERIES = "SecurosysPrimusXSeries";

    

    /**
     * Shared by all instances and by the static helpers; false until a constructor has run, and
     * reassigned by every later construction.
     */
    private static boolean m_debugEnabled = false;

    /**
     * Registers every service under version 1.5; delegation to a real provider happens later, per
     * key, inside the registered implementations.
     */
    public ProxyProvider() {
        // set provider name and additional information
        super(NAME, 1.5, "keyon / Proxy Provider");

        // register all services of the provider
        AccessController.doPrivileged(new PrivilegedAction() {
            // Runs inside doPrivileged because Provider.put needs a provider-property permission
            // when a security manager is active.
            public Object run() {

                // the proxy key store
                put("KeyStore.ProxyProvider", "ch.keyon.security.provider.proxy.key.ProxyProviderKeyStoreSpi");

                // RSA signatures
                put("Signature.SHA1withRSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA1withRSASignatureSpiImpl");
                put("Signature.SHA224withRSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA224withRSASignatureSpiImpl");
                put("Signature.SHA256withRSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA256withRSASignatureSpiImpl");
                put("Signature.SHA384withRSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA384withRSASignatureSpiImpl");
                put("Signature.SHA512withRSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA512withRSASignatureSpiImpl");
                put("Signature.MD5withRSA", "ch.keyon.security.provider.proxy.signature.rsa.MD5withRSASignatureSpiImpl");
                put("Signature.SSL3withRSA", "ch.keyon.security.provider.proxy.signature.rsa.SSL3withRSASignatureSpiImpl");
                put("Signature.NONEwithRSA", "ch.keyon.security.provider.proxy.signature.rsa.NONEwithRSASignatureSpiImpl");

                // Slash-form names such as "SHA1/RSA" are registered as separate classes rather
                // than as aliases of the "with" names.
                put("Signature.SHA1/RSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA1RSASignatureSpiImpl");
                put("Signature.SHA224/RSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA224RSASignatureSpiImpl");
                put("Signature.SHA256/RSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA256RSASignatureSpiImpl");
                put("Signature.SHA384/RSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA384RSASignatureSpiImpl");
                put("Signature.SHA512/RSA", "ch.keyon.security.provider.proxy.signature.rsa.SHA512RSASignatureSpiImpl");
                put("Signature.MD5/RSA", "ch.keyon.security.provider.proxy.signature.rsa.MD5RSASignatureSpiImpl");
                put("Signature.SSL3/RSA", "ch.keyon.security.provider.proxy.signature.rsa.SSL3RSASignatureSpiImpl");





                // DSA signatures
                put("Signature.SHA1withDSA", "ch.keyon.security.provider.proxy.signature.dsa.DSASHA1SignatureSpiImpl");
                put("Signature.RawDSA", "ch.keyon.security.provider.proxy.signature.dsa.DSARawSignatureSpiImpl");

                // ciphers
                put("Cipher.RSA", "ch.keyon.security.provider.proxy.cipher.rsa.RawRSACipherSpiImpl");

                // RSA/ECB transformations each get their own class, in addition to the bare
                // "Cipher.RSA" entry above.
                put("Cipher.RSA/ECB/SSLDecrypt", "ch.keyon.security.provider.proxy.cipher.rsa.RSAECBSSLDecryptCipherSpiImpl");
                put("Cipher.RSA/ECB/SSLSign", "ch.keyon.security.provider.proxy.cipher.rsa.RSAECBSSLSignCipherSpiImpl");
                put("Cipher.RSA/ECB/PKCS1Padding", "ch.keyon.security.provider.proxy.cipher.rsa.RSAECBPKCS1PaddingCipherSpiImpl");
                put("Cipher.RSA/ECB/NoPadding", "ch.keyon.security.provider.proxy.cipher.rsa.RSAECBNoPaddingCipherSpiImpl");

                // DESEDE and DES3 spellings are registered as distinct classes, each with and
                // without PKCS5 padding.
                put("Cipher.DESEDE/CBC/NoPadding", "ch.keyon.security.provider.proxy.cipher.des3.DesEdeCbcNoPaddingCipherSpiImpl");
                put("Cipher.DESEDE/CBC/PKCS5Padding", "ch.keyon.security.provider.proxy.cipher.des3.DesEdeCbcPkcs5PaddingCipherSpiImpl");
                put("Cipher.DES3/CBC/NoPadding", "ch.keyon.security.provider.proxy.cipher.des3.Des3CbcNoPaddingCipherSpiImpl");
                put("Cipher.DES3/CBC/PKCS5Padding", "ch.keyon.security.provider.proxy.cipher.des3.Des3CbcPkcs5PaddingCipherSpiImpl");

                put("Cipher.AES/CBC/NoPadding", "ch.keyon.security.provider.proxy.cipher.aes.AesCbcCipherSpiImpl");
                put("Cipher.AES/CBC/PKCS5Padding", "ch.keyon.security.provider.proxy.cipher.aes.AesCbcPkcs5PaddingCipherSpiImpl");

                put("Cipher.CAST5/CBC/NoPadding", "ch.keyon.security.provider.proxy.cipher.cast5.Cast5CbcNoPaddingCipherSpiImpl");
                put("Cipher.CAST5/CBC/PKCS5Padding", "ch.keyon.security.provider.proxy.cipher.cast5.Cast5CbcPkcs5PaddingCipherSpiImpl");

                put("Cipher.CAST128/CBC/NoPadding", "ch.keyon.security.provider.proxy.cipher.cast5.Cast128CbcNoPaddingCipherSpiImpl");
                put("Cipher.CAST128/CBC/PKCS5Padding", "ch.keyon.security.provider.proxy.cipher.cast5.Cast128CbcPkcs5PaddingCipherSpiImpl");

                

                // the secure random generators
                put("SecureRandom.PROXY", "ch.keyon.security.provider.proxy.random.SecureRandomSpiImpl");



                // check if debugging is set
                m_debugEnabled = Boolean.getBoolean(DEBUG);

                // The action's result is unused; only the side effects of put matter.
                return null;
            }
        });
    }


    /**
     * Returns the name of the provider to delegate to, or null. A key whose class starts with one
     * of the three known prefixes is tied to that provider alone: if it lacks the algorithm, the
     * result is null and no other provider is tried.
     */
    public static String getProviderName(Key key, String algorithm) {
        String providerName = null;

        String keyClassName = key.getClass().getName();
        // indexOf(...) == 0 is a prefix test on the fully qualified key class name.
        if (keyClassName.indexOf("ch.keyon.security.provider.pkcs11") == 0) {
            if (checkAlgorithmForProvider(algorithm, PKCS11)) {
                providerName = ProxyProvider.PKCS11;
            }
        } else if (keyClassName.indexOf("ch.keyon.security.provider.capi") == 0) {
            if (checkAlgorithmForProvider(algorithm, JACAPI)) {
                providerName = ProxyProvider.JACAPI;
            }
        } else if (keyClassName.indexOf("com.securosys.primus.jce") == 0) {
            if (checkAlgorithmForProvider(algorithm, SECUROSYS_PRIMUS_X_SERIES)) {
                providerName = ProxyProvider.SECUROSYS_PRIMUS_X_SERIES;
            }
        } else {
            // just try to find it, but exclude this provider and the known key-specific providers
            Provider[] providers = Security.getProviders();
            // Providers come in Security preference order, so the first one supporting the
            // algorithm wins.
            for (int i = 0; i < providers.length; i++) {
                String curProviderName = providers[i].getName();
                // Excluding this provider keeps it from picking itself and delegating in a loop;
                // the three key-specific providers are left out because they only serve their own
                // keys.
                if (!NAME.equals(curProviderName) && !PKCS11.equals(curProviderName) && !JACAPI.equals(curProviderName) && !SECUROSYS_PRIMUS_X_SERIES.equals(curProviderName)) {
                    if (checkAlgorithmForProvider(algorithm, curProviderName)) {
                        providerName = curProviderName;
                        break;
                    }
                }
            }
        }

        // write info
        if (m_debugEnabled && providerName == null) {
            System.out.println("No provider found for algorithm: " + algorithm);
        }

        // Null when no provider fits; CipherSpiImpl turns that into an InvalidKeyException.
        return providerName;
    }


    /**
     * The algorithm argument is a full service key such as "Signature.SHA256withRSA". It is
     * accepted if the provider has that key, an "Alg.Alias." entry for it, or, for a cipher
     * transformation, a Cipher service for the base algorithm.
     */
    public static boolean checkAlgorithmForProvider(String algorithm, String providerName) {
        Provider provider = Security.getProvider(providerName);
        // a provider may register only the cipher's algorithm, e.g. "Cipher.AES" for "Cipher.AES/CBC/NoPadding"
        int slash = algorithm.indexOf('/');
        // Example: "Cipher.AES/CBC/NoPadding" has its slash at index 10, so substring(7, 10)
        // yields "AES" and getService("Cipher", "AES") decides; the 7 is the length of "Cipher.".
        if (!provider.containsKey(algorithm) && !provider.containsKey("Alg.Alias." + algorithm)
                && !(algorithm.startsWith("Cipher.") && slash > 0 && provider.getService("Cipher", algorithm.substring(7, slash)) != null)) {
            if (m_debugEnabled) {
                System.out.println("Provider: " + providerName + " does not support algorithm: " + algorithm);
            }
            return false;
        }
        if (m_debugEnabled) {
            System.out.println("Using provider: " + providerName + " for algorithm: " + algorithm);
        }
        return true;
    }


    /**
     * Reflects the system property as read by the most recent constructor call.
     */
    public static boolean isDebugEnabled() {
        return m_debugEnabled;
    }
}
