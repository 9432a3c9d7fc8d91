/*
 * Holds the attributes every object template shares: class, token, private, modifiable and label.
 * Each is a nullable value that subclasses and callers fill through setters and read back through
 * getters.
 */
package ch.keyon.security.provider.pkcs11.attribute;

public class PKCS11ObjectAttributes {

    /**
     * The fields are boxed Boolean and String and start as null, so a null getter result means the
     * attribute was never set. Unboxing such a result into a primitive boolean throws
     * NullPointerException.
     */
    private String m_objectClass = null;
    private Boolean m_token = null;
    private Boolean m_private = null;
    private Boolean m_modifiable = null;
    private String m_label = null;

    public PKCS11ObjectAttributes () {
    }

    public String getObjectClass() {
        return m_objectClass;
    }

    public void setObjectClass(String objectClass) {
        this.m_objectClass = objectClass;
    }

    public Boolean isToken() {
        return m_token;
    }

    public void setToken(Boolean token) {
        this.m_token = token;
    }

    public Boolean isPrivate() {
        return m_private;
    }

    public void setPrivate(Boolean privateFlag) {
        this.m_private = privateFlag;
    }

    public Boolean isModifiable() {
        return m_modifiable;
    }

    public void setModifiable(Boolean modifiable) {
        this.m_modifiable = modifiable;
    }

    public String getLabel() {
        return m_label;
    }

    public void setLabel(String label) {
        this.m_label = label;
    }

}
