/*
 * Implements a KeyStore type that hands every operation to an inner KeyStore, which is created at
 * load time. engineLoad reads properties that name the inner store's type, its optional provider
 * and its optional file, then creates and loads that store. Every other method throws
 * IllegalStateException until that has happened. Keys read out are wrapped together with the inner
 * provider's name, and wrapped private keys are unwrapped again before they are stored.
 * KeyStoreExceptions become IllegalStateException in the read methods, but the set and delete
 * methods pass them through unchanged.
 */
package ch.keyon.security.provider.proxy.key;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.SecretKey;

public class ProxyProviderKeyStoreSpi extends KeyStoreSpi
{
	/**
	 * Required property. Its value goes to KeyStore.getInstance as the inner store type.
	 */
	public static final String KEY_STORE_TYPE_PROPERTY = "ch.keyon.security.provider.proxy.KeyStoreType";
	/**
	 * Optional property. When it is absent, the inner store comes from whichever installed
	 * provider KeyStore.getInstance picks for that type.
	 */
	public static final String PROVIDER_NAME_PROPERTY = "ch.keyon.security.provider.proxy.ProviderName";
	/**
	 * Optional property. When it is absent, the inner store is loaded with a null stream instead
	 * of a file.
	 */
	public static final String FILE_NAME_PROPERTY = "ch.keyon.security.provider.proxy.FileName";

	/**
	 * Assigned as soon as getInstance succeeds, before the file is read. A failed file load
	 * therefore leaves a non-null store that was never loaded, and its calls then throw
	 * KeyStoreException, which the read methods turn into IllegalStateException.
	 */
	private KeyStore m_keyStore = null;

	public ProxyProviderKeyStoreSpi()
	{
	}

	/**
	 * Fetches the entry from the inner store and wraps it by kind: RSA and DSA private keys and
	 * secret keys each get a proxy wrapper tagged with the inner store's provider name.
	 */
	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			Key key = m_keyStore.getKey(alias, password);
			// KeyStore.getKey returns null both for an unknown alias and for an alias that holds
			// only a certificate.
			if (key == null)
			{
				return null;
			}
			if (key instanceof RSAPrivateKey)
			{
				return new ProxyProviderRSAPrivateKey(key, m_keyStore.getProvider().getName());
			}
			if (key instanceof DSAPrivateKey)
			{
				return new ProxyProviderDSAPrivateKey(key, m_keyStore.getProvider().getName());
			}
			if (key instanceof SecretKey)
			{
				return new ProxyProviderSecretKey(key, m_keyStore.getProvider().getName());
			}
			// Any other key kind, for example an EC private key, is refused here rather than
			// returned unwrapped.
			throw new UnrecoverableKeyException("Key not supported: " + alias);
		}
		catch (KeyStoreException e)
		{
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.getCertificateChain(alias);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.getCertificate(alias);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public Date engineGetCreationDate(String alias)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.getCreationDate(alias);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	/**
	 * A ProxyProviderPrivateKey is unwrapped so the inner store receives its own provider's key. A
	 * ProxyProviderSecretKey does not extend that class, so it is stored as the wrapper itself.
	 */
	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certs) throws KeyStoreException
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		if (key instanceof ProxyProviderPrivateKey)
		{
			ProxyProviderPrivateKey ppKey = (ProxyProviderPrivateKey) key;
			m_keyStore.setKeyEntry(alias, ppKey.getKey(), password, certs);
		}
		else
		{
			m_keyStore.setKeyEntry(alias, key, password, certs);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] certs) throws KeyStoreException
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		// The protected key bytes go to the inner store unchanged; there is no unwrapping on this
		// path.
		m_keyStore.setKeyEntry(alias, key, certs);
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		m_keyStore.setCertificateEntry(alias, cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		m_keyStore.deleteEntry(alias);
	}

	@Override
	public Enumeration engineAliases()
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.aliases();
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public boolean engineContainsAlias(String alias)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.containsAlias(alias);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public int engineSize()
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.size();
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.isKeyEntry(alias);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.isCertificateEntry(alias);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			return m_keyStore.getCertificateAlias(cert);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	/**
	 * The stream receives the inner store's own encoding, not the properties text that engineLoad
	 * reads.
	 */
	@Override
	public void engineStore(OutputStream outputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		if (m_keyStore == null)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: key not loaded !");
		}
		try
		{
			m_keyStore.store(outputStream, password);
		}
		catch (KeyStoreException e)
		{
			throw new IllegalStateException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
	}

	/**
	 * Example: properties with KeyStoreType=JKS and FileName=keys.jks under the full prefixed keys
	 * lead to KeyStore.getInstance("JKS"), loaded from keys.jks with the same password. Every call
	 * replaces the inner store.
	 */
	@Override
	public void engineLoad(InputStream inputStream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		Properties properties = new Properties();
		// A null inputStream makes Properties.load throw NullPointerException, so the
		// configuration stream is always required.
		properties.load(inputStream);

		String keyStoreType = properties.getProperty(KEY_STORE_TYPE_PROPERTY);
		// Missing type fails before any store is created, so an inner store set by an earlier load
		// stays in place.
		if (keyStoreType == null)
		{
			throw new IOException("ProxyProviderKeyStoreSpi: key store type not defined");
		}
		
		String providerName = properties.getProperty(PROVIDER_NAME_PROPERTY);
		try
		{
			if (providerName == null)
			{
				m_keyStore = KeyStore.getInstance(keyStoreType);
			}
			else
			{
				m_keyStore = KeyStore.getInstance(keyStoreType, providerName);
			}
		}
		catch (KeyStoreException e)
		{
			// Both getInstance failures become IOException carrying only the message, matching the
			// exceptions engineLoad declares.
			throw new IOException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
		catch (NoSuchProviderException e)
		{
			throw new IOException("ProxyProviderKeyStoreSpi: " + e.getMessage());
		}
		
		String fileName = properties.getProperty(FILE_NAME_PROPERTY);
		if (fileName == null)
		{
			// A null stream is how KeyStore.load creates an empty store, or opens one that is not
			// read from a stream.
			m_keyStore.load(null, password);
		}
		else
		{
			// The file stream is closed after the load, also when the load fails.
			try (FileInputStream fileStream = new FileInputStream(fileName))
			{
				m_keyStore.load(fileStream, password);
			}
		}
	}

}
