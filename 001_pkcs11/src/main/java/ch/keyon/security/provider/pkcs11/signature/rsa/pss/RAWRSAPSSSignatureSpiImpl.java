/*
 * Selects the plain CKM_RSA_PKCS_PSS mechanism, for which the parent buffers all input and signs
 * it in one part.
 */
package ch.keyon.security.provider.pkcs11.signature.rsa.pss;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RAWRSAPSSSignatureSpiImpl extends RSAPSSSignatureSpiImpl
{

	public RAWRSAPSSSignatureSpiImpl()
	{
		super(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_PSS));
	}
}
