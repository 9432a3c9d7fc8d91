/*
 * Tests the ProxyProvider registered alone next to the JDK providers. It covers its key store,
 * which wraps the keys of a PKCS12 file made by keytool, and its Signature, Cipher and
 * SecureRandom services for software keys. Each result is checked either by a round trip through
 * the proxy or against a default JDK provider. register runs once before any test, so every lookup
 * by the name "ProxyProvider" finds it.
 */
package ch.keyon.security.provider.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.keyon.security.provider.proxy.key.ProxyProviderDSAPrivateKey;
import ch.keyon.security.provider.proxy.key.ProxyProviderRSAPrivateKey;
import ch.keyon.security.provider.proxy.key.ProxyProviderSecretKey;

class ProxyProviderTest
{
	private static final byte[] MESSAGE = "message to sign".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void register()
	{
		// addProvider puts the proxy after all installed providers, so getInstance calls without a
		// provider name, as in the verifiers below, still get a JDK implementation.
		Security.addProvider(new ProxyProvider());
	}

	/**
	 * Keys of 2048 bits from the highest-priority JDK generator; only RSA goes through here, since
	 * dsaSignature needs 1024 bits.
	 */
	private static KeyPair keyPair(String algorithm) throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Runs the keytool of the running JDK so that it writes a PKCS12 file this JVM reads. Every
	 * call gets the same store type and the password "changeit". The output is read to the end
	 * before waitFor, so the child never blocks on a full pipe. A non-zero exit fails the test
	 * with keytool's output as the message.
	 */
	private static void keytool(Path file, String... args) throws Exception
	{
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(java.util.List.of(args));
		command.addAll(java.util.List.of("-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
	}

	/**
	 * The proxy key store is loaded from property lines, not from key store bytes; "changeit" is
	 * the password of the real store named in those lines.
	 */
	private static KeyStore load(String properties) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("ProxyProvider", "ProxyProvider");
		keyStore.load(new ByteArrayInputStream(properties.getBytes(StandardCharsets.ISO_8859_1)), "changeit".toCharArray());
		return keyStore;
	}

	@Test
	void keyStoreWrapsTheKeysOfTheRealStore(@TempDir Path dir) throws Exception
	{
		Path file = dir.resolve("store.p12");
		keytool(file, "-genkeypair", "-alias", "rsa", "-keyalg", "RSA", "-dname", "CN=rsa");
		keytool(file, "-genkeypair", "-alias", "dsa", "-keyalg", "DSA", "-dname", "CN=dsa");
		keytool(file, "-genseckey", "-alias", "aes", "-keyalg", "AES", "-keysize", "128");
		// The name goes into property text, where a single backslash starts an escape. Doubled, a
		// Windows path such as C:\tmp keeps its backslash instead of "\t" turning into a tab.
		String fileName = file.toString().replace("\\", "\\\\");

		KeyStore keyStore = load("ch.keyon.security.provider.proxy.KeyStoreType=PKCS12\n"
				+ "ch.keyon.security.provider.proxy.ProviderName=SUN\n"
				+ "ch.keyon.security.provider.proxy.FileName=" + fileName + "\n");
		// Three entries: the two key pairs and the AES key. For PKCS12, keytool protects each key
		// with the store password, which is why "changeit" opens every key.
		assertEquals(3, keyStore.size());
		assertTrue(keyStore.getKey("rsa", "changeit".toCharArray()) instanceof ProxyProviderRSAPrivateKey);
		assertTrue(keyStore.getKey("dsa", "changeit".toCharArray()) instanceof ProxyProviderDSAPrivateKey);
		assertTrue(keyStore.getKey("aes", "changeit".toCharArray()) instanceof ProxyProviderSecretKey);
		assertNotNull(keyStore.getCertificate("rsa"));

		// the wrapped key signs through the proxy, chosen by its provider-independent class
		Key rsa = keyStore.getKey("rsa", "changeit".toCharArray());
		Signature signature = Signature.getInstance("SHA256withRSA", "ProxyProvider");
		signature.initSign((PrivateKey) rsa);
		signature.update(MESSAGE);
		// Verified by the default JDK provider against the certificate from the proxy store, so
		// the proxy's signature is standard SHA256withRSA.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keyStore.getCertificate("rsa"));
		verifier.update(MESSAGE);
		assertTrue(verifier.verify(signature.sign()));

		// Without KeyStoreType, loading fails with an IOException that names the missing type.
		IOException e = assertThrows(IOException.class, () -> load("ch.keyon.security.provider.proxy.FileName=" + fileName + "\n"));
		assertTrue(e.getMessage().contains("key store type not defined"));
	}

	/**
	 * Signs and verifies, both through the proxy. verify resets the object to its state after
	 * initVerify, so the later update feeds only "tampered". That data alone does not match the
	 * signature, and the second verify must return false.
	 */
	private static byte[] signAndVerify(String algorithm, KeyPair keyPair) throws Exception
	{
		Signature signer = Signature.getInstance(algorithm, "ProxyProvider");
		signer.initSign(keyPair.getPrivate());
		signer.update(MESSAGE);
		byte[] signed = signer.sign();

		Signature verifier = Signature.getInstance(algorithm, "ProxyProvider");
		verifier.initVerify(keyPair.getPublic());
		verifier.update(MESSAGE);
		assertTrue(verifier.verify(signed));
		verifier.update("tampered".getBytes(StandardCharsets.UTF_8));
		assertFalse(verifier.verify(signed));
		return signed;
	}

	@Test
	void rsaSignaturesGoToTheProviderOfTheKey() throws Exception
	{
		KeyPair keyPair = keyPair("RSA");
		// The proxy's signature must also verify under a plain JDK verifier, not just under the
		// proxy.
		byte[] signed = signAndVerify("SHA256withRSA", keyPair);
		Signature jdk = Signature.getInstance("SHA256withRSA");
		jdk.initVerify(keyPair.getPublic());
		jdk.update(MESSAGE);
		assertTrue(jdk.verify(signed));

		// NONEwithRSA signs the 15 bytes without hashing; this is possible only because they fit
		// in a 2048-bit key with PKCS#1 padding.
		signAndVerify("NONEwithRSA", keyPair);
	}

	@Test
	void slashNamesNeedAProviderThatKnowsThem() throws Exception
	{
		// getInstance already succeeds for the slash name; the failure comes only when a key is
		// given.
		Signature signer = Signature.getInstance("SHA256/RSA", "ProxyProvider");
		// no installed provider but the proxy registers "SHA256/RSA" for a software key
		assertThrows(java.security.InvalidKeyException.class, () -> signer.initSign(keyPair("RSA").getPrivate()));
	}

	@Test
	void dsaSignature() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		// 1024-bit DSA has the 160-bit subgroup that SHA1withDSA is used with.
		generator.initialize(1024);
		signAndVerify("SHA1withDSA", generator.generateKeyPair());
	}

	/**
	 * Encrypting without an IV lets the CBC cipher pick one. getIV carries that IV to the
	 * decrypting cipher, since CBC decryption cannot start without it.
	 */
	private static void roundTrip(String transformation, SecretKey key, int length) throws Exception
	{
		byte[] plain = new byte[length];
		new SecureRandom().nextBytes(plain);
		Cipher encrypt = Cipher.getInstance(transformation, "ProxyProvider");
		encrypt.init(Cipher.ENCRYPT_MODE, key);
		byte[] encrypted = encrypt.doFinal(plain);
		Cipher decrypt = Cipher.getInstance(transformation, "ProxyProvider");
		decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypt.getIV()));
		assertArrayEquals(plain, decrypt.doFinal(encrypted));
	}

	@Test
	void symmetricCiphers() throws Exception
	{
		// With PKCS5Padding the 21 bytes are padded to 32. NoPadding needs a multiple of the
		// 8-byte DESede block, so 24 bytes are three blocks, while 21 would fail in doFinal.
		roundTrip("AES/CBC/PKCS5Padding", KeyGenerator.getInstance("AES").generateKey(), 21);
		roundTrip("DESEDE/CBC/NoPadding", KeyGenerator.getInstance("DESede").generateKey(), 24);
	}

	@Test
	void rsaCipher() throws Exception
	{
		KeyPair keyPair = keyPair("RSA");
		// ECB with RSA takes no IV. The 15-byte message is far under the 245 bytes that PKCS#1
		// padding allows for a 2048-bit key (256 - 11).
		Cipher encrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "ProxyProvider");
		encrypt.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		byte[] encrypted = encrypt.doFinal(MESSAGE);
		Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "ProxyProvider");
		decrypt.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		assertArrayEquals(MESSAGE, decrypt.doFinal(encrypted));
	}

	@Test
	void secureRandom() throws Exception
	{
		byte[] bytes = new byte[32];
		SecureRandom.getInstance("PROXY", "ProxyProvider").nextBytes(bytes);
		// 32 random bytes are all zero with odds of 2^-256, so this rules out output that was
		// never filled.
		assertFalse(java.util.Arrays.equals(new byte[32], bytes));
	}
}
