package ch.keyon.security.provider.pkcs11.key.ec;

import ch.keyon.security.provider.pkcs11.PKCS11Exception;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

/**
 * ECDSA related helper methods.
 * 
 *
 */
public class PKCS11ECUtil {

	/**
	 * Private constructor. Avoid instantiation of this helper class.
	 */
	private PKCS11ECUtil() {
	}


	/**
	 * This method determines the EC parameter spec out of the DER encoded
	 * parameters by getting the ECParameterSpec of the "EC" algorithm parameters.
	 *
	 * @param params The PKCS#11 params attribute storing the DER encoded ASN.1 ECParameters structure.
	 * @return The EC parameter spec.
	 * @throws PKCS11Exception
	 */
	public static ECParameterSpec createParameterSpec(ByteArrayAttribute params) throws PKCS11Exception {
		// Every decoding failure, including a platform without an "EC" AlgorithmParameters
		// provider, is reported as PKCS11Exception.
		try {
			// Get the PKCS#11 EC parameters.
			AlgorithmParameters algoParameters = AlgorithmParameters.getInstance("EC");
			// The bytes are expected to be the DER ECParameters, such as a named curve OID.
			algoParameters.init(params.getByteArrayValue());
	
			// Conversion fails for curves the platform provider cannot describe as an
			// ECParameterSpec.
			return algoParameters.getParameterSpec(ECParameterSpec.class);
		} catch(IOException | NoSuchAlgorithmException | InvalidParameterSpecException e) {
			throw new PKCS11Exception(e.getMessage(), e);
		}
	}
	
	
	/**
	 * This method determines the EC point W according to RFC 5480:
	 * 
	 * For the NIST curves, the elliptic curve public key (a value of type ECPoint that
	 * is an OCTET STRING) is mapped to a subjectPublicKey (a value of type BIT STRING)
	 * as follows:
	 * - the most significant bit of the OCTET STRING becomes the most significant bit of the BIT STRING, and
	 * - the least significant bit of the OCTET STRING becomes the least significant bit of the BIT STRING.
	 * 
	 * This method expects that only uncompressed EC points are used.
	 *
	 * @param ecPoint The PKCS#11 ec point attribute storing the encoded EC point W.
	 * @return The EC point W.
	 * @throws PKCS11Exception
	 */
	public static ECPoint createECPoint(ByteArrayAttribute ecPoint) throws PKCS11Exception {

		// Decode EC point W.

		// The EC point is DER encoded as an OCTET STRING.
		// Therefore, the first byte must be 0x04.
		byte[] ecPointBytes = ecPoint.getByteArrayValue();

		// An empty attribute value throws ArrayIndexOutOfBoundsException here, not
		// PKCS11Exception.
		if (ecPointBytes[0] != 0x04) {
			throw new PKCS11Exception("DEROctetString expected");
		}

		// Find content of OCTET STRING.
		// Asn1 Format: 04 | ll | 0x04 | x | y
		// with ll = length of remaining object.
		// If the high bit of the first length byte is clear, the length is that byte itself.
		// Otherwise, its lower 7 bits give the number of following length bytes, e.g.:
		// 04 | 82 nn nn | 0x04 | x | y

		int offset = 2;
		// Long form: for 0x81 nn one extra byte is skipped, so the content starts at offset 3. The
		// length value itself is never checked against the array size.
		if ((ecPointBytes[1] & 0x80) != 0) {
			offset += (ecPointBytes[1] & 0x7f);
		}

		// Everything after the length bytes is taken as the point, so trailing bytes would shift
		// the coordinates.
		byte[] uncompressedPoint = new byte[ecPointBytes.length - offset];
		System.arraycopy(ecPointBytes, offset, uncompressedPoint, 0, uncompressedPoint.length);

		// Only uncompressed form supported yet.
		if (uncompressedPoint[0] != 0x04) {
			// Compressed points, starting with 0x02 or 0x03, are rejected.
			throw new PKCS11Exception("Only uncompressed form is supported");
		}

		// For a 65-byte uncompressed P-256 point, (65 - 1) / 2 gives 32 bytes each for x and y.
		int len = (uncompressedPoint.length - 1) / 2;

		BigInteger x = fromBytes(uncompressedPoint, 1, len);
		BigInteger y = fromBytes(uncompressedPoint, len + 1, len);

		return new ECPoint(x, y);
	}


	/**
	 * Reads len unsigned big-endian bytes starting at srcPos.
	 */
	private static BigInteger fromBytes(byte[] src, int srcPos, int len) {
		byte[] bytes;
		int destPos = 0;
		// BigInteger reads bytes as two's complement; for example a first byte 0x80 would give a
		// negative coordinate without the extra zero byte.
		if ((src[srcPos] & 0x80) != 0) {
			// Add leading zero byte so x and y are not negative.
			bytes = new byte[len + 1];
			bytes[0] = 0;
			destPos++;
		} else {
			bytes = new byte[len];
		}
		System.arraycopy(src, srcPos, bytes, destPos, len);

		return new BigInteger(bytes);
	}


	/**
	 * Convert a DER encoded ECDSA signature into the concatenation of r and s,
	 * each left padded to the same length.
	 */
	public static byte[] parseEcSignature(byte[] signature, int keySize) throws PKCS11Exception  {
		// Encoded ECDSA signature is a DERSequence of two INTEGERs.
		if (signature[0] != 0x30)  {
			throw new PKCS11Exception("DERSequence expected");
		}

		// In short form the sequence header is 30 ll and offset 3 points past the INTEGER tag 02
		// to its length byte.
		int offset = 3;
		if ((signature[1] & 0x80) != 0) {
			offset += (signature[1] & 0x7f);
		}

		// Assumes single-byte INTEGER lengths below 128, which holds for curves up to about 500
		// bits.
		int rlen = signature[offset];
		byte[] r = new byte[rlen];
		offset++;
		// Only one leading zero byte is removed; r keeps its allocated size, so its trailing byte
		// stays zero and is ignored.
		if (signature[offset] == 0) {
			// Leading zero byte to avoid a negative integer. Remove it.
			offset++;
			rlen--;
		}
		System.arraycopy(signature, offset, r, 0, rlen);

		// Skips r and the INTEGER tag of s to reach the length byte of s.
		offset += rlen + 1;
		int slen = signature[offset];
		byte[] s = new byte[slen];
		offset++;
		if (signature[offset] == 0) {
			// Leading zero byte to avoid a negative integer. Remove it.
			offset++;
			slen--;
		}

		System.arraycopy(signature, offset, s, 0, slen);

		// Normalize r and s to keysize bytes. 
		// r and s may be longer than the key size, therefore compute the max.
		int minLen = (keySize + 7) / 8;
		// For a 256-bit key, minLen is 32 bytes; shorter r or s are padded with leading zeros up
		// to it.
		int len = Math.max(minLen, rlen);
		len = Math.max(len, slen);

		byte[] ecSignature = new byte[2 * len];
		Arrays.fill(ecSignature, (byte)0);

		// Right-aligning gives the left zero padding; s fills the second half of the array.
		System.arraycopy(r, 0, ecSignature, len - rlen, rlen);
		System.arraycopy(s, 0, ecSignature, (2 * len - slen), slen);

		return ecSignature;
	}
}
