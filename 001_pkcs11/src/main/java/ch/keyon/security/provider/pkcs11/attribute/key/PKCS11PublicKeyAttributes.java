/*
 * Builds a public key template from Properties by reading eight flags under the prefix
 * ch.keyon.security.provider.pkcs11.template.publickey. and storing each through a setter. Subject
 * and the inherited fields the constructor does not touch, such as label, id and dates, stay null.
 */
package ch.keyon.security.provider.pkcs11.attribute.key;

import java.util.Properties;

public class PKCS11PublicKeyAttributes extends PKCS11KeyAttributes {

    private String m_subject = null;
    private Boolean m_encrypt = null;
    private Boolean m_verify = null;
    private Boolean m_verifyRecover = null;
    private Boolean m_wrap = null;

    /**
     * Defaults are true for token, encrypt, verify, verifyRecover and wrap, and false for private,
     * modifiable and derive. An absent key takes its default, while any present value other than
     * true in some letter case gives false.
     */
    public PKCS11PublicKeyAttributes(Properties props) {
        setToken(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.token", "true")));
        // Private defaults to false here, whereas the private and secret key templates default it
        // to true. A value such as yes therefore still leaves it false, and only true turns it on.
        setPrivate(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.private", "false")));
        setModifiable(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.modifiable", "false")));
        setDerive(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.derive", "false")));
        setEncrypt(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.encrypt", "true")));
        setVerify(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.verify", "true")));
        setVerifyRecover(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.verifyrecover", "true")));
        setWrap(new Boolean(props.getProperty("ch.keyon.security.provider.pkcs11.template.publickey.wrap", "true")));
    }

    public String getSubject() {
        return m_subject;
    }

    public void setSubject(String subject) {
        this.m_subject = subject;
    }

    public Boolean isEncrypt() {
        return m_encrypt;
    }

    public void setEncrypt(Boolean encrypt) {
        this.m_encrypt = encrypt;
    }

    public Boolean isVerify() {
        return m_verify;
    }

    public void setVerify(Boolean verify) {
        this.m_verify = verify;
    }

    public Boolean isVerifyRecover() {
        return m_verifyRecover;
    }

    public void setVerifyRecover(Boolean verifyRecover) {
        this.m_verifyRecover = verifyRecover;
    }

    public Boolean isWrap() {
        return m_wrap;
    }

    public void setWrap(Boolean wrap) {
        this.m_wrap = wrap;
    }

}
