/*
 * Wraps an IAIK token key object together with the session pool configuration needed to reach its
 * token again. Subclasses supply the algorithm, the size and the PKCS#11 object class, and the
 * attribute checks read flags from the wrapped object. Java serialization writes only the
 * configuration and the key's label. Deserialization looks the key up again on the token by label
 * and class through a pooled session, so getEncoded yields that serialized reference rather than
 * key material.
 */
package ch.keyon.security.provider.pkcs11.key;

import ch.keyon.security.provider.pkcs11.session.PooledSession;
import ch.keyon.security.provider.pkcs11.session.SessionPool;
import ch.keyon.security.provider.pkcs11.session.SessionPoolConfiguration;
import ch.keyon.security.provider.pkcs11.session.SessionPoolManager;
import ch.keyon.security.provider.pkcs11.session.SupervisedSession;
import ch.keyon.security.provider.pkcs11.util.IOUtils;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.Storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class PKCS11Key implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Format name that getFormat returns for every subclass.
	 */
	public static final String FORMAT = "PKCS11-FORMAT";
		
	/**
	 * The actual PKCS11 key.
	 */
	private Key m_pkcs11Key = null;
	
	/**
	 * Selects the token session pool the key is reached through, and is also where the user PIN
	 * comes from.
	 */
	private SessionPoolConfiguration m_sessionPoolConfiguration = null;
	
	/**
	 * Constructor.
	 * @param pkcs11Key
	 */
	protected PKCS11Key(Key pkcs11Key, SessionPoolConfiguration sessionPoolConfiguration) {
		m_pkcs11Key = pkcs11Key;
		m_sessionPoolConfiguration = sessionPoolConfiguration;
	}	
	
	/**
	 * Gets the PKCS#11 key.
	 *  
	 * @return the PKCS#11 key
	 */
	public Key getPKCS11Key() {
		return m_pkcs11Key;
	}

	public void setPkcs11Key(Key pkcs11Key) {
		this.m_pkcs11Key = pkcs11Key;
	}

	public SessionPoolConfiguration getSessionPoolConfiguration() {
		return m_sessionPoolConfiguration;
	}

	public void setSessionPoolConfiguration(SessionPoolConfiguration sessionPoolConfiguration) {
		this.m_sessionPoolConfiguration = sessionPoolConfiguration;
	}
	/**
	 * Gets the key size in bits.
	 */
	public abstract int getKeySize();
	
	/**
	 * True only for RSA or DSA private keys whose sign attribute value is TRUE; a null value
	 * counts as false.
	 */
	public boolean isSignatureKey() {
		if (m_pkcs11Key instanceof RSAPrivateKey) {
			RSAPrivateKey key = (RSAPrivateKey) m_pkcs11Key;
			return Boolean.TRUE.equals(key.getSign().getBooleanValue());
		} else if (m_pkcs11Key instanceof DSAPrivateKey) {
			DSAPrivateKey key = (DSAPrivateKey) m_pkcs11Key;
			return Boolean.TRUE.equals(key.getSign().getBooleanValue());
		} else {
			return false;
		}
	}
	
	/**
	 * Only RSA private keys can qualify; a missing decrypt attribute or value gives false.
	 */
	public boolean isDecryptionKey() {
		if (m_pkcs11Key instanceof RSAPrivateKey) {
			RSAPrivateKey key = (RSAPrivateKey) m_pkcs11Key;
			if ((key.getDecrypt() == null) || (key.getDecrypt().getBooleanValue() == null)) {
				return false;
			} else {
				return key.getDecrypt().getBooleanValue();	
			}
		} else {
			return false;
		}	
	}
	
	/**
	 * Works like isDecryptionKey, but checks the encrypt attribute of RSA public keys.
	 */
	public boolean isEncryptionKey() {
		if (m_pkcs11Key instanceof RSAPublicKey) {
			RSAPublicKey key = (RSAPublicKey) m_pkcs11Key;
			if ((key.getEncrypt() == null) || (key.getEncrypt().getBooleanValue() == null)) {
				return false;
			} else {
				return key.getEncrypt().getBooleanValue();	
			}
		} else {
			return false;
		}	
	}
	
	public char[] getUserPin() {
		return m_sessionPoolConfiguration.getTokenUserPin();
	}

	public String toString() {
		return m_pkcs11Key.toString();
	}
	
	public abstract String getAlgorithm();

	public String getFormat() {
		return FORMAT;
	}

	/**
	 * Gets the actual bits. 
	 */
	public byte[] getEncoded() {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			// This runs the private writeObject below, so the bytes hold only the configuration
			// and the label; any exception makes the method return null.
			oos.writeObject(this);
			oos.flush();
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtils.close(baos);
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// readObject reads in this same order: the configuration object first, then the label
		// string.
		out.writeObject(m_sessionPoolConfiguration);

		// Keys without a label are written with this fixed text, which readObject then searches
		// for as a label.
		String label = "unkown label";
		if ((m_pkcs11Key.getLabel() != null) && (m_pkcs11Key.getLabel().getCharArrayValue() != null)) {
			label = new String(m_pkcs11Key.getLabel().getCharArrayValue());
		}

		out.writeUTF(label);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Object obj = in.readObject();
		if (!(obj instanceof SessionPoolConfiguration)) {
			throw new IOException("Could not get session pool configuration");
		}
		// Assigned before findKey runs, because findKey picks its session pool from this field.
		m_sessionPoolConfiguration = (SessionPoolConfiguration) obj;
		
		String label = in.readUTF();
		
		// getKeyClass narrows the search to the subclass's object class, and finding no match
		// fails the whole deserialization.
		Key key = findKey(label, getKeyClass());
		if (key == null) {
			throw new IOException("Could not find key for label: " + label);
		}
		
		m_pkcs11Key = key;
	}
	
	protected abstract Long getKeyClass();
	
	protected Key findKey(String label, Long keyClass) throws IOException {
		// TODO: search for KeyTypeXXX
		SessionPool sessionPool = SessionPoolManager.getInstance().getSessionPool(m_sessionPoolConfiguration);
		PooledSession pooledSession = null;
		try {
			pooledSession = sessionPool.acquireSession(true);
			SupervisedSession session = pooledSession.getSession();
			Storage storageObjectTemplate = new Storage();
			// The template matches only token objects that have the given class and label.
			storageObjectTemplate.getToken().setBooleanValue(Boolean.TRUE);
			storageObjectTemplate.getObjectClass().setLongValue(keyClass);
			storageObjectTemplate.getLabel().setCharArrayValue(label.toCharArray());
			session.findObjectsInit(storageObjectTemplate);
			// At most one handle is fetched, so if several objects share the label only the first
			// one found is used; no match yields null.
			Object[] objects = session.findObjects(1);
			// The search ends before the finally block returns the session to the pool.
			session.findObjectsFinal();
			if (objects.length != 1) {
				return null;
			} else {
				if (!(objects[0] instanceof Key)) {
					return null;
				} else {
					return (Key) objects[0];
				}
			}
		} catch (TokenException e) {
			throw new IOException("Could not find key for label: " + label);
		} finally {
			sessionPool.releaseSession(pooledSession);
		}
	}	

	
}
