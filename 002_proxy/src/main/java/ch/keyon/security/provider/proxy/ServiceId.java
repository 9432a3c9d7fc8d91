/*
 * Immutable pair of a service type and an algorithm name, set once in the constructor.
 */
package ch.keyon.security.provider.proxy;

public class ServiceId {
    private final String m_type;
    private final String m_algorithm;

    public ServiceId(String type, String algorithm) {
        m_type = type;
        m_algorithm = algorithm;
    }

    public String getType() {
        return m_type;
    }

    public String getAlgorithm() {
        return m_algorithm;
    }


}
