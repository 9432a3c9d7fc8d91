package ch.keyon.security.provider.pkcs11.signature.ecdsa;

import ch.keyon.security.provider.pkcs11.key.PKCS11Key;
import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.text.MessageFormat;

/**
 * Picks a concrete implementation at init time: raw CKM_ECDSA over a software digest, or the
 * configured combined mechanism, depending on what the key's token reports.
 */
public class ECDSADelegateSignatureSpi extends SignatureSpi {
	private static final byte INTEGER_TAG_HEX = 0x02;
	private static final byte SEQUENCE_TAG_HEX = 0x30;
	private static final int MAX_LENGHT_128_HEX = 0x80;

	private ECDSASignatureImpl m_signatureImpl;
	private Mechanism m_mechanism;
	private String m_hashAlgorithm;
	/**
	 * Defaults to DER output; only sign init reads the per-configuration setting, so verify keeps
	 * whatever was last set.
	 */
	private boolean m_isDEREncodeSignature = true;

	public ECDSADelegateSignatureSpi(long mechanismCode, String hashAlgorithm) {
		m_mechanism = new Mechanism(mechanismCode);
		m_hashAlgorithm = hashAlgorithm;
	}

	@Override
	protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
		if (!(publicKey instanceof PKCS11Key)) {
			throw new InvalidKeyException("not a PKCS#11 key");
		}

		PKCS11Key p11Key = (PKCS11Key) publicKey;

		// The raw path requires a digest named "NULL" to be obtainable from MessageDigest;
		// otherwise init fails with UnsupportedOperationException.
		if ("NULL".equals(m_hashAlgorithm) && supportsRawMechanism(p11Key)) {
			try {
				m_signatureImpl = new ECDSARawSignatureSpiImpl(MessageDigest.getInstance(m_hashAlgorithm));
			} catch (NoSuchAlgorithmException e) {
				String message = MessageFormat.format("Verify init failed: mechanism not supported: {0}",
						m_mechanism.getName());
				throw new UnsupportedOperationException(message, e);
			}
		} else if (supportsMechanism(p11Key)) {
			m_signatureImpl = new ECDSASignatureSpiImpl(m_mechanism);
		} else {
			String message = MessageFormat.format("Verify init failed: mechanism not supported: {0}",
					m_mechanism.getName());
			throw new UnsupportedOperationException(message);
		}

		try {
			m_signatureImpl.engineInitVerify(publicKey);
		} catch (InvalidKeyException e) {
			String message = MessageFormat.format("Verfiy init failed: {0}: for mechanism: {1}", e.getMessage(),
					m_signatureImpl.getMechanism());
			throw new UnsupportedOperationException(message, e);
		}
	}

	@Override
	protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
		if (!(privateKey instanceof PKCS11Key)) {
			throw new InvalidKeyException("not a PKCS#11 key");
		}

		PKCS11Key p11Key = (PKCS11Key) privateKey;

		if ("NULL".equals(m_hashAlgorithm) && supportsRawMechanism(p11Key)) {
			try {
				m_signatureImpl = new ECDSARawSignatureSpiImpl(MessageDigest.getInstance(m_hashAlgorithm));
			} catch (NoSuchAlgorithmException e) {
				String message = MessageFormat.format("Verify init failed: mechanism not supported: {0}",
						m_mechanism.getName());
				throw new UnsupportedOperationException(message, e);
			}
		} else if (supportsMechanism(p11Key)) {
			m_signatureImpl = new ECDSASignatureSpiImpl(m_mechanism);
		} else {
			String message = MessageFormat.format("Sign init failed: mechanism not supported: {0}",
					m_mechanism.getName());
			throw new UnsupportedOperationException(message);
		}

		try {
			SessionPoolConfiguration config = p11Key.getSessionPoolConfiguration();
			m_isDEREncodeSignature = config.isDEREncodeSignature();

			m_signatureImpl.engineInitSign(privateKey);
		} catch (InvalidKeyException e) {
			String message = MessageFormat.format("Sign init failed: {0}: for mechanism: {1}", e.getMessage(),
					m_signatureImpl.getMechanism());
			throw new UnsupportedOperationException(message, e);
		}
	}

	/**
	 * All engine calls delegate to the implementation chosen at init; before any init they throw
	 * NullPointerException.
	 */
	@Override
	protected void engineUpdate(byte b) throws SignatureException {
		m_signatureImpl.engineUpdate(b);
	}

	@Override
	protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
		m_signatureImpl.engineUpdate(b, off, len);
	}

	@Override
	protected byte[] engineSign() throws SignatureException {
		byte[] rawSignature = m_signatureImpl.engineSign();
		// Tokens return r||s; DER output wraps it as SEQUENCE { INTEGER r, INTEGER s }.
		if (m_isDEREncodeSignature) {
			return derEncodeEcdsaSignature(rawSignature);
		} else {
			return rawSignature;
		}
	}

	@Override
	protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
		return m_signatureImpl.engineVerify(sigBytes);
	}

	@Override
	protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
		m_signatureImpl.engineSetParameter(param, value);
	}

	@Override
	protected Object engineGetParameter(String param) throws InvalidParameterException {
		return m_signatureImpl.engineGetParameter(param);
	}

	/**
	 * Check mechanism CKM_ECDSA (raw) supported by the token of the PKCS#11 key.
	 *
	 * @param key The PKCS#11 key.
	 * @return true if the CKM_ECDSA (raw) mechanism is supported by the token of the key; false otherwise.
	 */
	private boolean supportsRawMechanism(PKCS11Key key) {
		// Support is probed through getMechanismInfo; any TokenException, including failure to
		// acquire a session, counts as unsupported.
		SessionPool sessionPool = getSessionPool(key);
		PooledSession pooledSession = null;
		try {
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();

			Token token = session.getToken();
			token.getMechanismInfo(new Mechanism(iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA));
			return true;
		} catch (TokenException e) {
			return false;
		} finally {
			if (pooledSession != null)
				sessionPool.releaseSession(pooledSession);
		}
	}

	/**
	 * Check mechanism supported by the token of the PKCS#11 key.
	 *
	 * @param key The PKCS#11 key.
	 * @return true if mechanism is supported by the token of the key; false otherwise.
	 */
	private boolean supportsMechanism(PKCS11Key key) {
		// Matches only on mechanism code against the token's list; token errors yield false.
		SessionPool sessionPool = getSessionPool(key);
		PooledSession pooledSession = null;
		try {
			pooledSession = sessionPool.acquireSession(true);
			Session session = pooledSession.getSession();

			Token token = session.getToken();

			// Look up the mechanism in the token's mechanism list
			Mechanism[] mechanismList = token.getMechanismList();
			long mechanismCode = m_mechanism.getMechanismCode();

			for (Mechanism mechanism : mechanismList) {
				if (mechanismCode == mechanism.getMechanismCode()) {
					// Mechanism supported
					return true;
				}
			}
			return false;
		} catch (TokenException e) {
			return false;
		} finally {
			if (pooledSession != null)
				sessionPool.releaseSession(pooledSession);
		}
	}

	/**
	 * Get session pool for the given PKCS#11 key.
	 *
	 * @param key The PKCS#11 key.
	 * @return The session pool for the given PKCS#11 key.
	 * @throws IllegalStateException if an error occurs.
	 */
	public SessionPool getSessionPool(PKCS11Key key) throws IllegalStateException {
		// The manager throws rather than returning null for unknown configurations, so the null
		// check after it is a second guard.
		SessionPoolConfiguration config = key.getSessionPoolConfiguration();
		if (config == null) {
			throw new IllegalStateException("Could not get session pool configuration for key: " + key);
		}
		SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(config);
		if (sessionPool == null) {
			throw new IllegalStateException("Could not get session pool for key: " + key);
		}
		return sessionPool;
	}

	/**
	 * Converts an ECDSA signature in PKCS#11 format (i.e. the format
	 * specified by the PKCS#11 standard to be used for ECDSA signatures)
	 * to a DER-encoded signature.
	 *
	 * A signature in PKCS#11 format consists of the two concatenated values
	 * <CODE>r</CODE> and <CODE>s<CODE>, each of which occupies
	 * exactly half of the array.
	 *
	 * @param rawSignature - the ECDSA signature in plain (= raw) format, must not be <CODE>null</CODE> and its length must be even
	 *
	 * @return
	 *    the DER-encoded ECDSA signature according to RFC 3279,
	 *    Appendix A.2
	 *
	 * @throws SignatureException thrown in all error cases occurring in this method
	 */
	protected static byte[] derEncodeEcdsaSignature(byte[] rawSignature) throws SignatureException {
		// Decode PKCS#11 signature value
		int rawSignatureLen = rawSignature.length;
		// r and s must have equal length, so an odd total cannot be split.
		if (rawSignatureLen % 2 != 0) {
			throw new SignatureException("Raw ECDSA signature has length " + rawSignatureLen + " which is odd, but should be even");
		}

		int rsLen = rawSignatureLen / 2;
		byte[] rBarr = new byte[rsLen];
		byte[] sBarr = new byte[rsLen];
		System.arraycopy(rawSignature, 0, rBarr, 0, rsLen);
		System.arraycopy(rawSignature, rsLen, sBarr, 0, rsLen);

		// Prepare the positive BigInteger encodings as required by RFC 3279, Appendix A.2
		byte[] rBarrWithSignBit = new BigInteger(1, rBarr).toByteArray();
		byte[] sBarrWithSignBit = new BigInteger(1, sBarr).toByteArray();

		// TLV-encode r and s
		byte[] rTlvEncoded = tlvEncode(INTEGER_TAG_HEX, rBarrWithSignBit);
		byte[] sTlvEncoded = tlvEncode(INTEGER_TAG_HEX, sBarrWithSignBit);

		// Concatenate r and s without tag and length
		byte [] rsTlvWithoutTagAndLength;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(rTlvEncoded.length + sTlvEncoded.length);
			bos.write(rTlvEncoded);
			bos.write(sTlvEncoded);
			rsTlvWithoutTagAndLength = bos.toByteArray();
		} catch (IOException e) {
			throw new SignatureException("Error writing r and s to ByteArrayOutputStream", e);
		}

		// Wrap concatenated r and s into a SEQUENCE TLV
		return tlvEncode(SEQUENCE_TAG_HEX, rsTlvWithoutTagAndLength);
	}

	/**
	 * Encodes the given bytes <CODE>value</CODE>
	 * according to TLV schema, using the given tag byte value <CODE>tag</CODE>,
	 * a length that corresponds to the length of the given value byte
	 * array and the given value byte array itself.
	 *
	 * Any leading zero bytes in the TLV encoding's length are discarded.
	 *
	 * The TLV encoded value is finally returned.
	 *
	 * @param tag byte representing the tag of the TLV encoding.
	 * @param value byte array whose TLV encoding is to be calculated. Must not be <CODE>null</CODE>.
	 *
	 * @return the TLV-encoded byte array
	 *
	 * @throws SignatureException 	if the length cannot be encoded,
	 * 				if an error occurs during TLV encoding
	 */
	protected static byte[] tlvEncode(byte tag, byte[] value) throws SignatureException {
		// Calculate TLV's L
		byte[] encodedLen;
		int valLen = value.length;
		// Short form for lengths below 128; e.g. a 71-byte sequence body encodes as 0x30 0x47.
		if (valLen < MAX_LENGHT_128_HEX) {
			encodedLen = intToByteArray(valLen);
		}
		else {
			byte[] plainEncodedLen = intToByteArray(valLen);
			int plainEncodedLenLen = plainEncodedLen.length;
			// Cannot trigger for an int, whose encoding is at most 4 bytes.
			if (plainEncodedLenLen >= MAX_LENGHT_128_HEX) {
				throw new SignatureException("The encoding of the length of the value to TLV-encode has length " + valLen + " which is larger than the maximum permissible length 0x7E");
			}

			// Set most significant bit to indicate long-from encoding
			plainEncodedLenLen = plainEncodedLenLen | MAX_LENGHT_128_HEX;

			// Prepend number of bytes used for length encoding
			try {
				// The capacity is only an initial size hint, so using the OR-ed count here is
				// harmless.
				ByteArrayOutputStream bos = new ByteArrayOutputStream(plainEncodedLenLen + 1);
				bos.write(plainEncodedLenLen);
				bos.write(plainEncodedLen);
				encodedLen = bos.toByteArray();
			} catch (IOException e) {
				throw new SignatureException("Error writing length data to ByteArrayOutputStream", e);
			}
		}

		// Concatenate tag, TLV-encoded length and encoded value
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1 + encodedLen.length + value.length);
			bos.write(tag);
			bos.write(encodedLen);
			bos.write(value);

			return bos.toByteArray();
		} catch (IOException e) {
			throw new SignatureException("Error writing data to ByteArrayOutputStream", e);
		}
	}

	/**
	 * Convert int to byte array.
	 * Discard leadig 0x00
	 */
	private static byte[] intToByteArray(int i) {
		// Big-endian, with leading zero bytes dropped; a zero input still yields one byte 0x00.
		byte dd = (byte) (i & 0xff);
		byte cc = (byte) ((i >> 8) & 0xff);
		byte bb = (byte) ((i >> 16) & 0xff);
		byte aa = (byte) ((i >> 24) & 0xff);
		if (aa != 0x00) {
			return new byte[] {aa, bb, cc, dd};
		} else if (bb != 0x00) {
			return new byte[] {bb, cc, dd};
		} else if (cc != 0x00) {
			return new byte[] {cc, dd};
		} else {
			return new byte[] {dd};
		}
	}
}
