/*
 * Extends the secret key template with a key value length in bytes; the superclass constructor
 * fills all the flags from the same properties.
 */
package ch.keyon.security.provider.pkcs11.attribute.key;

import java.util.Properties;

public class PKCS11AesSecretKeyAttributes extends PKCS11SecretKeyAttributes {

    public static final Long AES128_KEY_VALUE_LEN = new Long(16);
    public static final Long AES256_KEY_VALUE_LEN = new Long(32);

    /**
     * Field initializers run after super(props), so every instance starts at 16 bytes (16 × 8 =
     * 128 bits) until setKeyValueLen replaces it with any Long, null included.
     */
    private Long m_keyValueLen = AES128_KEY_VALUE_LEN;

    public PKCS11AesSecretKeyAttributes(Properties props) {
        super(props);
    }

    public void setKeyValueLen(Long keyValueLen) {
        m_keyValueLen = keyValueLen;
    }

    public Long getKeyValueLen() {
        return m_keyValueLen;
    }

}
