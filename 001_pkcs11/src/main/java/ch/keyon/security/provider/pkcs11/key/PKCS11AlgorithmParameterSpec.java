/*
 * A mutable holder that passes a Properties set and a password through the AlgorithmParameterSpec
 * interface; the setters store the given references as they are.
 */
package ch.keyon.security.provider.pkcs11.key;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Properties;

/**
 * The algorithm parameter specification for the PKCS11 security provider.
 */
public class PKCS11AlgorithmParameterSpec implements AlgorithmParameterSpec {

	private Properties m_properties = null;
	
	private char[] m_password = null;

	public Properties getProperties() {
		return m_properties;
	}

	public void setProperties(Properties properties) {
		m_properties = properties;
	}

	public char[] getPassword() {
		return m_password;
	}

	public void setPassword(char[] password) {
		m_password = password;
	}

}
