package ch.keyon.security.provider.pkcs11.signature.rsa.pss;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * Converts JCA PSSParameterSpec values into PKCS#11 PSS mechanism parameters.
 */
public class RSAPkcsPssParametersFactory
{

	private static RSAPkcsPssParametersFactory m_instance = null;

	private RSAPkcsPssParametersFactory()
	{
	}

	/**
	 * Implement the Singleton pattern
	 * 
	 * @return an instance of the {@link RSAPkcsPssParametersFactory}
	 */
	public static RSAPkcsPssParametersFactory getInstance()
	{

		// is m_instance already there?
		if (null == m_instance)
			m_instance = new RSAPkcsPssParametersFactory();

		// return the instance
		return m_instance;
	}

	/**
	 * Gets a {@link RSAPkcsPssParameters} for a PKCS#11 module containing a
	 * RSA_PKCS PSS mechanism.
	 * 
	 * @param pssParameterSpec
	 *            the {@link PSSParameterSpec} containing the the digest
	 *            algorithm (hash function) and the salt length
	 * @return a {@link RSAPkcsPssParameters} containing the digest mechanism,
	 *         the Mgf1 and the salt length
	 * @throws InvalidAlgorithmParameterException
	 *             if the algorithm parameters can not be created
	 */
	public RSAPkcsPssParameters getRsaPkcsPssParameters(PSSParameterSpec pssParameterSpec) throws InvalidAlgorithmParameterException
	{
		// the digest algorithm
		String digestAlgorithm = pssParameterSpec.getDigestAlgorithm();
		Mechanism digestMechanism = getDigestMechanism(digestAlgorithm);

		// the mgf
		String mgfAlgorithm = pssParameterSpec.getMGFAlgorithm();
		if (!"MGF1".equals(mgfAlgorithm))
		{
			throw new InvalidAlgorithmParameterException("Invalid algorithm paramters. MGF algorithm not supported:" + mgfAlgorithm);
		}
		// The cast assumes MGF1 parameters are an MGF1ParameterSpec, and a null value would throw
		// NullPointerException at the next line.
		MGF1ParameterSpec mgfAlgorithmParameterSpec = (MGF1ParameterSpec) pssParameterSpec.getMGFParameters();

		String mgfDigestAlgorithm = mgfAlgorithmParameterSpec.getDigestAlgorithm();
		long maskGenerationFunction = getMaskGenerationFunction(mgfDigestAlgorithm);

		// salt length
		long saltLength = pssParameterSpec.getSaltLength();

		return new RSAPkcsPssParameters(digestMechanism, maskGenerationFunction, saltLength);
	}

	private Mechanism getDigestMechanism(String digestAlgorithm) throws InvalidAlgorithmParameterException
	{
		switch (digestAlgorithm)
		{
			case "SHA-1":
				return new Mechanism(PKCS11Constants.CKM_SHA_1);
			case "SHA-256":
				return new Mechanism(PKCS11Constants.CKM_SHA256);
			case "SHA-384":
				return new Mechanism(PKCS11Constants.CKM_SHA384);
			case "SHA-512":
				return new Mechanism(PKCS11Constants.CKM_SHA512);
			default:
				throw new InvalidAlgorithmParameterException("Invalid algorithm paramters. Digest algorithm not supported:" + digestAlgorithm);
		}
	}

	private long getMaskGenerationFunction(String mgfDigestAlgorithm) throws InvalidAlgorithmParameterException
	{
		switch (mgfDigestAlgorithm)
		{
			case "SHA-1":
				return PKCS11Constants.CKG_MGF1_SHA1;
			case "SHA-256":
				return PKCS11Constants.CKG_MGF1_SHA256;
			case "SHA-384":
				return PKCS11Constants.CKG_MGF1_SHA384;
			case "SHA-512":
				return PKCS11Constants.CKG_MGF1_SHA512;
			default:
				throw new InvalidAlgorithmParameterException("Invalid algorithm paramters. MGF digest algorithm not supported:" + mgfDigestAlgorithm);
		}
	}
}
