/*
 * Drives the provider through the standard KeyStore and Signature APIs on one SoftHSM2 token. A
 * load with a wrong PIN fails first, while the token is not yet logged in. A token RSA key pair
 * labelled "signer" is then created, appears as an alias after a load with the right PIN, and its
 * private key signs SHA256withRSA through the provider. The public key of the same pair then
 * verifies that signature.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RsaTokenTest
{
	private static Properties m_properties;

	@BeforeAll
	static void token() throws Exception
	{
		m_properties = SoftHsm.properties(SoftHsm.token("rsa"));
		Security.addProvider(new PKCS11());
	}

	@Test
	void tokenKeyPairListedByKeyStoreAndSigns() throws Exception
	{
		// a wrong PIN is seen only while the token is not yet logged in
		KeyStore refused = KeyStore.getInstance("PKCS11", "PKCS11");
		assertThrows(PKCS11PasswordException.class, () -> refused.load(SoftHsm.stream(m_properties), "0000".toCharArray()));

		KeyPair keyPair = SoftHsm.rsaKeyPair(m_properties, "signer");

		KeyStore keyStore = KeyStore.getInstance("PKCS11", "PKCS11");
		keyStore.load(SoftHsm.stream(m_properties), SoftHsm.PIN.toCharArray());
		assertTrue(Collections.list(keyStore.aliases()).contains("signer"));
		// The alias returns the token private key, which the provider's Signature accepts
		// directly.
		Key key = keyStore.getKey("signer", SoftHsm.PIN.toCharArray());
		assertTrue(key instanceof PrivateKey);

		byte[] message = "to be signed".getBytes(StandardCharsets.UTF_8);
		Signature signer = Signature.getInstance("SHA256withRSA", "PKCS11");
		signer.initSign((PrivateKey) key);
		signer.update(message);
		byte[] signature = signer.sign();

		Signature verifier = Signature.getInstance("SHA256withRSA", "PKCS11");
		verifier.initVerify(keyPair.getPublic());
		verifier.update(message);
		assertTrue(verifier.verify(signature));
	}
}
