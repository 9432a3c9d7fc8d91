/*
 * Streams data to the token's combined SHA-256 RSA-PSS mechanism. Its PSS parameters are fixed at
 * construction: a SHA-256 digest, MGF1 over SHA-256, and a salt.
 */
package ch.keyon.security.provider.pkcs11.signature.rsa.pss;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class SHA256withRSAPSSSignatureSpiImpl extends RSAPSSSignatureSpiImpl
{

	/**
	 * Constructor initializing mechanism to CKM_SHA256_RSA_PKCS_PSS.
	 */
	public SHA256withRSAPSSSignatureSpiImpl()
	{
		super(new Mechanism(PKCS11Constants.CKM_SHA256_RSA_PKCS_PSS));
		// The salt length of 32 equals the SHA-256 output size in bytes.
		PSSParameterSpec params = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC);
		setParameter(params);
	}

}
