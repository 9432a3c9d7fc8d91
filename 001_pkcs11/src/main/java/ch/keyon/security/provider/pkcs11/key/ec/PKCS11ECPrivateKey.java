package ch.keyon.security.provider.pkcs11.key.ec;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.key.PKCS11PrivateKey;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * This is the private key interface implementation (ECPrivateKey) class of an ECDSA private key.
 * 
 *
 */
public class PKCS11ECPrivateKey extends PKCS11PrivateKey implements ECPrivateKey {
	
	private static final long serialVersionUID = 1L;

	// ECC parameters.
	ECParameterSpec m_parameterSpec = null;

	
	/**
	 * Create a private key and read key attributes from PKCS#11 token.
	 * 
	 * @param pkcs11PrivateKey PKCS#11 ECDSA private key.
	 * @param sessionPoolConfiguration PKCS#11 session pool configuration.
	 * @throws PKCS11Exception
	 */
	public PKCS11ECPrivateKey(ECDSAPrivateKey pkcs11PrivateKey, SessionPoolConfiguration sessionPoolConfiguration) throws PKCS11Exception {
		super(pkcs11PrivateKey, sessionPoolConfiguration);

		// The DER encoded parameters (ASN.1 ECParameters structure) is stored in the params attribute.
		ByteArrayAttribute params = pkcs11PrivateKey.getEcdsaParams();

		// Derive ECC parameters from params attribute.
		m_parameterSpec = PKCS11ECUtil.createParameterSpec(params);
	}


	/**
	 * Returns the name of the algorithm for this key. The name of the algorithm for
	 * this key is "ECDSA".
	 *
	 * @return The name of the algorithm this key is used for.
	 */
	@Override
	public String getAlgorithm() {
		// Both halves of a generated pair report the same algorithm name.
		return "ECDSA";
	}


	/**
	 * Return the key size.
	 * 
	 * @return key size in bits (bit length of the curve order), or 0 if no parameters are known.
	 */
	@Override
	public int getKeySize() {

		if (m_parameterSpec != null) {
			// For example, a curve with a 256-bit order gives 256.
			return m_parameterSpec.getOrder().bitLength();
		}

		// 0 stands for unknown parameters here; the public key does not guard this and would throw
		// instead.
		return 0;
	}


	/**
	 * @see java.security.interfaces.ECKey#getParams()
	 */
	@Override
	public ECParameterSpec getParams() {
		// Derived once in the constructor; the token is not read again.
		return m_parameterSpec;
	}


	/**
	 * @see java.security.interfaces.ECPrivateKey#getS()
	 */
	@Override
	public BigInteger getS() {
		// The secret scalar is never read from the token, so callers must not rely on S.
		return null;
	}
}
