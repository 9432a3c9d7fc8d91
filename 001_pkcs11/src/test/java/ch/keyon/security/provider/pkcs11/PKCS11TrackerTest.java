/*
 * Checks that PKCS11Tracker returns one shared module for a library path, and counts each get
 * against a release. The last release finalizes the module, so it answers
 * CKR_CRYPTOKI_NOT_INITIALIZED, and the next get loads a new instance.
 */
package ch.keyon.security.provider.pkcs11;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

class PKCS11TrackerTest
{
	@Test
	void moduleIsSharedCountedAndFinalizedByTheLastRelease() throws Exception
	{
		SoftHsm.token("tracked");
		Module module = PKCS11Tracker.getInitializedModule(SoftHsm.MODULE);
		assertSame(module, PKCS11Tracker.getInitializedModule(SoftHsm.MODULE));
		assertTrue(module.getSlotList(true).length > 0);

		// Two gets were made, so this first release leaves one holder and the module still works.
		PKCS11Tracker.releaseModule(module);
		assertTrue(module.getSlotList(true).length > 0);
		PKCS11Tracker.releaseModule(module);
		TokenException e = assertThrows(TokenException.class, () -> module.getSlotList(true));
		assertTrue(e.getMessage().contains("CKR_CRYPTOKI_NOT_INITIALIZED"), e.getMessage());

		// a later use loads and initializes it again
		Module again = PKCS11Tracker.getInitializedModule(SoftHsm.MODULE);
		assertNotSame(module, again);
		assertTrue(again.getSlotList(true).length > 0);
		PKCS11Tracker.releaseModule(again);
	}
}
