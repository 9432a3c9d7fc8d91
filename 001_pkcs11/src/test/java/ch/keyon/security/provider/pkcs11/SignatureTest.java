/*
 * Signs with token keys through the "PKCS11" provider and verifies each result with the provider
 * and, where possible, with JDK providers. Setup creates one token RSA key pair and a software
 * copy of its public key for the JDK. The tests cover PKCS#1 v1.5 RSA with many digests, raw NONE
 * and SSL3 input, and RSA-PSS through both the combined names and a plain PSS SPI. ECDSA on
 * secp256r1 is tested with DER and with raw r||s output, and combined or vendor ECDSA names are
 * shown to be refused.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec.PKCS11ECDSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.dsa.ec.PKCS11ECDSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.ec.PKCS11ECAlgorithmParameterSpec;
import ch.keyon.security.provider.pkcs11.signature.rsa.pss.RAWRSAPSSSignatureSpiImpl;

class SignatureTest
{
	private static final byte[] MESSAGE = "message to sign".getBytes(StandardCharsets.UTF_8);

	private static Properties m_properties;
	private static KeyPair m_rsa;
	/**
	 * Rebuilt from the token key's modulus and exponent by the JDK KeyFactory, so the JDK
	 * providers verify with a key of their own.
	 */
	private static PublicKey m_rsaSoftware;

	@BeforeAll
	static void token() throws Exception
	{
		m_properties = SoftHsm.properties(SoftHsm.token("signature"));
		Security.addProvider(new PKCS11());
		Security.addProvider(new BouncyCastleProvider());
		m_rsa = SoftHsm.rsaKeyPair(m_properties, "rsa");
		RSAPublicKey tokenKey = (RSAPublicKey) m_rsa.getPublic();
		m_rsaSoftware = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(tokenKey.getModulus(), tokenKey.getPublicExponent()));
	}

	private static byte[] sign(String algorithm, KeyPair keyPair, byte[] message) throws Exception
	{
		Signature signer = Signature.getInstance(algorithm, "PKCS11");
		signer.initSign(keyPair.getPrivate());
		signer.update(message);
		return signer.sign();
	}

	/**
	 * The caller supplies the verifier, so the same steps check a signature with PKCS11,
	 * SunRsaSign or SunEC.
	 */
	private static boolean verify(Signature verifier, PublicKey key, byte[] message, byte[] signature) throws Exception
	{
		verifier.initVerify(key);
		verifier.update(message);
		return verifier.verify(signature);
	}

	@Test
	void rsaSignaturesVerifyByTheProviderAndTheJdk() throws Exception
	{
		for (String algorithm : new String[] {"SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA", "MD5withRSA", "SHA256/RSA", "SHA256WP512withRSA"})
		{
			byte[] signature = sign(algorithm, m_rsa, MESSAGE);
			assertTrue(verify(Signature.getInstance(algorithm, "PKCS11"), m_rsa.getPublic(), MESSAGE, signature), algorithm);
			// SHA256WP512withRSA has no JDK counterpart, so only the provider verifies it;
			// "SHA256/RSA" is checked by the JDK as SHA256withRSA.
			if (!algorithm.contains("WP512"))
			{
				assertTrue(verify(Signature.getInstance(algorithm.replace("/", "with"), "SunRsaSign"), m_rsaSoftware, MESSAGE, signature), algorithm);
			}
			// a signature over other data does not verify
			assertFalse(verify(Signature.getInstance(algorithm, "PKCS11"), m_rsa.getPublic(), "other".getBytes(), signature), algorithm);
		}
		// NONEwithRSA and SSL3withRSA sign the given bytes, e.g. the MD5 and SHA-1 hashes of SSL3
		byte[] hashes = new byte[36];
		System.arraycopy(MessageDigest.getInstance("MD5").digest(MESSAGE), 0, hashes, 0, 16);
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(MESSAGE), 0, hashes, 16, 20);
		for (String algorithm : new String[] {"NONEwithRSA", "SSL3withRSA"})
		{
			byte[] signature = sign(algorithm, m_rsa, hashes);
			assertTrue(verify(Signature.getInstance(algorithm, "PKCS11"), m_rsa.getPublic(), hashes, signature), algorithm);
			// The JDK's NONEwithRSA accepts both outputs, so both algorithms pad and sign the
			// given bytes without hashing them.
			assertTrue(verify(Signature.getInstance("NONEwithRSA"), m_rsaSoftware, hashes, signature), algorithm);
			// a signature resets the object: a second one covers only the new bytes
			Signature signer = Signature.getInstance(algorithm, "PKCS11");
			signer.initSign(m_rsa.getPrivate());
			signer.update(hashes);
			signer.sign();
			signer.update(hashes);
			assertArrayEquals(signature, signer.sign(), algorithm);
		}
	}

	@Test
	void rsaPssSignaturesVerifyByTheJdk() throws Exception
	{
		// Each row gives the algorithm name, the hash used for both PSS and MGF1, and a salt
		// length equal to that hash's size: 20, 32, 48 or 64 bytes.
		String[][] algorithms = {{"SHA1withRSA/PSS", "SHA-1", "20"}, {"SHA256withRSA/PSS", "SHA-256", "32"}, {"SHA384withRSAandMGF1", "SHA-384", "48"}, {"SHA512withRSA/PSS", "SHA-512", "64"}};
		for (String[] algorithm : algorithms)
		{
			byte[] signature = sign(algorithm[0], m_rsa, MESSAGE);
			Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
			jdk.setParameter(new PSSParameterSpec(algorithm[1], "MGF1", new MGF1ParameterSpec(algorithm[1]), Integer.parseInt(algorithm[2]), 1));
			assertTrue(verify(jdk, m_rsaSoftware, MESSAGE, signature), algorithm[0]);
			assertFalse(verify(jdk, m_rsaSoftware, "other".getBytes(), signature), algorithm[0]);
		}

		// the plain PSS mechanism signs and verifies a given hash in a single part
		Provider raw = new Provider("RawPss", "1", "plain PSS") {{ put("Signature.RAWRSAPSS", RAWRSAPSSSignatureSpiImpl.class.getName()); }};
		PSSParameterSpec sha256 = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
		// The plain PSS signer is fed the SHA-256 hash, while the JDK verifies against MESSAGE and
		// hashes it itself; 32 zero bytes in place of the hash fail.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
		Signature signer = Signature.getInstance("RAWRSAPSS", raw);
		signer.setParameter(sha256);
		signer.initSign(m_rsa.getPrivate());
		signer.update(hash);
		byte[] signature = signer.sign();
		Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
		jdk.setParameter(sha256);
		assertTrue(verify(jdk, m_rsaSoftware, MESSAGE, signature));
		Signature verifier = Signature.getInstance("RAWRSAPSS", raw);
		verifier.setParameter(sha256);
		assertTrue(verify(verifier, m_rsa.getPublic(), hash, signature));
		assertFalse(verify(verifier, m_rsa.getPublic(), new byte[32], signature));
	}

	/**
	 * A token EC key pair on secp256r1, from KeyPairGenerator "ECDSA" (an alias of "EC").
	 */
	static KeyPair ecKeyPair(Properties properties, String label) throws Exception
	{
		// SunEC encodes the secp256r1 parameters, and that encoding becomes the public key's
		// parameters attribute.
		AlgorithmParameters curve = AlgorithmParameters.getInstance("EC", "SunEC");
		curve.init(new ECGenParameterSpec("secp256r1"));
		PKCS11ECDSAPublicKeyAttributes publicKeyAttributes = new PKCS11ECDSAPublicKeyAttributes(properties);
		publicKeyAttributes.setLabel(label);
		publicKeyAttributes.setParameters(curve.getEncoded());
		PKCS11ECDSAPrivateKeyAttributes privateKeyAttributes = new PKCS11ECDSAPrivateKeyAttributes(properties);
		privateKeyAttributes.setLabel(label);
		// The spec bundles the properties, the PIN and both attribute sets, and initialize must
		// receive it before generateKeyPair.
		PKCS11ECAlgorithmParameterSpec spec = new PKCS11ECAlgorithmParameterSpec();
		spec.setProperties(properties);
		spec.setPassword(SoftHsm.PIN.toCharArray());
		spec.setEcdsaPublicKeyAttributes(publicKeyAttributes);
		spec.setEcdsaPrivateKeyAttributes(privateKeyAttributes);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDSA", "PKCS11");
		generator.initialize(spec);
		return generator.generateKeyPair();
	}

	@Test
	void ecdsaOnTheToken() throws Exception
	{
		KeyPair keyPair = ecKeyPair(m_properties, "ec");
		ECPublicKey tokenKey = (ECPublicKey) keyPair.getPublic();
		assertEquals(256, tokenKey.getParams().getCurve().getField().getFieldSize());
		PublicKey software = KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(tokenKey.getW(), tokenKey.getParams()));

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
		// By default the signature is DER-encoded, which is the form the SunEC NONEwithECDSA
		// verifier expects.
		byte[] der = sign("NONEwithECDSA", keyPair, digest);
		assertTrue(verify(Signature.getInstance("NONEwithECDSA", "SunEC"), software, digest, der));

		// raw output: r and s of 32 bytes each
		KeyPair raw = ecKeyPair(SoftHsm.properties(m_properties.getProperty("ch.keyon.security.provider.pkcs11.TokenSerialNumber"), "DerEncodeSignature=false", "MaxOpenSessions=2"), "ecraw");
		byte[] rs = sign("NONEwithECDSA", raw, digest);
		assertEquals(64, rs.length);
		Signature p1363 = Signature.getInstance("NONEwithECDSAinP1363Format", "SunEC");
		ECPublicKey rawKey = (ECPublicKey) raw.getPublic();
		assertTrue(verify(p1363, KeyFactory.getInstance("EC", "SunEC").generatePublic(new ECPublicKeySpec(rawKey.getW(), rawKey.getParams())), digest, rs));

		// the combined and the vendor mechanisms are not on this token
		for (String algorithm : new String[] {"SHA256withECDSA", "SHA512/ECDSA", "SHA256withECDSASafenet"})
		{
			// The provider reports a mechanism the token lacks as an UnsupportedOperationException
			// whose message says so.
			UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> sign(algorithm, keyPair, MESSAGE));
			assertTrue(e.getMessage().contains("mechanism not supported"), e.getMessage());
		}
	}
}
