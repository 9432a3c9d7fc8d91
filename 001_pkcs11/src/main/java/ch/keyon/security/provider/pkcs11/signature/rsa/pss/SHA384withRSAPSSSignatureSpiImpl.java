/*
 * Streams data to the token's combined SHA-384 RSA-PSS mechanism. Its PSS parameters are fixed at
 * construction: a SHA-384 digest, MGF1 over SHA-384, and a salt.
 */
package ch.keyon.security.provider.pkcs11.signature.rsa.pss;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

public class SHA384withRSAPSSSignatureSpiImpl extends RSAPSSSignatureSpiImpl
{

	/**
	 * Constructor initializing mechanism to CKM_SHA384_RSA_PKCS_PSS.
	 */
	public SHA384withRSAPSSSignatureSpiImpl()
	{
		super(new Mechanism(PKCS11Constants.CKM_SHA384_RSA_PKCS_PSS));
		// The salt length of 48 equals the SHA-384 output size in bytes.
		PSSParameterSpec params = new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, PSSParameterSpec.TRAILER_FIELD_BC);
		setParameter(params);
	}

}
