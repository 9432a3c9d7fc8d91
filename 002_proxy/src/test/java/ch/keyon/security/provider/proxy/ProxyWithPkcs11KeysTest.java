/*
 * Registers the PKCS11 provider and then the proxy, and makes a SoftHSM token with one RSA key
 * pair once for all tests. Token keys are used through the proxy, both directly and as the proxy
 * key store returns them when it is configured over PKCS11. Signatures, RSA decryption and AES
 * encryption are then checked against a software copy of the public key or against the token key
 * itself. All tests share the static fields that token() sets.
 */
package ch.keyon.security.provider.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.keyon.security.provider.pkcs11.PKCS11;
import ch.keyon.security.provider.pkcs11.SoftHsm;
import ch.keyon.security.provider.proxy.key.ProxyProviderKeyStoreSpi;
import ch.keyon.security.provider.proxy.key.ProxyProviderRSAPrivateKey;
import ch.keyon.security.provider.proxy.key.ProxyProviderSecretKey;

/**
 * With both providers registered, the proxy sends PKCS11 keys to "PKCS11".
 */
class ProxyWithPkcs11KeysTest
{
	private static final byte[] MESSAGE = "message to sign".getBytes(StandardCharsets.UTF_8);

	private static Properties m_properties;
	private static KeyPair m_tokenKeyPair;
	/**
	 * The token's public key rebuilt as a JDK key, so that verification and encryption with it run
	 * in software, apart from the token.
	 */
	private static PublicKey m_softwarePublicKey;

	@BeforeAll
	static void token() throws Exception
	{
		// PKCS11 is registered before the proxy and is in place before the token keys are
		// generated through "PKCS11".
		Security.addProvider(new PKCS11());
		Security.addProvider(new ProxyProvider());
		m_properties = SoftHsm.properties(SoftHsm.token("proxy"));
		m_tokenKeyPair = SoftHsm.rsaKeyPair(m_properties, "proxied");
		RSAPublicKey tokenKey = (RSAPublicKey) m_tokenKeyPair.getPublic();
		// Only the modulus and exponent are taken over, so the result is a JDK key object and not
		// the token's.
		m_softwarePublicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(tokenKey.getModulus(), tokenKey.getPublicExponent()));
	}

	@Test
	void signaturesOfTokenKeysVerifyByTheJdk() throws Exception
	{
		// The proxy's routing for this key and service must name the provider given by its PKCS11
		// constant.
		assertEquals(ProxyProvider.PKCS11, ProxyProvider.getProviderName(m_tokenKeyPair.getPrivate(), "Signature.SHA256withRSA"));
		// The usual name, a slash name the JDK lacks, and raw NONEwithRSA, all signed by the token
		// key.
		for (String algorithm : new String[] {"SHA256withRSA", "SHA384/RSA", "NONEwithRSA"})
		{
			assertTrue(signedThroughTheProxyVerifiesByTheJdk(algorithm, m_tokenKeyPair.getPrivate()), algorithm);
		}
	}

	@Test
	void rsaCipherOfTokenKeys() throws Exception
	{
		assertArrayEquals(MESSAGE, decryptedThroughTheProxy(m_tokenKeyPair.getPrivate()));
	}

	private static boolean signedThroughTheProxyVerifiesByTheJdk(String algorithm, PrivateKey privateKey) throws Exception
	{
		Signature signer = Signature.getInstance(algorithm, "ProxyProvider");
		signer.initSign(privateKey);
		signer.update(MESSAGE);
		// The JDK has no slash names, so "SHA384/RSA" is verified as "SHA384withRSA"; the other
		// names pass unchanged.
		Signature jdk = Signature.getInstance(algorithm.replace("/", "with"));
		jdk.initVerify(m_softwarePublicKey);
		jdk.update(MESSAGE);
		return jdk.verify(signer.sign());
	}

	/**
	 * What the JDK encrypted with the public key, decrypted by "RSA/ECB/PKCS1Padding" of the proxy.
	 */
	private static byte[] decryptedThroughTheProxy(PrivateKey privateKey) throws Exception
	{
		// SunJCE is named so that encryption stays in software with the copied public key, while
		// only decryption uses the token key.
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, m_softwarePublicKey);
		Cipher proxy = Cipher.getInstance("RSA/ECB/PKCS1Padding", "ProxyProvider");
		proxy.init(Cipher.DECRYPT_MODE, privateKey);
		return proxy.doFinal(jdk.doFinal(MESSAGE));
	}

	@Test
	void keysOfTheProxyKeyStoreOverPkcs11GoToPkcs11(@TempDir Path dir) throws Exception
	{
		// Made on the token before the key store is loaded, so the store can list it next to the
		// RSA pair.
		SecretKey tokenAesKey = SoftHsm.aesKey(m_properties, "proxiedAes");
		Path file = dir.resolve("keystore.properties");
		Properties properties = new Properties();
		// The token's provider properties plus the three proxy key store settings. Both the store
		// type and the provider are PKCS11, and the file name points at this same properties file.
		properties.putAll(m_properties);
		properties.setProperty(ProxyProviderKeyStoreSpi.KEY_STORE_TYPE_PROPERTY, "PKCS11");
		properties.setProperty(ProxyProviderKeyStoreSpi.PROVIDER_NAME_PROPERTY, "PKCS11");
		properties.setProperty(ProxyProviderKeyStoreSpi.FILE_NAME_PROPERTY, file.toString());
		try (OutputStream out = new FileOutputStream(file.toFile()))
		{
			properties.store(out, null);
		}
		// Found by type alone; the token PIN is the load password and the key password.
		KeyStore keyStore = KeyStore.getInstance("ProxyProvider");
		try (FileInputStream in = new FileInputStream(file.toFile()))
		{
			keyStore.load(in, SoftHsm.PIN.toCharArray());
		}
		// The alias is the label the key pair got on the token.
		PrivateKey privateKey = (PrivateKey) keyStore.getKey("proxied", SoftHsm.PIN.toCharArray());
		assertTrue(privateKey instanceof ProxyProviderRSAPrivateKey);

		assertTrue(signedThroughTheProxyVerifiesByTheJdk("SHA256withRSA", privateKey));
		assertArrayEquals(MESSAGE, decryptedThroughTheProxy(privateKey));

		SecretKey secretKey = (SecretKey) keyStore.getKey("proxiedAes", SoftHsm.PIN.toCharArray());
		assertTrue(secretKey instanceof ProxyProviderSecretKey);
		// The proxy encrypts with its wrapped key, and PKCS11 decrypts with the original token key
		// and the proxy's IV. The round trip works only if both refer to the same token key.
		Cipher proxy = Cipher.getInstance("AES/CBC/PKCS5Padding", "ProxyProvider");
		proxy.init(Cipher.ENCRYPT_MODE, secretKey);
		Cipher token = Cipher.getInstance("AES/CBC/PKCS5Padding", "PKCS11");
		token.init(Cipher.DECRYPT_MODE, tokenAesKey, new IvParameterSpec(proxy.getIV()));
		assertArrayEquals(MESSAGE, token.doFinal(proxy.doFinal(MESSAGE)));
	}
}
