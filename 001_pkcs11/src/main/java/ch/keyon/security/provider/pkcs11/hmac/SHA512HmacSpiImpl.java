package ch.keyon.security.provider.pkcs11.hmac;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The SHA-512 HMAC as provided by the PKCS11 card.
 */
public class SHA512HmacSpiImpl extends HmacSpiImpl {

	public SHA512HmacSpiImpl() {
		// SHA-512 yields 512 bits, so the MAC is 64 bytes.
		super(Mechanism.SHA512_HMAC, 512/8);
	}

}
