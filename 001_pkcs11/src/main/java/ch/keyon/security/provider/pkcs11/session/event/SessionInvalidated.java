/*
 * Empty class with no fields or methods, so it carries no data.
 */
package ch.keyon.security.provider.pkcs11.session.event;

public class SessionInvalidated {
}
