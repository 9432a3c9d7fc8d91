package ch.keyon.security.provider.pkcs11.key.ec;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;
import ch.keyon.security.provider.pkcs11.key.PKCS11PublicKey;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * This is the public key interface implementation (ECPublicKey) class of an ECDSA public key.
 *
 */
public class PKCS11ECPublicKey extends PKCS11PublicKey implements ECPublicKey {

	private static final long serialVersionUID = 1L;

	// ECC parameters.
	ECParameterSpec m_parameterSpec = null;

	// Public value.
	ECPoint m_w = null;


	/**
	 * Create a public key and read key attributes from PKCS#11 token.
	 * 
	 * @param pkcs11PublicKey PKCS#11 ECDSA public key.
	 * @param sessionPoolConfiguration PKCS#11 session pool configuration.
	 * @throws PKCS11Exception
	 */
	public PKCS11ECPublicKey(ECDSAPublicKey pkcs11PublicKey, SessionPoolConfiguration sessionPoolConfiguration) throws PKCS11Exception {
		super(pkcs11PublicKey, sessionPoolConfiguration);

		// The DER encoded parameters (ASN.1 ECParameters structure) is stored in the params attribute.
		ByteArrayAttribute params = pkcs11PublicKey.getEcdsaParams();

		// Derive ECC parameters from params attribute.
		m_parameterSpec = PKCS11ECUtil.createParameterSpec(params);

		// The public value is stored in the ecPoint attribute.
		ByteArrayAttribute ecPoint = pkcs11PublicKey.getEcPoint();

		// Derive W from ecPoint.
		m_w = PKCS11ECUtil.createECPoint(ecPoint);
	}


	/**
	 * Returns the name of the algorithm for this key. The name of the algorithm for
	 * this key is "ECDSA".
	 *
	 * @return The name of the algorithm this key is used for.
	 */
	@Override
	public String getAlgorithm() {
		return "ECDSA";
	}


	/**
	 * @see java.security.interfaces.ECPublicKey#getW()
	 */
	@Override
	public ECPoint getW() {		
		return m_w;
	}


	/**
	 * @see java.security.interfaces.ECKey#getParams()
	 */
	@Override
	public ECParameterSpec getParams() {
		return m_parameterSpec;
	}
	
	
	/**
	 * Return the key size in bits (bit length of the curve order).
	 */
	@Override
	public int getKeySize() {		
		// Unlike the private key, this assumes the parameters are always set, which the
		// constructor ensures or else throws.
		return m_parameterSpec.getOrder().bitLength();
	}
}
