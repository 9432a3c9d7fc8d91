/*
 * Fills a caller-supplied secret key template in place: label and ID come from the given label,
 * the token flag is passed through, and each usage flag is read from a secretkey-prefixed property
 * with a default. It sets both directions of each operation, encrypt and decrypt, sign and verify,
 * wrap and unwrap, and all of them default to true.
 */
package ch.keyon.security.provider.pkcs11.template;

import iaik.pkcs.pkcs11.objects.SecretKey;

import java.util.Properties;

/**
 * Helper class to set (secret) key attributes specified in the properties to iaik.pkcs.pkcs11.objects.SecretKey make from
 * iaik.pkcs.pkcs11.objects.*;
 *
 */
public class SecretKeyTemplate {

	public static void setSecretKeyTemplate(Properties properties, SecretKey secretKeyTemplate, String label, Boolean token) {

		// A null label throws a NullPointerException here, leaving the template unchanged.
		secretKeyTemplate.getLabel().setCharArrayValue(label.toCharArray());

		secretKeyTemplate.getId().setByteArrayValue(label.getBytes());

		// The token flag is set as the caller gives it and is not read from the properties.
		secretKeyTemplate.getToken().setBooleanValue(token);

		secretKeyTemplate
				.getPrivate()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.private", "true")));

		secretKeyTemplate.getModifiable().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.modifiable", "false")));

		secretKeyTemplate.getDerive().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.derive", "false")));

		// Sensitive defaults to true and extractable to false, so unless the properties say
		// otherwise the key value cannot be read out of the token; only an exact "true" (case
		// ignored) turns a flag on.
		secretKeyTemplate.getSensitive().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.sensitive", "true")));

		secretKeyTemplate.getExtractable().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.extractable", "false")));

		secretKeyTemplate.getEncrypt().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.encrypt", "true")));

		secretKeyTemplate.getDecrypt().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.decrypt", "true")));

		secretKeyTemplate.getSign().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.sign", "true")));

		secretKeyTemplate.getVerify().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.verify", "true")));

		secretKeyTemplate.getWrap().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.wrap", "true")));

		secretKeyTemplate.getUnwrap().setBooleanValue(
				new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.unwrap", "true")));
	}
}
