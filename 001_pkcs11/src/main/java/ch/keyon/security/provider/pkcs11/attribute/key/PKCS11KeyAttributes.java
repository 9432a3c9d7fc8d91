/*
 * Adds the fields common to key templates on top of the object attributes: key type, id, validity
 * start and end dates, and the derive and local flags. No constructor is declared, so subclasses
 * get the implicit no-argument one and fill these fields themselves.
 */
package ch.keyon.security.provider.pkcs11.attribute.key;

import ch.keyon.security.provider.pkcs11.attribute.PKCS11ObjectAttributes;

import java.util.Date;

public class PKCS11KeyAttributes extends PKCS11ObjectAttributes {

    private String m_keyType = null;
    private String m_id = null;
    /**
     * The Date setters store the caller's reference as given, so later changes to that Date object
     * show through the getters.
     */
    private Date m_startDate = null;
    private Date m_endDate = null;
    private Boolean m_derive = null;
    private Boolean m_local = null;

    public String getKeyType() {
        return m_keyType;
    }

    public void setKeyType(String keyType) {
        this.m_keyType = keyType;
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }

    public Date getStartDate() {
        return m_startDate;
    }

    public void setStartDate(Date startDate) {
        this.m_startDate = startDate;
    }

    public Date getEndDate() {
        return m_endDate;
    }

    public void setEndDate(Date endDate) {
        this.m_endDate = endDate;
    }

    public Boolean isDerive() {
        return m_derive;
    }

    public void setDerive(Boolean derive) {
        this.m_derive = derive;
    }

    public Boolean isLocal() {
        return m_local;
    }

    public void setLocal(Boolean local) {
        this.m_local = local;
    }
}
