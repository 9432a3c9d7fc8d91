/*
 * Fills a caller-supplied X.509 certificate template in place with the label, the ID and the token
 * flag. It also sets the private and modifiable flags from certificate-prefixed properties, and
 * both default to false.
 */
package ch.keyon.security.provider.pkcs11.template;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.util.Properties;

/**
 * Helper class to set certificate attributes specified in the properties to iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate
 * make from iaik.pkcs.pkcs11.objects.*;
 *
 */
public class X509PublicKeyCertificateTemplate {

	public static void setX509PublicKeyCertificateTemplate(Properties properties,
			X509PublicKeyCertificate x509CertificateTemplate, String label, Boolean token) {
		x509CertificateTemplate.getLabel().setCharArrayValue(label.toCharArray());

		// The ID is derived from the label as in the key templates, so a certificate created with
		// a key's label gets that key's ID.
		x509CertificateTemplate.getId().setByteArrayValue(label.getBytes());

		x509CertificateTemplate.getToken().setBooleanValue(token);

		x509CertificateTemplate
				.getPrivate()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.certificate.private",
								"false")));

		x509CertificateTemplate
				.getModifiable()
				.setBooleanValue(
						new Boolean(properties.getProperty("ch.keyon.security.provider.pkcs11.template.certificate.modifiable",
								"false")));
	}
}
