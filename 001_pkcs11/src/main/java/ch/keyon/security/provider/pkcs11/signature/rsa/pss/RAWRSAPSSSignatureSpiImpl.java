package ch.keyon.security.provider.pkcs11.signature.rsa.pss;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * Performs PSS over data the caller has already hashed, since the token receives the raw bytes
 * passed to update.
 */
public class RAWRSAPSSSignatureSpiImpl extends RSAPSSSignatureSpiImpl
{

	public RAWRSAPSSSignatureSpiImpl()
	{
		// CKM_RSA_PKCS_PSS
		super(Mechanism.get(13L));
	}
}
