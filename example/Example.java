/*
 * Registers the PKCS11 provider and the proxy, loads the key store "PKCS11" from the properties
 * file and the PIN, and generates an RSA key pair on the token. It then signs the message with
 * SHA256withRSA through the proxy, verifies it with the public key, loads the store again and
 * prints its aliases and the result. A wrong argument count exits with 2. Any failure inside the
 * try prints only the exception's message and exits with 1.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.Properties;

import ch.keyon.security.provider.pkcs11.PKCS11;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPrivateKeyAttributes;
import ch.keyon.security.provider.pkcs11.attribute.key.rsa.PKCS11RSAPublicKeyAttributes;
import ch.keyon.security.provider.pkcs11.key.rsa.PKCS11RSAAlgorithmParameterSpec;
import ch.keyon.security.provider.proxy.ProxyProvider;

/**
 * The providers started the way a user starts them: registers both, loads the key store "PKCS11"
 * from a properties file and a PIN, makes an RSA key pair on the token, signs a message with
 * SHA256withRSA through "ProxyProvider" and verifies it.
 *
 * Usage: Example <properties file> <PIN> <message>
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 3)
		{
			System.err.println("usage: Example <properties file> <PIN> <message>");
			System.exit(2);
		}
		Security.addProvider(new PKCS11());
		Security.addProvider(new ProxyProvider());
		// The file is read twice: here as properties for the key attributes and the spec, and
		// again as the stream the key store loads.
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(args[0]))
		{
			properties.load(in);
		}
		char[] pin = args[1].toCharArray();
		try
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS11", "PKCS11");
			keyStore.load(new FileInputStream(args[0]), pin);

			// The time gives each run a new label, as long as runs are at least a millisecond
			// apart.
			String label = "example-" + System.currentTimeMillis();
			PKCS11RSAPublicKeyAttributes publicKeyAttributes = new PKCS11RSAPublicKeyAttributes(properties);
			publicKeyAttributes.setLabel(label);
			publicKeyAttributes.setModulusBits(2048);
			publicKeyAttributes.setPublicExponent(PKCS11RSAPublicKeyAttributes.PUBLIC_EXPONENT_FERMAT_4);
			// Only the label is set on the private key; size and exponent are given on the public
			// side.
			PKCS11RSAPrivateKeyAttributes privateKeyAttributes = new PKCS11RSAPrivateKeyAttributes(properties);
			privateKeyAttributes.setLabel(label);
			PKCS11RSAAlgorithmParameterSpec spec = new PKCS11RSAAlgorithmParameterSpec();
			spec.setProperties(properties);
			spec.setPassword(pin);
			spec.setRsaPublicKeyAttributes(publicKeyAttributes);
			spec.setRsaPrivateKeyAttributes(privateKeyAttributes);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "PKCS11");
			generator.initialize(spec);
			KeyPair keyPair = generator.generateKeyPair();

			byte[] message = args[2].getBytes(StandardCharsets.UTF_8);
			// The token private key is passed to the proxy, which must hand it on to a provider
			// that can use it.
			Signature signer = Signature.getInstance("SHA256withRSA", "ProxyProvider");
			signer.initSign(keyPair.getPrivate());
			signer.update(message);
			byte[] signature = signer.sign();
			Signature verifier = Signature.getInstance("SHA256withRSA", "ProxyProvider");
			verifier.initVerify(keyPair.getPublic());
			verifier.update(message);
			boolean verified = verifier.verify(signature);

			// Loaded again after the key pair was made, and the aliases printed are those of this
			// second load.
			keyStore.load(new FileInputStream(args[0]), pin);
			System.out.println("aliases: " + Collections.list(keyStore.aliases()));
			System.out.println(verified ? "verified" : "not verified");
		}
		catch (Exception e)
		{
			System.err.println("error: " + e.getMessage());
			System.exit(1);
		}
	}
}
