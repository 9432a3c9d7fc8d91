package ch.keyon.security.provider.pkcs11.hmac;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-1 HMAC as provided by the PKCS#11 card.
 */
public class SHA1HmacSpiImpl extends HmacSpiImpl {

	public SHA1HmacSpiImpl() {
		// SHA-1 yields 160 bits, so the MAC is 20 bytes.
		super(Mechanism.SHA_1_HMAC, 160/8);
	}

}
