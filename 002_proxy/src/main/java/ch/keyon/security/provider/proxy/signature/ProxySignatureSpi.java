package ch.keyon.security.provider.proxy.signature;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * Signature engine methods with the same signatures as 
 * the SignatureSpi class, but public, so that they can be 
 * called from outside the package java.security.
 */
public interface ProxySignatureSpi 
{
	/**
	 * An init call picks sign or verify mode and must come before any update, sign or verify call.
	 */
	public void engineInitVerify(PublicKey publicKey) throws InvalidKeyException;

	public void engineInitSign(PrivateKey privateKey) throws InvalidKeyException;

	public void engineInitSign(PrivateKey privateKey, SecureRandom secureRandom) throws InvalidKeyException;

	public void engineUpdate(byte b) throws SignatureException;

	public void engineUpdate(byte[] in, int offset, int len) throws SignatureException;

	public byte[] engineSign() throws SignatureException;

	public boolean engineVerify(byte[] signature) throws SignatureException;

	/**
	 * Each implementation decides how to handle parameters: the adapters here either ignore them
	 * or reject them.
	 */
	public Object engineGetParameter(String param) throws InvalidParameterException;

	public void engineSetParameter(String param, Object value) throws InvalidParameterException;

}
