package ch.keyon.security.provider.pkcs11.hmac;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-256 HMAC as provided by the PKCS#11 card.
 */
public class SHA256HmacSpiImpl extends HmacSpiImpl {

	public SHA256HmacSpiImpl() {
		// SHA-256 yields 256 bits, so the MAC is 32 bytes.
		super(Mechanism.SHA256_HMAC, 256/8);
	}

}
