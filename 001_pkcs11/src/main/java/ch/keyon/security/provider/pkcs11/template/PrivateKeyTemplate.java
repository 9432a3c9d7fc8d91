/*
 * Fills a caller-supplied private key template in place: label and ID both come from the given
 * label, the token flag is passed through, and each remaining boolean attribute is read from its
 * own property key with a built-in default. Nothing is returned, so the caller keeps using the
 * same template object afterwards.
 */
package ch.keyon.security.provider.pkcs11.template;

import iaik.pkcs.pkcs11.objects.PrivateKey;

import java.util.Properties;

/**
 * Helper class to set (private) key attributes specified in the properties to iaik.pkcs.pkcs11.objects.PrivateKey make from
 * iaik.pkcs.pkcs11.objects.*;
 *
 */
public class PrivateKeyTemplate {

	public static void setPrivateKeyTemplate(Properties properties, PrivateKey privateKeyTemplate, String label, Boolean token) {

		// A null label fails here with a NullPointerException before any attribute is set.
		privateKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());

		// The ID is the label's bytes in the platform default charset, so keys and certificates
		// set up with the same label get matching IDs, though a non-ASCII label can give different
		// bytes on different platforms.
		privateKeyTemplate.getId().setByteArrayValue(label.getBytes());

		privateKeyTemplate.getToken().setBooleanValue(token);

		// new Boolean(String) is true only for "true" in any letter case, so a property set to
		// "yes" or "1" gives false rather than the default.
		privateKeyTemplate
				.getPrivate()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.private",
								"true")));

		privateKeyTemplate
				.getModifiable()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.modifiable",
								"false")));

		privateKeyTemplate
				.getDerive()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.derive",
								"false")));

		privateKeyTemplate
				.getSensitive()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.sensitive",
								"true")));

		privateKeyTemplate
				.getExtractable()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.extractable",
								"false")));

		privateKeyTemplate
				.getDecrypt()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.decrypt",
								"true")));

		privateKeyTemplate.getSign().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.sign", "true")));

		privateKeyTemplate
				.getSignRecover()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.signrecover",
								"true")));

		privateKeyTemplate
				.getUnwrap()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.unwrap",
								"true")));
	}
}
