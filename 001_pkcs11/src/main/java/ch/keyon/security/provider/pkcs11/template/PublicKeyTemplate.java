/*
 * Fills a caller-supplied RSA public key template in place the same way as the private key
 * template: label and ID come from the label, the token flag is passed through, and the other
 * flags come from publickey-prefixed properties with defaults. Unlike the private key, it sets no
 * sensitive or extractable flag, and private defaults to false.
 */
package ch.keyon.security.provider.pkcs11.template;

import iaik.pkcs.pkcs11.objects.RSAPublicKey;

import java.util.Properties;

/**
 * Helper class to set (public) key attributes specified in the properties to iaik.pkcs.pkcs11.objects.RSAPublicKey make from
 * 'iaik.pkcs.pkcs11.objects.' group
 *
 */
public class PublicKeyTemplate {

	public static void setPublicKeyTemplate(Properties properties, RSAPublicKey publicKeyTemplate, String label, Boolean token) {

		publicKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());

		// The ID uses the platform default charset, matching the IDs that the other templates in
		// this package set from the same label.
		publicKeyTemplate.getId().setByteArrayValue(label.getBytes());

		publicKeyTemplate.getToken().setBooleanValue(token);

		// A missing key falls back to the default; any present value other than "true" (case
		// ignored) becomes false.
		publicKeyTemplate
				.getPrivate()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.private",
								"false")));

		publicKeyTemplate
				.getModifiable()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.modifiable",
								"false")));

		publicKeyTemplate
				.getDerive()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.derive", "false")));

		publicKeyTemplate
				.getEncrypt()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.encrypt", "true")));

		publicKeyTemplate.getVerify().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.verify", "true")));

		publicKeyTemplate
				.getVerifyRecover()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.verifyrecover",
								"true")));

		publicKeyTemplate.getWrap().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.wrap", "true")));
	}

}
