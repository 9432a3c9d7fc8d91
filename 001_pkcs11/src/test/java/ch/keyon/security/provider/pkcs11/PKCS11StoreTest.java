/*
 * Exercises PKCS11Store against one SoftHSM2 token that is loaded once, before any test runs, into
 * a static store and property set that every test shares. Labels stored by one test therefore stay
 * on the token for the others. The only test that does not use the shared store checks that a
 * store which was never loaded refuses calls. The object test stores, finds, lists and removes
 * each kind of entry. Through a pooled session, it also confirms that no wrapping session key is
 * left on the token. The export test wraps a token AES key under RSA, unwraps it and proves both
 * keys match with an AES round trip.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import iaik.pkcs.pkcs11.objects.Storage;

class PKCS11StoreTest
{
	/**
	 * Selects the token for the store and is also passed directly to PKCS11Util to reach the same
	 * token's session pool.
	 */
	private static Properties m_properties;
	/**
	 * Shared by all tests, so every label written here must be unique across the class or be
	 * removed again.
	 */
	private static PKCS11Store m_store;

	@BeforeAll
	static void token() throws Exception
	{
		// extractable token secret keys can be exported; SoftHSM2 unwraps only into modifiable keys
		m_properties = SoftHsm.properties(SoftHsm.token("store"), "template.secretkey.extractable=true", "template.secretkey.modifiable=true");
		// Registers the provider under the name "PKCS11", which the Cipher lookups in the export
		// test ask for.
		Security.addProvider(new PKCS11());
		m_store = new PKCS11Store();
		m_store.load(m_properties, SoftHsm.PIN.toCharArray());
	}

	/**
	 * Builds a software key pair with SunRsaSign, so its keys reach the token only through the
	 * store's own methods.
	 */
	private static KeyPair rsa() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	@Test
	void callsBeforeLoadAreRefused()
	{
		// A new store that was never loaded must refuse even a read instead of touching a token.
		PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> new PKCS11Store().getSecretKey("any"));
		assertTrue(e.getMessage().contains("Load store first"), e.getMessage());
	}

	@Test
	void keysCertificatesAndDataObjects() throws Exception
	{
		KeyPair rsa = rsa();
		m_store.storePrivateKey("private", rsa.getPrivate());
		assertTrue(m_store.containsPrivateKey("private"));
		PrivateKey privateKey = m_store.getPrivateKey("private");
		assertTrue(privateKey instanceof PKCS11Key);
		assertTrue(List.of(m_store.listPrivateKeys()).contains("private"));

		m_store.storePublicKey("public", rsa.getPublic());
		// translateKey turns the token key into a SunRsaSign-style key, so it is compared with the
		// original key through one provider's equals.
		assertEquals(rsa.getPublic(), java.security.KeyFactory.getInstance("RSA").translateKey(m_store.getPublicKey("public")));
		assertTrue(m_store.containsPublicKey("public"));
		assertTrue(List.of(m_store.listPublicKeys()).contains("public"));

		X509Certificate certificate = SoftHsm.certificate("store", rsa.getPublic(), "store", rsa.getPrivate(), true);
		m_store.storeCertificate("certificate", certificate);
		// The three-argument form with true adds a second entry holding the same certificate, and
		// both entries must read back equal to the original.
		m_store.storeCertificate("privatecertificate", certificate, true);
		assertEquals(certificate, m_store.getCertificate("certificate"));
		assertEquals(certificate, m_store.getCertificate("privatecertificate"));
		assertTrue(m_store.containsCertificate("privatecertificate"));
		assertTrue(List.of(m_store.listCertificates()).containsAll(List.of("certificate", "privatecertificate")));

		for (String algorithm : new String[] {"AES", "DESede"})
		{
			// Keys are generated in software by SunJCE and moved onto the token, and the algorithm
			// name is compared ignoring case.
			m_store.storeSecretKey(algorithm, KeyGenerator.getInstance(algorithm, "SunJCE").generateKey());
			assertTrue(m_store.containsSecretKey(algorithm));
			assertTrue(algorithm.equalsIgnoreCase(m_store.getSecretKey(algorithm).getAlgorithm()));
		}
		assertTrue(List.of(m_store.listSecretKeys()).containsAll(List.of("AES", "DESede")));

		// the session key that wrapped the keys on their way in is destroyed
		SessionPool pool = PKCS11Util.getSessionPool(m_properties, false);
		PooledSession pooledSession = pool.acquireSession(SessionPool.BLOCK);
		Storage wrappingKey = new Storage();
		wrappingKey.getLabel().setCharArrayValue("WrappingSessionSecretKey".toCharArray());
		pooledSession.getSession().findObjectsInit(wrappingKey);
		assertEquals(0, pooledSession.getSession().findObjects(1).length);
		pooledSession.getSession().findObjectsFinal();
		pool.releaseSession(pooledSession);

		m_store.storePrivateObject("data", new byte[] {4, 5, 6});
		assertArrayEquals(new byte[] {4, 5, 6}, m_store.getPrivateObject("data"));
		assertTrue(m_store.containsPrivateObject("data"));
		assertTrue(List.of(m_store.listPrivateObjects()).contains("data"));
		// A listing filtered by the PKCS#11 DATA class finds the data object as well.
		assertTrue(List.of(m_store.listObjects(iaik.pkcs.pkcs11.objects.Object.ObjectClass.DATA)).contains("data"));

		// One entry of each kind is removed while DESede stays, so the last assertion shows that
		// removal affects only the named label.
		m_store.removePrivateKey("private");
		m_store.removePublicKey("public");
		m_store.removeCertificate("certificate");
		m_store.removeSecretKey("AES");
		m_store.removePrivateObject("data");
		assertFalse(m_store.containsPrivateKey("private"));
		assertFalse(m_store.containsPublicKey("public"));
		assertFalse(m_store.containsCertificate("certificate"));
		assertFalse(m_store.containsSecretKey("AES"));
		assertFalse(m_store.containsPrivateObject("data"));
		assertTrue(m_store.containsSecretKey("DESede"));
	}

	@Test
	void exportAndImportATokenSecretKey() throws Exception
	{
		SecretKey tokenKey = SoftHsm.aesKey(m_properties, "exported");
		KeyPair wrapping = SoftHsm.rsaKeyPair(m_properties, "wrapping");
		// Wraps the token key under the RSA public key, and the private key of the same pair
		// unwraps it below.
		byte[] wrapped = m_store.exportKey(tokenKey, wrapping.getPublic());
		// a label naming RSA does not make the secret key a private key
		Key imported = m_store.importKey(wrapped, "AES", "importedRSA", wrapping.getPrivate());
		assertTrue(imported instanceof PKCS11Key);
		assertNotNull(m_store.getSecretKey("importedRSA"));

		// 16 zero bytes make exactly one AES block, as ECB without padding needs; the decryption
		// returns them only if both keys hold the same value.
		byte[] plain = new byte[16];
		Cipher encrypt = Cipher.getInstance("AES/ECB/NoPadding", "PKCS11");
		encrypt.init(Cipher.ENCRYPT_MODE, tokenKey);
		Cipher decrypt = Cipher.getInstance("AES/ECB/NoPadding", "PKCS11");
		decrypt.init(Cipher.DECRYPT_MODE, imported);
		assertArrayEquals(plain, decrypt.doFinal(encrypt.doFinal(plain)));

		// SoftHSM2 does not wrap with AES in CBC mode: the token's refusal is reported
		PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> m_store.exportKey(tokenKey, SoftHsm.aesKey(m_properties, "aeswrapping")));
		assertTrue(e.getMessage().contains("CKR_MECHANISM_INVALID"), e.getMessage());
	}
}
