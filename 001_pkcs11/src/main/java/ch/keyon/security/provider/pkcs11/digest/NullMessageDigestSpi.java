/*
 * Acts as a pass-through digest: each update appends raw bytes to an in-memory buffer, and
 * engineDigest returns everything buffered since the last digest or reset, without hashing it.
 */
package ch.keyon.security.provider.pkcs11.digest;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;

public class NullMessageDigestSpi extends MessageDigestSpi {

	private ByteArrayOutputStream m_byteArrayOutputStream = null;
	
	public NullMessageDigestSpi() {
		super();
		m_byteArrayOutputStream = new ByteArrayOutputStream();
	}
	
	@Override
	protected byte[] engineDigest() {
		byte[] digest = m_byteArrayOutputStream.toByteArray();
		// A fresh buffer after reading makes the next digest start empty, as a MessageDigest does
		// after digest().
		m_byteArrayOutputStream = new ByteArrayOutputStream();
		return digest;
	}

	@Override
	protected void engineReset() {
		m_byteArrayOutputStream = new ByteArrayOutputStream();
	}

	@Override
	protected void engineUpdate(byte input) {
		m_byteArrayOutputStream.write(input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		m_byteArrayOutputStream.write(input, offset, len);
	}

}
