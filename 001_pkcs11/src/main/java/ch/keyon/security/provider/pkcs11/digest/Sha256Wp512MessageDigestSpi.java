/*
 * Feeds every update to both a SHA-256 and a Whirlpool MessageDigest taken from the installed
 * providers. On digest it returns the SHA-256 value followed by the Whirlpool value, and reset
 * clears both.
 */
package ch.keyon.security.provider.pkcs11.digest;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;

/**
 * This digest runs a SHA-256 and Whirlpool (WP) in parallel and yields the concatenation of both hash values.
 */
public class Sha256Wp512MessageDigestSpi extends MessageDigestSpi {

	/**
	 * Constructor.
	 */
	public Sha256Wp512MessageDigestSpi() {
		super();
		try {
			// If either algorithm cannot be found, construction fails with an unchecked
			// RuntimeException rather than leaving an object with only one digest.
			m_sha256 = MessageDigest.getInstance("SHA256");
			m_whirlpool = MessageDigest.getInstance("Whirlpool");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/** The SHA-256 digest */
	private MessageDigest m_sha256 = null;
	
	/** The Whirlpool (WP)  */
	private MessageDigest m_whirlpool = null;
	
	@Override
	protected byte[] engineDigest() {
		byte[] sha256 = m_sha256.digest();
		byte[] whirlpool = m_whirlpool.digest();
		// With the usual output sizes, the 32 SHA-256 bytes fill offsets 0 to 31 and the 64
		// Whirlpool bytes fill 32 to 95, giving a 96-byte result.
		byte[] sha256whirlpool = new byte[sha256.length + whirlpool.length];
		System.arraycopy(sha256, 0, sha256whirlpool, 0, sha256.length);
		System.arraycopy(whirlpool, 0, sha256whirlpool, sha256.length, whirlpool.length);
		return sha256whirlpool;
	}

	@Override
	protected void engineReset() {
		m_sha256.reset();
		m_whirlpool.reset();
	}

	@Override
	protected void engineUpdate(byte input) {
		m_sha256.update(input);
		m_whirlpool.update(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		m_sha256.update(input, offset, len);
		m_whirlpool.update(input, offset, len);
	}

}
