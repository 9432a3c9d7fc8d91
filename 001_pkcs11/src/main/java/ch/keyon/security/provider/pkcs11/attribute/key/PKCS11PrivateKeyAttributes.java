/*
 * Builds a private key template from a Properties object. The constructor reads ten flags, each
 * under a key prefixed ch.keyon.security.provider.pkcs11.template.privatekey., and stores them
 * through the setters of this class and its superclasses. Object class, label, key type, id,
 * dates, local, subject, alwaysSensitive and neverExtractable are not read, so they stay null
 * until a caller sets them.
 */
package ch.keyon.security.provider.pkcs11.attribute.key;

import java.util.Properties;

public class PKCS11PrivateKeyAttributes extends PKCS11KeyAttributes {

    private String m_subject = null;
    private Boolean m_sensitive = null;
    private Boolean m_decrypt = null;
    private Boolean m_sign = null;
    private Boolean m_signRecover = null;
    private Boolean m_unwrap = null;
    private Boolean m_extractable = null;
    /**
     * These two flags are never filled by the constructor; only a setter call gives them a value.
     */
    private Boolean m_alwaysSensitive = null;
    private Boolean m_neverExtractable = null;


    /**
     * Each value goes through new Boolean(String), which yields true only for the text true in any
     * letter case. An absent key falls back to the default shown, but a present value such as yes
     * or 1 gives false. Defaults are true for token, private, sensitive, decrypt, sign,
     * signRecover and unwrap, and false for modifiable, derive and extractable. A null props
     * throws NullPointerException on the first read.
     */
    public PKCS11PrivateKeyAttributes(Properties props) {
        setToken(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.token", "true")));
        setPrivate(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.private", "true")));
        setModifiable(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.modifiable", "false")));
        setDerive(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.derive", "false")));
        setSensitive(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.sensitive", "true")));
        setExtractable(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.extractable", "false")));
        setDecrypt(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.decrypt", "true")));
        setSign(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.sign", "true")));
        setSignRecover(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.signrecover", "true")));
        setUnwrap(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.privatekey.unwrap", "true")));
    }

    /**
     * Subject is not read from the properties and stays null unless set here.
     */
    public String getSubject() {
        return m_subject;
    }

    public void setSubject(String subject) {
        this.m_subject = subject;
    }

    public Boolean isSensitive() {
        return m_sensitive;
    }

    public void setSensitive(Boolean sensitive) {
        this.m_sensitive = sensitive;
    }

    public Boolean isDecrypt() {
        return m_decrypt;
    }

    public void setDecrypt(Boolean decrypt) {
        this.m_decrypt = decrypt;
    }

    public Boolean isSign() {
        return m_sign;
    }

    public void setSign(Boolean sign) {
        this.m_sign = sign;
    }

    public Boolean isSignRecover() {
        return m_signRecover;
    }

    public void setSignRecover(Boolean signRecover) {
        this.m_signRecover = signRecover;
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
