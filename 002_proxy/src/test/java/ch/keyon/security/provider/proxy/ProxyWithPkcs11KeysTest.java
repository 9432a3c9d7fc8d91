package ch.keyon.security.provider.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.PKCS11;
import ch.keyon.security.provider.pkcs11.SoftHsm;

/**
 * With both providers registered, the proxy sends PKCS11 keys to "PKCS11".
 */
class ProxyWithPkcs11KeysTest
{
	private static final byte[] MESSAGE = "message to sign".getBytes(StandardCharsets.UTF_8);

	private static KeyPair m_tokenKeyPair;
	private static PublicKey m_softwarePublicKey;

	@BeforeAll
	static void token() throws Exception
	{
		Security.addProvider(new PKCS11());
		Security.addProvider(new ProxyProvider());
		m_tokenKeyPair = SoftHsm.rsaKeyPair(SoftHsm.properties(SoftHsm.token("proxy")), "proxied");
		RSAPublicKey tokenKey = (RSAPublicKey) m_tokenKeyPair.getPublic();
		m_softwarePublicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(tokenKey.getModulus(), tokenKey.getPublicExponent()));
	}

	@Test
	void signaturesOfTokenKeysVerifyByTheJdk() throws Exception
	{
		assertEquals(ProxyProvider.PKCS11, ProxyProvider.getProviderName(m_tokenKeyPair.getPrivate(), "Signature.SHA256withRSA"));
		for (String algorithm : new String[] {"SHA256withRSA", "SHA384/RSA", "NONEwithRSA"})
		{
			Signature signer = Signature.getInstance(algorithm, "ProxyProvider");
			signer.initSign(m_tokenKeyPair.getPrivate());
			signer.update(MESSAGE);
			Signature jdk = Signature.getInstance(algorithm.replace("/", "with"));
			jdk.initVerify(m_softwarePublicKey);
			jdk.update(MESSAGE);
			assertTrue(jdk.verify(signer.sign()), algorithm);
		}
	}

	@Test
	void rsaCipherOfTokenKeys() throws Exception
	{
		Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
		jdk.init(Cipher.ENCRYPT_MODE, m_softwarePublicKey);
		Cipher proxy = Cipher.getInstance("RSA/ECB/PKCS1Padding", "ProxyProvider");
		proxy.init(Cipher.DECRYPT_MODE, m_tokenKeyPair.getPrivate());
		assertArrayEquals(MESSAGE, proxy.doFinal(jdk.doFinal(MESSAGE)));
	}
}
