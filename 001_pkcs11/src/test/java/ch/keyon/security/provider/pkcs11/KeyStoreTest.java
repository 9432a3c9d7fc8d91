/*
 * Exercises the provider's key store over a software token: loading with different PIN forms,
 * storing keys and chains, certificate matching and replacement, deletion, storing the
 * configuration, and rebuilding secret keys from specs. token() creates the token, registers the
 * providers and makes a CA key pair and certificate, which endEntity uses to issue end-entity
 * certificates. Each test opens key stores through load, which merges extra properties into the
 * token configuration, so a fresh load shows what an earlier write left on the token. All tests
 * share one token, so entries one test writes may be visible to another.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.key.PKCS11KeyStoreSpi;
import ch.keyon.security.provider.pkcs11.util.PasswordFile;
import ch.keyon.security.provider.pkcs11.util.StringEncrypter;

class KeyStoreTest
{
	/**
	 * Serial of the token created once; each load builds its configuration from it.
	 */
	private static String m_serial;
	/**
	 * The CA key pair; endEntity signs every end-entity certificate with its private key.
	 */
	private static KeyPair m_ca;
	private static X509Certificate m_caCertificate;

	@BeforeAll
	static void token() throws Exception
	{
		m_serial = SoftHsm.token("keystore");
		Security.addProvider(new PKCS11());
		Security.addProvider(new BouncyCastleProvider());
		m_ca = rsa();
		m_caCertificate = SoftHsm.certificate("ca", m_ca.getPublic(), "ca", m_ca.getPrivate(), true);
	}

	private static KeyPair rsa() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static KeyStore load(char[] password, String... properties) throws Exception
	{
		// The stream carries the configuration properties, and the password is passed to load as
		// given.
		KeyStore keyStore = KeyStore.getInstance("JAP11", "PKCS11");
		keyStore.load(SoftHsm.stream(SoftHsm.properties(m_serial, properties)), password);
		return keyStore;
	}

	private static KeyStore load(String... properties) throws Exception
	{
		return load(SoftHsm.PIN.toCharArray(), properties);
	}

	private static X509Certificate endEntity(String subject, KeyPair keyPair) throws Exception
	{
		return SoftHsm.certificate(subject, keyPair.getPublic(), "ca", m_ca.getPrivate(), false);
	}

	@Test
	void loadWithPlainEncryptedAndFilePins(@TempDir Path dir) throws Exception
	{
		// A plain PIN opens the token.
		assertNotNull(load().aliases());

		// The key store's private ENC_PASSWORD is read by reflection so the PIN can be encrypted
		// with the same key the loader decrypts with.
		Field field = PKCS11KeyStoreSpi.class.getDeclaredField("ENC_PASSWORD");
		field.setAccessible(true);
		String encrypted = new StringEncrypter((String) field.get(null)).encryptStringWithPrefix(SoftHsm.PIN);
		// The {AES} prefix marks the password as encrypted.
		assertTrue(encrypted.startsWith("{AES}"));
		load(encrypted.toCharArray()).aliases();

		Path file = dir.resolve("pin");
		// The PIN is stored in a file, encrypted under "file password".
		new PasswordFile(file.toString()).writePassword("file password".toCharArray(), "PBEWITHSHA256AND128BITAES-CBC-BC", SoftHsm.PIN.toCharArray());
		// With PasswordFile set, the password given to load unlocks the file, and the PIN inside
		// opens the token; backslashes become slashes because a properties file treats a backslash
		// as an escape.
		load("file password".toCharArray(), "PasswordFile=" + file.toString().replace("\\", "/")).aliases();

		KeyStore keyStore = KeyStore.getInstance("PKCS11", "PKCS11");
		// An empty stream gives no configuration, so loading fails on the missing module name.
		IOException e = assertThrows(IOException.class, () -> keyStore.load(new ByteArrayInputStream(new byte[0]), SoftHsm.PIN.toCharArray()));
		assertTrue(e.getMessage().contains("module name not defined"), e.getMessage());
	}

	@Test
	void keyEntriesWithChainsLandOnTheToken() throws Exception
	{
		KeyPair rsa = rsa();
		X509Certificate rsaCertificate = endEntity("rsa", rsa);
		// Writes need ReadWriteSession=true; the read-only store below is refused with a message
		// that names this property.
		KeyStore keyStore = load("ReadWriteSession=true");
		// The CA certificate in the chain gets its own entry, rsa_1, derived from the key's alias,
		// as the alias checks below show.
		keyStore.setKeyEntry("rsa", rsa.getPrivate(), SoftHsm.PIN.toCharArray(), new Certificate[] {rsaCertificate, m_caCertificate});
		KeyPairGenerator dsaGenerator = KeyPairGenerator.getInstance("DSA", "SUN");
		dsaGenerator.initialize(2048);
		KeyPair dsa = dsaGenerator.generateKeyPair();
		keyStore.setKeyEntry("dsa", dsa.getPrivate(), SoftHsm.PIN.toCharArray(), new Certificate[] {endEntity("dsa", dsa)});
		// Software secret keys are written to the token and later come back as PKCS11Key.
		keyStore.setKeyEntry("aes", KeyGenerator.getInstance("AES", "SunJCE").generateKey(), SoftHsm.PIN.toCharArray(), null);
		keyStore.setKeyEntry("desede", KeyGenerator.getInstance("DESede", "SunJCE").generateKey(), SoftHsm.PIN.toCharArray(), null);
		// A second key under an existing alias is refused with a message saying it already exists.
		KeyStoreException duplicate = assertThrows(KeyStoreException.class, () -> keyStore.setKeyEntry("aes", KeyGenerator.getInstance("AES").generateKey(), SoftHsm.PIN.toCharArray(), null));
		assertTrue(duplicate.getMessage().contains("already"), duplicate.getMessage());

		KeyStore readOnly = load();
		KeyStoreException refused = assertThrows(KeyStoreException.class, () -> readOnly.setKeyEntry("other", KeyGenerator.getInstance("AES").generateKey(), SoftHsm.PIN.toCharArray(), null));
		assertTrue(refused.getMessage().contains("ReadWriteSession=true"), refused.getMessage());

		KeyStore fresh = load();
		List<String> aliases = Collections.list(fresh.aliases());
		// containsAll rather than equality, because other tests on the shared token may add
		// aliases.
		assertTrue(aliases.containsAll(List.of("rsa", "rsa_1", "dsa", "aes", "desede")), aliases.toString());
		assertEquals(aliases.size(), fresh.size());
		assertTrue(fresh.containsAlias("rsa_1"));
		assertTrue(fresh.isKeyEntry("rsa"));
		assertTrue(fresh.isCertificateEntry("rsa_1"));
		assertFalse(fresh.isCertificateEntry("rsa"));
		assertEquals(rsaCertificate, fresh.getCertificate("rsa"));
		// The chain is rebuilt from the token: the key's certificate, then the CA at index 1.
		Certificate[] chain = fresh.getCertificateChain("rsa");
		assertEquals(2, chain.length);
		assertEquals(m_caCertificate, chain[1]);
		assertEquals("rsa_1", fresh.getCertificateAlias(m_caCertificate));
		assertNotNull(fresh.getCreationDate("rsa"));
		// the key store lists DSA keys by their certificate; the key is on the token
		assertTrue(fresh.isKeyEntry("dsa"));
		// PKCS11Store lists the token's private keys directly, which confirms the DSA key itself
		// was written.
		PKCS11Store store = new PKCS11Store();
		store.load(SoftHsm.properties(m_serial), SoftHsm.PIN.toCharArray());
		assertTrue(List.of(store.listPrivateKeys()).contains("dsa"));
		for (String alias : new String[] {"aes", "desede"})
		{
			assertTrue(fresh.getKey(alias, SoftHsm.PIN.toCharArray()) instanceof PKCS11Key, alias);
		}

		byte[] message = "signed on the token".getBytes(StandardCharsets.UTF_8);
		// The token key signs and the JDK verifies with the certificate, so the stored key and
		// certificate belong together.
		Signature signer = Signature.getInstance("SHA256withRSA", "PKCS11");
		signer.initSign((PrivateKey) fresh.getKey("rsa", SoftHsm.PIN.toCharArray()));
		signer.update(message);
		Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
		verifier.initVerify(rsaCertificate);
		verifier.update(message);
		assertTrue(verifier.verify(signer.sign()));
	}

	@Test
	void certificateRulesDeleteAndStore() throws Exception
	{
		KeyPair rsa = rsa();
		// CheckRsaCertificateMatch=true makes setCertificateEntry compare a certificate's public
		// key with the stored key.
		KeyStore keyStore = load("ReadWriteSession=true", "CheckRsaCertificateMatch=true");
		// Stored from its PKCS#8 encoding, with no chain.
		keyStore.setKeyEntry("pkcs8", rsa.getPrivate().getEncoded(), null);
		// Reloaded so the entry written from bytes is read back from the token before certificates
		// are attached.
		keyStore.load(SoftHsm.stream(SoftHsm.properties(m_serial, "ReadWriteSession=true", "CheckRsaCertificateMatch=true")), SoftHsm.PIN.toCharArray());
		// A certificate for another key pair is refused as not matching.
		KeyStoreException mismatch = assertThrows(KeyStoreException.class, () -> keyStore.setCertificateEntry("pkcs8", endEntity("other", rsa())));
		assertTrue(mismatch.getMessage().contains("does not match"), mismatch.getMessage());
		// The matching certificate is accepted.
		keyStore.setCertificateEntry("pkcs8", SoftHsm.certificate("pkcs8", rsa.getPublic(), "crossA", m_ca.getPrivate(), false));
		// A second certificate for the same alias is refused while replacement is off.
		assertThrows(KeyStoreException.class, () -> keyStore.setCertificateEntry("pkcs8", endEntity("again", rsa)));

		// a chain takes issuers added later, and ends where cross-certified issuers repeat
		assertEquals(1, keyStore.getCertificateChain("pkcs8").length);
		// crossA and crossB issue each other, so the chain grows from one to three and stops once
		// an issuer repeats.
		keyStore.setCertificateEntry("crossA", SoftHsm.certificate("crossA", m_ca.getPublic(), "crossB", m_ca.getPrivate(), true));
		keyStore.setCertificateEntry("crossB", SoftHsm.certificate("crossB", m_ca.getPublic(), "crossA", m_ca.getPrivate(), true));
		assertEquals(3, keyStore.getCertificateChain("pkcs8").length);

		// a token EC key and a software certificate do not match
		SignatureTest.ecKeyPair(SoftHsm.properties(m_serial), "ec");
		KeyStore withEc = load("ReadWriteSession=true", "CheckRsaCertificateMatch=true");
		// An RSA certificate does not match the token EC key.
		assertThrows(KeyStoreException.class, () -> withEc.setCertificateEntry("ec", endEntity("ec", rsa)));

		// AllowCertificateReplacement=true lets the existing certificate be overwritten, and a
		// fresh load sees the new one.
		KeyStore replacing = load("ReadWriteSession=true", "AllowCertificateReplacement=true");
		X509Certificate renewed = endEntity("renewed", rsa);
		replacing.setCertificateEntry("pkcs8", renewed);
		assertEquals(renewed, load().getCertificate("pkcs8"));

		// store writes the configuration, which loads again
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// The stored output is the configuration, loadable again under the PKCS11 type.
		replacing.store(stored, null);
		KeyStore reloaded = KeyStore.getInstance("PKCS11", "PKCS11");
		reloaded.load(new ByteArrayInputStream(stored.toByteArray()), SoftHsm.PIN.toCharArray());
		assertTrue(reloaded.isKeyEntry("pkcs8"));

		// the public key of a certificate can be a session object on the token (read/write only)
		assertTrue(load("ReadWriteSession=true", "CreateSessionPublicKeys=true", "Alias=pkcs8").getCertificate("pkcs8").getPublicKey() instanceof PKCS11Key);

		// the Alias property limits what is loaded
		assertEquals(List.of("pkcs8"), Collections.list(load("Alias=pkcs8, none").aliases()));
		// Alias=none loads nothing named pkcs8.
		assertFalse(load("Alias=none").containsAlias("pkcs8"));

		// Deleting through the read/write store removes the entry for every later load.
		replacing.deleteEntry("pkcs8");
		assertFalse(load().containsAlias("pkcs8"));
	}

	@Test
	void genericSecretKeyFactoryRebuildsTokenKeys() throws Exception
	{
		SecretKey tokenKey = SoftHsm.aesKey(SoftHsm.properties(m_serial), "generic");
		// The token key's encoding, wrapped in a spec named "Generic", is the input the factory
		// turns back into a token key.
		SecretKeySpec spec = new SecretKeySpec(tokenKey.getEncoded(), "Generic");
		SecretKey rebuilt = SecretKeyFactory.getInstance("Generic", "PKCS11").generateSecret(spec);
		assertTrue(rebuilt instanceof PKCS11Key);

		byte[] plain = new byte[16];
		Cipher encrypt = Cipher.getInstance("AES/ECB/NoPadding", "PKCS11");
		// The cipher accepts the spec as its key, and the rebuilt key decrypts, so both sides
		// reach the same token key.
		encrypt.init(Cipher.ENCRYPT_MODE, spec);
		Cipher decrypt = Cipher.getInstance("AES/ECB/NoPadding", "PKCS11");
		decrypt.init(Cipher.DECRYPT_MODE, rebuilt);
		assertArrayEquals(plain, decrypt.doFinal(encrypt.doFinal(plain)));

		// A spec under any other algorithm name, here "AES", is refused.
		assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("Generic", "PKCS11").generateSecret(new SecretKeySpec(new byte[16], "AES")));

		// a spec holding another serialized object is refused before the object is read
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		// A serialized Date is refused with an InvalidClassException as the cause, so its class is
		// checked before the object is built.
		new ObjectOutputStream(serialized).writeObject(new java.util.Date());
		InvalidKeySpecException other = assertThrows(InvalidKeySpecException.class, () -> SecretKeyFactory.getInstance("Generic", "PKCS11").generateSecret(new SecretKeySpec(serialized.toByteArray(), "Generic")));
		assertTrue(other.getCause() instanceof InvalidClassException, String.valueOf(other.getCause()));
	}

	@Test
	void stringEncrypterAndPasswordFile(@TempDir Path dir) throws Exception
	{
		// With the prefix, text survives an encrypt and decrypt round trip, and bytes do the same.
		StringEncrypter encrypter = new StringEncrypter("secret");
		String encrypted = encrypter.encryptStringWithPrefix("text");
		assertEquals("text", new String(encrypter.decryptStringWithPrefix(encrypted.toCharArray())));
		assertArrayEquals(new byte[] {1, 2, 3}, encrypter.decryptBytes(encrypter.encryptBytes(new byte[] {1, 2, 3})));
		// Text without the prefix passes through unchanged.
		assertEquals("plain", new String(encrypter.decryptStringWithPrefix("plain".toCharArray())));
		// Another password cannot decrypt the text.
		assertThrows(Exception.class, () -> new StringEncrypter("wrong").decryptStringWithPrefix(encrypted.toCharArray()));
		// The password digest matches only the same password.
		assertTrue(encrypter.checkPasswordDigest(encrypter.getPwdDigest()));
		assertFalse(new StringEncrypter("wrong").checkPasswordDigest(encrypter.getPwdDigest()));

		PasswordFile file = new PasswordFile(dir.resolve("pin").toString());
		// The PIN is written encrypted under the key password with the named PBE algorithm.
		file.writePassword("key".toCharArray(), "PBEWITHSHA256AND128BITAES-CBC-BC", "pin".toCharArray());
		assertEquals("pin", new String(file.readPassword("key".toCharArray())));
		// The file holds a salt entry next to the encrypted PIN.
		assertTrue(Files.readString(dir.resolve("pin")).contains("PasswordFile.Salt"));
		// A wrong key password makes reading fail with an IOException.
		assertThrows(IOException.class, () -> file.readPassword("wrong".toCharArray()));
	}
}
