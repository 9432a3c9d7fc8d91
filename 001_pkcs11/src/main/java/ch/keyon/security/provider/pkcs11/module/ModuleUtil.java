package ch.keyon.security.provider.pkcs11.module;

import ch.keyon.security.provider.pkcs11.session.HSMException;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

/**
 * Contains utility methods for searching on HSMs.
 *
 * There is no need to create an instance of this class, as all the methods are
 * static convenience routines.
 */

public final class ModuleUtil {
  /**
   * Creates a new ModuleUtil instance.
   */
  private ModuleUtil() {
  }

  /**
   * Retrieves a pkcs11 token on the supervised module according to a serial number or label.
   *
   * @param  pkcs11Module      SupervisedModule to find the token on
   * @param  tokenSerialNumber Token's serial number, or label
   * @return The token matching the serial number if found.
   * @exception HSMException   if the slots with tokens on the module cannot be listed.
   */
  public static Token getTokenWithSerialNumber(SupervisedModule pkcs11Module, String tokenSerialNumber)
      throws HSMException {
    // A null module or null search string yields null instead of an exception.
    if ((pkcs11Module == null) || (tokenSerialNumber == null)) {
      return null;
    }
    // Both the search string and the token fields are trimmed because PKCS#11 serial numbers and
    // labels are blank-padded fixed-width fields.
    String searchNumber = tokenSerialNumber.trim();
    Slot[] slotsWithToken = null;
    try {
      slotsWithToken = getSlotList(pkcs11Module.getModule(), true);
    } catch (TokenException e) {
      throw new HSMException("Unable to lookup token " + tokenSerialNumber + " on module "
          + pkcs11Module.getModuleFileName(), e);
    }
    // Each token is compared on serial number before label, so a token whose serial matches wins
    // over an earlier-listed token whose label matches only in later slots; the first slot with
    // either match is returned.
    for (int i = 0; i < slotsWithToken.length; i++) {
      try {
        Token token = slotsWithToken[i].getToken();
        if (token == null) {
          continue;
        }
        TokenInfo tokenInfo = token.getTokenInfo();
        if (searchNumber.equals(tokenInfo.getSerialNumber().trim())) {
          return token;
        }
        if (searchNumber.equals(tokenInfo.getLabel().trim())) {
          return token;
        }
      } catch (TokenException e) {
        // A token that fails to report its info is skipped and the search goes on with the next
        // slot.
        e.getMessage();
      }
    }
    return null;
  }

  /**
   * Retrieves the token in a given slot of the given module. Returns null if no token is present, or if invalid slot
   * number. The module must have been previously initialized!
   *
   * @param pkcs11Module  The SupervisedModule to find the token on
   * @param slotId        Slot ID to find the token in. If the slot ID is -1, the first token present in a slot will be
   *                      returned.
   * @return  Token in the given slot; null if module was invalid, the slot was invalid, or no token could be found in
   *          the slot.
   * @exception HSMException if the tokens present on the module cannot be listed.
   */
  public static Token getTokenInSlot(SupervisedModule pkcs11Module, int slotId) throws HSMException {
    if (pkcs11Module == null) {
      return null;
    }
    try {
      // Here we have to return tokens that are present.
      Slot[] slotsWithToken = getSlotList(pkcs11Module.getModule(), true);
      if (slotsWithToken.length == 0) {
        return null;
      }
      // Slot ID -1 picks the first present token whose info can be read, skipping tokens that
      // throw PKCS11Exception.
      if (slotId == -1) {
        for (int slotIndex = 0; slotIndex < slotsWithToken.length; ++slotIndex) {
          Slot slot = slotsWithToken[slotIndex];
          Token token = slot.getToken();
          if (token == null) {
            continue;
          }
          try {
            token.getTokenInfo();
            return token;
          } catch (PKCS11Exception e) {
            // Something is wrong with this token: use the next.
          }
        }
        // no valid token found
        return null;
      }
      // Table exists and is not empty. Look for specified slot.
      for (int i = 0; i < slotsWithToken.length; i++) {
        // Only slots that currently hold a token are searched, so a valid slot ID with no token
        // inserted gives null.
        if (slotsWithToken[i].getSlotID() == slotId) {
          return slotsWithToken[i].getToken();
        }
      }
    } catch (TokenException e) {
      throw new HSMException("Unable to lookup token in slot " + slotId + " on module "
          + pkcs11Module.getModuleFileName(), e);
    }
    return null;
  }

  /**
   * Retrieves the slot list of the module, retrying while the module reports error code 336.
   *
   * @param  module                     The module containing the slots
   * @param  flag                       True to get tokens present on the slots
   * @return                            The slot list
   * @exception iaik.pkcs.pkcs11.TokenException
   */
  public static Slot[] getSlotList(iaik.pkcs.pkcs11.Module module, boolean flag) throws iaik.pkcs.pkcs11.TokenException {
    // Retries with no delay or limit while the module keeps reporting code 336; any other
    // PKCS11Exception is rethrown at once.
    while (true) {
      try {
        return module.getSlotList(flag);
      } catch (PKCS11Exception e) {
        if (e.getErrorCode() == 336L) {
          continue;
        }
        throw e;
      }
    }
  }
}
