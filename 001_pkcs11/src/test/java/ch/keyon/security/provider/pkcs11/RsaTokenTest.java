package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAAlgorithmParameterSpec;

class RsaTokenTest
{
	private static Properties m_properties;

	@BeforeAll
	static void token() throws Exception
	{
		m_properties = SoftHsm.properties(SoftHsm.token("rsa"));
		Security.addProvider(new PKCS11());
	}

	/**
	 * A token RSA key pair of 2048 bits under the given label.
	 */
	static KeyPair generate(Properties properties, String label) throws Exception
	{
		PKCS11RSAPublicKeyAttributes publicKeyAttributes = new PKCS11RSAPublicKeyAttributes(properties);
		publicKeyAttributes.setLabel(label);
		publicKeyAttributes.setModulusBits(2048);
		publicKeyAttributes.setPublicExponent(PKCS11RSAPublicKeyAttributes.PUBLIC_EXPONENT_FERMAT_4);
		PKCS11RSAPrivateKeyAttributes privateKeyAttributes = new PKCS11RSAPrivateKeyAttributes(properties);
		privateKeyAttributes.setLabel(label);
		PKCS11RSAAlgorithmParameterSpec spec = new PKCS11RSAAlgorithmParameterSpec();
		spec.setProperties(properties);
		spec.setPassword(SoftHsm.PIN.toCharArray());
		spec.setRsaPublicKeyAttributes(publicKeyAttributes);
		spec.setRsaPrivateKeyAttributes(privateKeyAttributes);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "PKCS11");
		generator.initialize(spec);
		return generator.generateKeyPair();
	}

	@Test
	void tokenKeyPairListedByKeyStoreAndSigns() throws Exception
	{
		KeyPair keyPair = generate(m_properties, "signer");

		KeyStore keyStore = KeyStore.getInstance("PKCS11", "PKCS11");
		keyStore.load(SoftHsm.stream(m_properties), SoftHsm.PIN.toCharArray());
		assertTrue(Collections.list(keyStore.aliases()).contains("signer"));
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

	@Test
	void wrongPinIsRefused() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS11", "PKCS11");
		assertThrows(PKCS11PasswordException.class, () -> keyStore.load(SoftHsm.stream(m_properties), "0000".toCharArray()));
	}
}
