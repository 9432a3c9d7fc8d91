/*
 * Builds a secret key template from Properties. The constructor reads twelve flags under the
 * prefix ch.keyon.security.provider.pkcs11.template.secretkey., converts each with new
 * Boolean(String) against a default, and stores it through a setter. Encrypt and decrypt, sign and
 * verify, and wrap and unwrap are all read here and all default to true. The alwaysSensitive and
 * neverExtractable flags are not read and stay null. PKCS11AesSecretKeyAttributes reuses this
 * constructor through super(props).
 */
package ch.keyon.security.provider.pkcs11.attribute.key;

import java.util.Properties;

public class PKCS11SecretKeyAttributes extends PKCS11KeyAttributes {

    private Boolean m_sensitive = null;
    private Boolean m_encrypt = null;
    private Boolean m_decrypt = null;
    private Boolean m_sign = null;
    private Boolean m_verify = null;
    private Boolean m_wrap = null;
    private Boolean m_unwrap = null;
    private Boolean m_extractable = null;
    /**
     * Left null by the constructor; only setAlwaysSensitive and setNeverExtractable give these a
     * value.
     */
    private Boolean m_alwaysSensitive = null;
    private Boolean m_neverExtractable = null;

    /**
     * Tracing one flag: with no secretkey.sensitive entry the default true is used, an entry of
     * TRUE also gives true, and an entry of on gives false. Nine flags default to true (token,
     * private, sensitive and the six usage flags), and three default to false (modifiable, derive
     * and extractable). A null props throws NullPointerException at the first getProperty call.
     */
    public PKCS11SecretKeyAttributes(Properties props) {
        setToken(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.token", "true")));
        setPrivate(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.private", "true")));
        setModifiable(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.modifiable", "false")));
        setDerive(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.derive", "false")));
        setSensitive(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.sensitive", "true")));
        // Sensitive defaults to true and extractable to false, so with no properties set the
        // template asks for a key whose value cannot be read out.
        setExtractable(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.extractable", "false")));
        setEncrypt(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.encrypt", "true")));
        setDecrypt(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.decrypt", "true")));
        setSign(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.sign", "true")));
        setVerify(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.verify", "true")));
        setWrap(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.wrap", "true")));
        setUnwrap(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.secretkey.unwrap", "true")));
    }

    public Boolean isSensitive() {
        return m_sensitive;
    }

    public void setSensitive(Boolean sensitive) {
        this.m_sensitive = sensitive;
    }

    public Boolean isEncrypt() {
        return m_encrypt;
    }

    public void setEncrypt(Boolean encrypt) {
        this.m_encrypt = encrypt;
    }

    public Boolean isDecrypt() {
        return m_decrypt;
    }

    public void setDecrypt(Boolean decrypt) {
        this.m_decrypt = decrypt;
    }

    public Boolean isVerify() {
        return m_verify;
    }

    public void setVerify(Boolean verify) {
        this.m_verify = verify;
    }

    public Boolean isSign() {
        return m_sign;
    }

    public void setSign(Boolean sign) {
        this.m_sign = sign;
    }

    public Boolean isWrap() {
        return m_wrap;
    }

    public void setWrap(Boolean wrap) {
        this.m_wrap = wrap;
    }

    public Boolean isUnwrap() {
        return m_unwrap;
    }

    public void setUnwrap(Boolean unwrap) {
        this.m_unwrap = unwrap;
    }

    public Boolean isExtractable() {
        return m_extractable;
    }

    public void setExtractable(Boolean extractable) {
        this.m_extractable = extractable;
    }

    /**
     * Returns null unless set explicitly, because the constructor never reads this flag.
     */
    public Boolean isAlwaysSensitive() {
        return m_alwaysSensitive;
    }

    public void setAlwaysSensitive(Boolean alwaysSensitive) {
        this.m_alwaysSensitive = alwaysSensitive;
    }

    public Boolean isNeverExtractable() {
        return m_neverExtractable;
    }

    public void setNeverExtractable(Boolean neverExtractable) {
        this.m_neverExtractable = neverExtractable;
    }

}
