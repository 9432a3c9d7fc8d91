/*
 * Checks key generation, HMAC, random and digest services of the provider on a software token,
 * against JDK or Bouncy Castle results. token() builds the shared properties and registers both
 * providers. The secret-key test builds an attribute set and a parameter spec for the AES
 * generator. The HMAC test creates a key object directly through a pooled session and reloads the
 * key store to see it, and the digest test splits a combined output into two known digests.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.attribute.key.PKCS11AesSecretKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.PKCS11AesSecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Des3SecretKey;
import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.key.aes.PKCS11AesAlgorithmParameterSpec;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;

class KeyGenerationMacRandomTest
{
	private static Properties m_properties;

	@BeforeAll
	static void token() throws Exception
	{
		m_properties = SoftHsm.properties(SoftHsm.token("keys"));
		Security.addProvider(new PKCS11());
		// Bouncy Castle supplies the Whirlpool reference digest.
		Security.addProvider(new BouncyCastleProvider());
	}

	private static String label(PKCS11Key key)
	{
		// Reads the label attribute back from the token object as a String.
		return new String(key.getPKCS11Key().getLabel().getCharArrayValue());
	}

	@Test
	void secretKeysOnTheToken() throws Exception
	{
		PKCS11AesSecretKeyAttributes attributes = new PKCS11AesSecretKeyAttributes(m_properties);
		attributes.setLabel("aes256");
		// This length must yield a 256-bit key, which the generated key's size confirms.
		attributes.setKeyValueLen(PKCS11AesSecretKeyAttributes.AES256_KEY_VALUE_LEN);
		// The spec bundles token configuration, PIN and key attributes, so one init call gives the
		// generator everything.
		PKCS11AesAlgorithmParameterSpec spec = new PKCS11AesAlgorithmParameterSpec();
		spec.setProperties(m_properties);
		spec.setPassword(SoftHsm.PIN.toCharArray());
		spec.setAesSecretKeyAttributes(attributes);
		KeyGenerator generator = KeyGenerator.getInstance("AES", "PKCS11");
		generator.init(spec);
		PKCS11AesSecretKey aes = (PKCS11AesSecretKey) generator.generateKey();
		assertEquals(256, aes.getKeySize());
		assertEquals("aes256", label(aes));
		// A token attribute of true marks a persistent object rather than a session object.
		assertEquals(Boolean.TRUE, aes.getPKCS11Key().getToken().getBooleanValue());

		PKCS11Des3SecretKey des3 = (PKCS11Des3SecretKey) SoftHsm.des3Key(m_properties, "des3");
		assertEquals("des3", label(des3));

		// An IV spec is the wrong parameter type for AES generation, and the AES spec is refused
		// by the DES3 generator.
		assertThrows(InvalidAlgorithmParameterException.class, () -> KeyGenerator.getInstance("AES", "PKCS11").init(new javax.crypto.spec.IvParameterSpec(new byte[16])));
		assertThrows(InvalidAlgorithmParameterException.class, () -> KeyGenerator.getInstance("DES3", "PKCS11").init(spec));
	}

	@Test
	void rsaPublicKeyCarriesModulusAndExponent() throws Exception
	{
		KeyPair keyPair = SoftHsm.rsaKeyPair(m_properties, "rsa");
		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		// The token key-pair helper must produce a 2048-bit modulus and public exponent 65537.
		assertEquals(2048, publicKey.getModulus().bitLength());
		assertEquals(BigInteger.valueOf(65537), publicKey.getPublicExponent());
		assertEquals("rsa", label((PKCS11Key) keyPair.getPrivate()));
	}

	@Test
	void hmacsEqualTheJdks() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS11", "PKCS11");
		// The first load comes before the HMAC key exists; the second load, after the key is
		// created, makes it visible.
		keyStore.load(SoftHsm.stream(m_properties), SoftHsm.PIN.toCharArray());
		// SoftHSM2 wants an HMAC key at least as long as the hash
		byte[] value = new byte[64];
		// 64 bytes equals the SHA-512 output, the longest hash used below, so all three HMACs
		// accept the key.
		new SecureRandom().nextBytes(value);
		SessionPool sessionPool = PKCS11Util.getSessionPool(m_properties, true);
		// The key object is created directly in a pooled session, and the session is released
		// before the key store reloads.
		PooledSession pooledSession = sessionPool.acquireSession(true);
		GenericSecretKey template = new GenericSecretKey();
		template.getValue().setByteArrayValue(value);
		template.getLabel().setCharArrayValue("hmac".toCharArray());
		// Token true keeps the object beyond the session, and sign true allows the HMAC operation.
		template.getToken().setBooleanValue(Boolean.TRUE);
		template.getSign().setBooleanValue(Boolean.TRUE);
		pooledSession.getSession().createObject(template);
		sessionPool.releaseSession(pooledSession);
		keyStore.load(SoftHsm.stream(m_properties), SoftHsm.PIN.toCharArray());
		java.security.Key key = keyStore.getKey("hmac", SoftHsm.PIN.toCharArray());

		byte[] data = "data to authenticate".getBytes(StandardCharsets.UTF_8);
		// Each pair maps the provider's name to the JDK's name for the same HMAC, covering SHA-1,
		// SHA-256 and SHA-512.
		String[][] algorithms = {{"SHA1HMAC", "HmacSHA1"}, {"HMAC/SHA256", "HmacSHA256"}, {"SHA512HMAC", "HmacSHA512"}};
		for (String[] algorithm : algorithms)
		{
			Mac token = Mac.getInstance(algorithm[0], "PKCS11");
			token.init(key);
			Mac jdk = Mac.getInstance(algorithm[1], "SunJCE");
			// The JDK uses the same raw bytes, so equal MACs show that the token used exactly that
			// key.
			jdk.init(new SecretKeySpec(value, algorithm[1]));
			assertArrayEquals(jdk.doFinal(data), token.doFinal(data), algorithm[0]);
		}
	}

	@Test
	void randomFromTheToken() throws Exception
	{
		// Configuration is set statically, because the SecureRandom is obtained by name only.
		PKCS11.setProperties(m_properties);
		SecureRandom random = SecureRandom.getInstance("PKCS11", "PKCS11");
		// Seeding must not make the following output repeat: two 32-byte draws must differ.
		random.setSeed(new byte[] {1, 2, 3});
		byte[] first = new byte[32];
		byte[] second = new byte[32];
		random.nextBytes(first);
		random.nextBytes(second);
		assertFalse(Arrays.equals(first, second));
		// generateSeed must return exactly the requested number of bytes.
		assertEquals(16, random.generateSeed(16).length);
	}

	@Test
	void digests() throws Exception
	{
		byte[] data = "data to digest".getBytes(StandardCharsets.UTF_8);
		// The NULL digest returns its input unchanged.
		assertArrayEquals(data, MessageDigest.getInstance("NULL", "PKCS11").digest(data));
		byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(data);
		byte[] whirlpool = MessageDigest.getInstance("Whirlpool", "BC").digest(data);
		// The output under this name must be SHA-256 followed by Whirlpool: the first 32 bytes and
		// the remainder are checked against each reference.
		byte[] both = MessageDigest.getInstance("1.3.6.1.4.1.5095.300.1.3.1", "PKCS11").digest(data);
		assertArrayEquals(sha256, Arrays.copyOf(both, 32));
		assertArrayEquals(whirlpool, Arrays.copyOfRange(both, 32, both.length));
	}
}
