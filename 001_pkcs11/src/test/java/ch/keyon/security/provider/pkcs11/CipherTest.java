/*
 * Drives the provider's ciphers through the standard Cipher API with keys on a software token, and
 * checks results by round trips or against JDK implementations. token() prepares the token with
 * modifiable secret keys and registers the provider. crypt is the one-shot helper that most tests
 * use, and symmetric checks the block-cipher modes for one key. The RSA tests cover token, raw,
 * signing and software-dispatch paths, and the wrap test moves software keys onto the token; CAST5
 * is checked only for the token's refusal.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;

class CipherTest
{
	/**
	 * Token configuration built once before any test runs, and shared by all of them.
	 */
	private static Properties m_properties;

	@BeforeAll
	static void token() throws Exception
	{
		// SoftHSM2 sets an unwrapped key's value after making it, which a non-modifiable key refuses
		m_properties = SoftHsm.properties(SoftHsm.token("cipher"), "template.secretkey.modifiable=true");
		// Registered before any test asks for the "PKCS11" provider by name.
		Security.addProvider(new PKCS11());
	}

	private static byte[] random(int length)
	{
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	private static byte[] crypt(String transformation, int mode, Key key, IvParameterSpec iv, byte[] input) throws Exception
	{
		Cipher cipher = Cipher.getInstance(transformation, "PKCS11");
		// ECB and IV-less CBC take the key-only init; a given IV takes the parameter form.
		if (iv == null)
		{
			cipher.init(mode, key);
		}
		else
		{
			cipher.init(mode, key, iv);
		}
		return cipher.doFinal(input);
	}

	/**
	 * ECB, CBC with and without an IV, CBC with padding: each decrypts back to the input; CBC
	 * encryption without an IV takes a fresh random one; update then doFinal with more input gives
	 * what one doFinal gives; NoPadding refuses a partial block.
	 */
	private static void symmetric(String algorithm, SecretKey key, int blockSize) throws Exception
	{
		// Four full blocks, so the NoPadding modes accept the input: 64 bytes for AES and 32 for
		// DESede.
		byte[] plain = random(4 * blockSize);
		IvParameterSpec iv = new IvParameterSpec(random(blockSize));
		for (String mode : new String[] {"/ECB/NoPadding", "/CBC/NoPadding", "/CBC/PKCS5Padding"})
		{
			// Only CBC modes get the IV; ECB is initialized without one.
			byte[] encrypted = crypt(algorithm + mode, Cipher.ENCRYPT_MODE, key, mode.startsWith("/CBC") ? iv : null, plain);
			// Compares only the first plain.length bytes, because PKCS5Padding adds a whole block
			// to block-aligned input, which makes that ciphertext one block longer.
			assertFalse(java.util.Arrays.equals(plain, java.util.Arrays.copyOf(encrypted, plain.length)));
			assertArrayEquals(plain, crypt(algorithm + mode, Cipher.DECRYPT_MODE, key, mode.startsWith("/CBC") ? iv : null, encrypted));
		}
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", "PKCS11");
		// With no IV given, encryption must choose one itself.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] randomIv = cipher.getIV();
		// Compared against an all-zero block of blockSize bytes, so a zero IV fails the check.
		assertFalse(java.util.Arrays.equals(new byte[blockSize], randomIv));
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		// One block goes through update and the rest through doFinal; the joined output must equal
		// a one-shot encryption under the same IV, so CBC state carries across the calls.
		parts.write(cipher.update(plain, 0, blockSize));
		parts.write(cipher.doFinal(plain, blockSize, plain.length - blockSize));
		assertArrayEquals(crypt(algorithm + "/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, new IvParameterSpec(randomIv), plain), parts.toByteArray());
		// A second init must draw a new IV rather than reuse the last one.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		assertFalse(java.util.Arrays.equals(randomIv, cipher.getIV()));
		// blockSize + 1 bytes (17 for AES) is not a whole block, and the provider reports the
		// token's refusal as an UnsupportedOperationException.
		assertThrows(UnsupportedOperationException.class, () -> crypt(algorithm + "/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, null, random(blockSize + 1)));
	}

	@Test
	void aesAndDesEdeOnTheToken() throws Exception
	{
		symmetric("AES", SoftHsm.aesKey(m_properties, "aes"), 16);
		symmetric("DESEDE", SoftHsm.des3Key(m_properties, "des3"), 8);
	}

	@Test
	void rsaOnTheToken() throws Exception
	{
		KeyPair keyPair = SoftHsm.rsaKeyPair(m_properties, "rsa");
		byte[] plain = random(100);
		// Encrypts under the PKCS1Padding name with the public key.
		byte[] encrypted = crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, keyPair.getPublic(), null, plain);
		// Decrypts under the bare "RSA" name, which must resolve to the same padding for the round
		// trip to match.
		assertArrayEquals(plain, crypt("RSA", Cipher.DECRYPT_MODE, keyPair.getPrivate(), null, encrypted));

		// 256 bytes matches the 2048-bit modulus; a zero first byte keeps the value below the
		// modulus, so raw RSA recovers it exactly.
		byte[] block = random(256);
		block[0] = 0;
		byte[] raw = crypt("RSA/ECB/NoPadding", Cipher.ENCRYPT_MODE, keyPair.getPublic(), null, block);
		assertArrayEquals(block, crypt("RSA/ECB/NoPadding", Cipher.DECRYPT_MODE, keyPair.getPrivate(), null, raw));

		// SSLSign signs with the private key; the JDK verifies it as NONEwithRSA
		RSAPublicKey tokenPublicKey = (RSAPublicKey) keyPair.getPublic();
		// The token public key is rebuilt as a JDK key from its modulus and exponent so the JDK
		// verifier can use it.
		PublicKey softwarePublicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(tokenPublicKey.getModulus(), tokenPublicKey.getPublicExponent()));
		byte[] signed = crypt("RSA/ECB/SSLSign", Cipher.ENCRYPT_MODE, keyPair.getPrivate(), null, plain);
		Signature jdk = Signature.getInstance("NONEwithRSA");
		jdk.initVerify(softwarePublicKey);
		jdk.update(plain);
		assertTrue(jdk.verify(signed));
	}

	@Test
	void softwareRsaKeys() throws Exception
	{
		// A JDK-generated pair is not a PKCS11Key, so each PKCS11 cipher below takes its software
		// path.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		byte[] plain = random(32);

		Signature jdk = Signature.getInstance("NONEwithRSA");
		jdk.initSign(keyPair.getPrivate());
		jdk.update(plain);
		// NONEwithRSA signs the raw 32 bytes; decrypting the signature with the public key through
		// SoftRSA must give them back unchanged.
		assertArrayEquals(plain, crypt("RSA/ECB/SoftRSA", Cipher.DECRYPT_MODE, keyPair.getPublic(), null, jdk.sign()));

		// the dispatcher sends a software key to the software RSA
		byte[] encrypted = crypt("RSA/ECB/PKCS1Padding", Cipher.ENCRYPT_MODE, keyPair.getPublic(), null, plain);
		// The JDK alone decrypts what the dispatcher encrypted, so the software path yields
		// standard PKCS#1 output.
		Cipher decrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		decrypt.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		assertArrayEquals(plain, decrypt.doFinal(encrypted));
	}

	private static Key unwrap(String transformation, Key wrappingKey, Key unwrappingKey, SecretKey softwareKey) throws Exception
	{
		// Wrapping and unwrapping use separate Cipher instances, so only the wrapped bytes pass
		// between them.
		Cipher wrap = Cipher.getInstance(transformation, "PKCS11");
		wrap.init(Cipher.WRAP_MODE, wrappingKey);
		byte[] wrapped = wrap.wrap(softwareKey);
		Cipher unwrap = Cipher.getInstance(transformation, "PKCS11");
		unwrap.init(Cipher.UNWRAP_MODE, unwrappingKey);
		return unwrap.unwrap(wrapped, "AES/TOKEN/imported", Cipher.SECRET_KEY);
	}

	/**
	 * A software key wrapped by a token key and unwrapped as a token key. SoftHSM2 unwraps with
	 * RSA but not with an AES block mode: there the token's refusal is reported.
	 */
	@Test
	void wrapAndUnwrapASoftwareKey() throws Exception
	{
		SecretKey softwareKey = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
		SecretKey aesKey = SoftHsm.aesKey(m_properties, "wrapping");
		// On this token AES CBC unwrapping is expected to fail, and the message must name the
		// PKCS#11 error code.
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> unwrap("AES/CBC/PKCS5Padding", aesKey, aesKey, softwareKey));
		assertTrue(e.getMessage().contains("CKR_MECHANISM_INVALID"), e.getMessage());

		KeyPair keyPair = SoftHsm.rsaKeyPair(m_properties, "rsawrapping");
		Key unwrapped = unwrap("RSA/ECB/PKCS1Padding", keyPair.getPublic(), keyPair.getPrivate(), softwareKey);
		// The unwrapped key is a token key.
		assertTrue(unwrapped instanceof PKCS11Key);
		byte[] plain = random(32);
		// The JDK encrypts with the original software key; the token copy must decrypt it, so the
		// key value arrived intact.
		Cipher software = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
		software.init(Cipher.ENCRYPT_MODE, softwareKey);
		assertArrayEquals(plain, crypt("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, unwrapped, null, software.doFinal(plain)));

		// a software EC private key comes back under its plain algorithm name
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "SunEC");
		ec.initialize(256);
		PrivateKey ecKey = ec.generateKeyPair().getPrivate();
		// Uses the same RSA pair to wrap an EC private key.
		Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", "PKCS11");
		wrap.init(Cipher.WRAP_MODE, keyPair.getPublic());
		Cipher unwrap = Cipher.getInstance("RSA/ECB/PKCS1Padding", "PKCS11");
		unwrap.init(Cipher.UNWRAP_MODE, keyPair.getPrivate());
		// The unwrapped EC key must equal the original by value.
		assertEquals(ecKey, unwrap.unwrap(wrap.wrap(ecKey), "EC", Cipher.PRIVATE_KEY));
	}

	@Test
	void cast5IsRefusedByTheToken() throws Exception
	{
		// The key type does not matter to this check, which expects only the mechanism refusal
		// named by CKR_MECHANISM_INVALID.
		SecretKey key = SoftHsm.aesKey(m_properties, "cast");
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
				() -> crypt("CAST128/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, random(8)));
		assertTrue(e.getMessage().contains("CKR_MECHANISM_INVALID"), e.getMessage());
	}
}
