/*
 * Wraps a PKCS#11 session so that each token call runs under its module's read lock and is refused
 * once the session is closed or its module is unavailable. Each overridden operation follows the
 * same path: take the lock, check state through ensureAvailability, call the base Session, and on
 * a TokenException scan its message for the names in CKR_ERRORS before rethrowing it unchanged.
 * The constructor raises the module's usage count in ModuleFactory, and release gives that count
 * back once, whether it is reached through close, invalidate or finalize. The availability flag,
 * the closed flag and the module reference are read and written under the session's own monitor.
 */
package ch.keyon.security.provider.pkcs11.session;

import ch.keyon.security.provider.pkcs11.module.ModuleFactory;
import ch.keyon.security.provider.pkcs11.module.SupervisedModule;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.SecretKey;

import java.text.MessageFormat;

/**
 * Holds the pool the session belongs to and the module it counts against. m_module becomes null on
 * release, while m_lockModule stays set for the whole life of the object.
 */
public class SupervisedSession extends Session {
	  
	/**
	 * Cleared only by invalidate and never set back to true, so after invalidation every guarded
	 * call fails in ensureAvailability with CKR_DEVICE_ERROR.
	 */
	private boolean m_isAvailable;
	/**
	 * Set only by close. ensureAvailability checks it before availability, so a closed session
	 * reports CKR_SESSION_CLOSED rather than a device error.
	 */
	private boolean m_isClosed;
	/**
	 * Non-null from construction until release. isAvailable treats null as unavailable, and
	 * release uses null to know that the usage count has already been returned.
	 */
	private SupervisedModule m_module;
	/**
	 * The module whose read lock the calls take. It is kept when the module is released, so a
	 * call that closes or invalidates the session still releases the lock it took.
	 */
	private final SupervisedModule m_lockModule;
	/**
	 * Supplies the configuration printed in log lines and is the pool invalidated together with
	 * this session. ensureAvailability, checkForDeviceError and invalidate read its configuration,
	 * so those paths need it to be non-null.
	 */
	private SessionPool m_sessionPool = null;
	
	/**
	 * Error names that mark the device, token, session or object handle as unusable when they
	 * appear in a TokenException message. Matching is a substring test against the constant name,
	 * so renaming a constant changes which failures invalidate the session. Errors not listed
	 * here, such as CKR_PIN_INCORRECT, leave the session usable.
	 */
	private enum CKR_ERRORS {
		CKR_DEVICE_ERROR, 
		CKR_DEVICE_MEMORY, 
		CKR_DEVICE_REMOVED, 
		CKR_SESSION_CLOSED, 
		CKR_SESSION_HANDLE_INVALID, 
		CKR_TOKEN_NOT_PRESENT,
		CKR_TOKEN_NOT_RECOGNIZED,
		CKR_OBJECT_HANDLE_INVALID
	};
	  
	/**
	 * The base constructor runs first, so if it throws, the module's usage count is never raised.
	 * Otherwise the session adds one user to the module, and release later takes that user away
	 * again.
	 */
	public SupervisedSession(SessionPool sessionPool, SupervisedModule module, Token token, long sessID) throws TokenException {
		super(token, sessID);
		
		m_sessionPool = sessionPool;		 
		m_module = module;
		m_lockModule = module;
		m_isAvailable = true;	
		m_isClosed = false;
		
		ModuleFactory.incrementUsageCount(module);	      
	}
	
	/**
	 * Closed is tested before availability because close also releases the module, which makes
	 * isAvailable false as well. With the order reversed, a session that was simply closed would
	 * report CKR_DEVICE_ERROR. Each exception thrown here carries only the bare CKR name as its
	 * message.
	 */
	private void ensureAvailability() throws TokenException {
		SessionPoolConfiguration config = m_sessionPool.getPoolConfiguration();
		
		if (isClosed()) {
			final String msg = MessageFormat.format("Session not available for: {0}: Throwing CKR_SESSION_CLOSED.", config);
			System.out.println(msg);
			throw new TokenException("CKR_SESSION_CLOSED");
		}
		
		if (!isAvailable()) {
			final String msg = MessageFormat.format("Session not available for: {0}: Throwing CKR_DEVICE_ERROR.", config);
			System.out.println(msg);
			throw new TokenException("CKR_DEVICE_ERROR");
		}
	}
	
	/**
	 * A null message is ignored entirely. Any other message is logged even when it names no listed
	 * error, but only a message that contains a listed name goes on to invalidate the session.
	 */
	private void checkForDeviceError(TokenException tokenException) {
		final String error = tokenException.getMessage();
		
		if (error != null) {
			SessionPoolConfiguration config = m_sessionPool.getPoolConfiguration();
			final String msg = MessageFormat.format("Session pool has device errors for: {0}, Error: {1}", config, error);
			System.out.println(msg);
			
			invalidateSessionInCaseOfCKRERROR(error);
		}
    }
	
	/**
	 * For example, the message "CKR_DEVICE_REMOVED" contains CKR_DEVICE_REMOVED, so invalidate
	 * runs, while "CKR_PIN_INCORRECT" matches no name and nothing changes. The loop does not stop
	 * at the first match, so a message holding two listed names calls invalidate twice.
	 */
	private void invalidateSessionInCaseOfCKRERROR(String error) {
		for (CKR_ERRORS ckrErrorName : CKR_ERRORS.values()) {
			if (error.contains(ckrErrorName.toString())) {
				invalidate();
			}
		}
	}
	
	/**
	 * Every override below follows this pattern. The lock is taken before the outer try, so if
	 * acquiring it fails there is nothing to release. ensureAvailability sits inside the outer
	 * try, so its exception still releases the lock. It sits outside the inner try, so the
	 * CKR_DEVICE_ERROR it throws is not fed back into checkForDeviceError.
	 */
	@Override
	public void cancelFunction() throws TokenException {
	    acquireReadLock();
	    try {
	    	ensureAvailability();
	        try {
	        	super.cancelFunction();
	        }
	        catch (TokenException e) {
	        	// The exception is rethrown as it is after any invalidation, so callers still see
	        	// the token's own error code.
	        	checkForDeviceError(e);
	            throw e;
	        }
	      }
	      finally {
	    	  releaseReadLock();
	      }
	}

	/**
	 * If the base close fails, close() is skipped and the session stays open, although a listed
	 * device error still invalidates it. A second call fails in ensureAvailability with
	 * CKR_SESSION_CLOSED before reaching the token.
	 */
	@Override
	public void closeSession() throws TokenException {
      acquireReadLock();
      try {
    	  ensureAvailability();
    	  try {
    		  super.closeSession();
    		  // After this call m_module is null; releaseReadLock() in finally releases the lock
    		  // through m_lockModule.
    		  close();
    	  }
    	  catch (TokenException e) {
    		  checkForDeviceError(e);
              throw e;
          }
      }
	  finally {
		  releaseReadLock();			  
      }
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object objectToCopy, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.copyObject(objectToCopy, template);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
	    acquireReadLock();
	    try {
	    	ensureAvailability();
	        try {
	        	return super.createObject(template);
	        }
	        catch (TokenException e) {
	        	checkForDeviceError(e);
	            throw e;
	        }
	    }
	    finally {                   
	    	releaseReadLock();
	    }
	  }

	/**
	 * This is a single-part operation, and the read lock covers only this one call.
	 */
	@Override
	public byte[] decrypt(byte[] encryptedData) throws TokenException  {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.decrypt(encryptedData);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] decryptDigestUpdate(byte[] encryptedPart) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.decryptDigestUpdate(encryptedPart);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] decryptFinal() throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.decryptFinal();
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	/**
	 * This starts a multi-part operation that decryptUpdate and decryptFinal continue. Each of
	 * those takes and releases the lock on its own, so no lock is held between the steps, and if
	 * the session is invalidated in between, the later steps fail with CKR_DEVICE_ERROR.
	 */
	@Override
	public void decryptInit(Mechanism decryptionMechanism, Key decryptionKey) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            super.decryptInit(decryptionMechanism, decryptionKey);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] decryptUpdate(byte[] encryptedPart) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.decryptUpdate(encryptedPart);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] decryptVerifyUpdate(byte[] encryptedPart) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.decryptVerifyUpdate(encryptedPart);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public Key deriveKey(Mechanism derivationMechanism, Key baseKey, Key template) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.deriveKey(derivationMechanism, baseKey, template);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	/**
	 * A CKR_OBJECT_HANDLE_INVALID reported here is in CKR_ERRORS, so a stale object handle
	 * invalidates this session and its pool, not just the failing call.
	 */
	@Override
	public void destroyObject(iaik.pkcs.pkcs11.objects.Object objectToDestroy) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            super.destroyObject(objectToDestroy);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] digest(byte[] data) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.digest(data);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] digestEncryptedUpdate(byte[] data) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.digestEncryptedUpdate(data);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] digestFinal() throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.digestFinal();
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	/**
	 * The digestUpdate, digestKey and digestFinal calls that follow each go through the same
	 * per-call lock and availability check.
	 */
	@Override
	public void digestInit(Mechanism digestMechanism) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            super.digestInit(digestMechanism);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public void digestKey(SecretKey key) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            super.digestKey(key);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public void digestUpdate(byte[] data) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            super.digestUpdate(data);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] encrypt(byte[] data) throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.encrypt(data);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] encryptFinal() throws TokenException {
		acquireReadLock();
        try {
          ensureAvailability();
          try {
            return super.encryptFinal();
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	/**
	 * This starts the encryptUpdate and encryptFinal sequence. The lock is held only for the
	 * duration of this call.
	 */
	@Override
	public void encryptInit(Mechanism mechanism, Key encryptionKey) throws TokenException {
		acquireReadLock();
		
        try {
          ensureAvailability();
          try {
            super.encryptInit(mechanism, encryptionKey);
          }
          catch (TokenException e) {
            checkForDeviceError(e);
            throw e;
          }
        }
        finally {
          releaseReadLock();
        }
	}

	@Override
	public byte[] encryptUpdate(byte[] data) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.encryptUpdate(data);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * This call sits between findObjectsInit and findObjectsFinal and returns at most
	 * maxObjectCount objects. An empty array means the search has no more results.
	 */
	@Override
	public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
		acquireReadLock();
		
		try {
		  ensureAvailability();
		  try {
		    return super.findObjects(maxObjectCount);
		  }
		  catch (TokenException e) {
		    checkForDeviceError(e);
		    throw e;
		  }
		}
		finally {
		  releaseReadLock();
		}
	}

	/**
	 * This also passes through ensureAvailability, so a search on a session that was invalidated
	 * or closed in the middle cannot be finished through this wrapper.
	 */
	@Override
	public void findObjectsFinal() throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.findObjectsFinal();
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.findObjectsInit(template);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism generationMechanism, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
		acquireReadLock();
		
	    try {
	    	ensureAvailability();
	    	try {
	    		return super.generateKey(generationMechanism, template);
	    	}
	    	catch (TokenException e) {
	    		checkForDeviceError(e);
	    		throw e;
	    	}
	    }
	    finally {
	    	releaseReadLock();
	    }
	}

	@Override
	public KeyPair generateKeyPair(Mechanism generationMechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate, iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.generateKeyPair(generationMechanism, publicKeyTemplate, privateKeyTemplate);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * The random bytes come from the token, so a removed device surfaces here as a listed error
	 * that invalidates the session.
	 */
	@Override
	public byte[] generateRandom(int numberOfBytesToGenerate) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.generateRandom(numberOfBytesToGenerate);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {   
	      releaseReadLock();
	    }
	}

	@Override
	public iaik.pkcs.pkcs11.objects.Object getAttributeValues(iaik.pkcs.pkcs11.objects.Object objectWithAttributesToGet) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.getAttributeValues(objectWithAttributesToGet);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void getFunctionStatus() throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.getFunctionStatus();
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public long getObjectSize(iaik.pkcs.pkcs11.objects.Object objectToQuery) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.getObjectSize(objectToQuery);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public byte[] getOperationState() throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.getOperationState();
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * This version is guarded like the others. checkSession further down calls the base version
	 * directly instead.
	 */
	@Override
	public SessionInfo getSessionInfo() throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.getSessionInfo();
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void initPIN(char[] newUserPIN) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.initPIN(newUserPIN);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * Under PKCS#11, a login applies to all of the application's sessions on the token, but this
	 * wrapper only locks and checks this one session.
	 */
	@Override
	public void login(boolean isSO, char[] pin) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.login(isSO, pin);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void logout() throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.logout();
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void seedRandom(byte[] seed) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.seedRandom(seed);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object objectToModify, iaik.pkcs.pkcs11.objects.Object modificationTemplate) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.setAttributeValues(objectToModify, modificationTemplate);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * Restores state saved by getOperationState, and the same lock and availability rules apply to
	 * it.
	 */
	@Override
	public void setOperationState(byte[] operationState, Key encryptionKey, Key authenticationKey) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	    	super.setOperationState(operationState, encryptionKey, authenticationKey);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void setPIN(char[] oldUserPIN, char[] newUserPIN) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.setPIN(oldUserPIN, newUserPIN);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public byte[] sign(byte[] data) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.sign(data);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public byte[] signEncryptUpdate(byte[] data) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.signEncryptUpdate(data);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public byte[] signFinal() throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.signFinal();
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * The signUpdate and signFinal calls that follow each lock separately, like the decrypt and
	 * encrypt sequences.
	 */
	@Override
	public void signInit(Mechanism signatureMechanism, Key key) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.signInit(signatureMechanism, key);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public byte[] signRecover(byte[] data) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        return super.signRecover(data);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void signRecoverInit(Mechanism signatureMechanism, Key key) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.signRecoverInit(signatureMechanism, key);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void signUpdate(byte[] data) throws TokenException {
		acquireReadLock();
		
	    try {
	      ensureAvailability();
	      try {
	        super.signUpdate(data);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey, iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
	    acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	        return super.unwrapKey(mechanism, unwrappingKey, wrappedKey, template);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void verify(byte[] data, byte[] signature) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	    	super.verify(data, signature);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void verifyFinal(byte[] signature) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	        super.verifyFinal(signature);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * A failed check usually comes back as CKR_SIGNATURE_INVALID, which is not in CKR_ERRORS, so a
	 * bad signature is rethrown without invalidating the session.
	 */
	@Override
	public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	    	super.verifyInit(mechanism, key);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public byte[] verifyRecover(byte[] signature) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	        return super.verifyRecover(signature);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void verifyRecoverInit(Mechanism mechanism, Key key) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	        super.verifyRecoverInit(mechanism, key);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	@Override
	public void verifyUpdate(byte[] data) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	        super.verifyUpdate(data);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * Wrapping uses the token's keys, so a device error here invalidates the session exactly as in
	 * the other calls.
	 */
	@Override
	public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key keyToBeWrapped) throws TokenException {
		acquireReadLock();

	    try {
	      ensureAvailability();
	      try {
	        return super.wrapKey(mechanism, wrappingKey, keyToBeWrapped);
	      }
	      catch (TokenException e) {
	        checkForDeviceError(e);
	        throw e;
	      }
	    }
	    finally {
	      releaseReadLock();
	    }
	}

	/**
	 * Takes the read lock of the session's module, also after the module was released.
	 */
	public void acquireReadLock() {
		// m_lockModule is final and comes from the constructor argument, so it is null only if the
		// session was built with a null module, and then calls run without any lock.
		if (m_lockModule != null) {
			m_lockModule.acquireReadLock();
		}
	}
	
	/**
	 * It must be paired with acquireReadLock() on the same session.
	 */
	public void releaseReadLock() {
		// This tests the same final field as acquireReadLock, so the two methods either both act
		// or both skip.
		if (m_lockModule != null) {
			m_lockModule.releaseReadLock();
		}
	}
	
	public boolean isAvailable() {
		synchronized (this) {
			// After release, m_module is null, so a session that was released but not closed
			// reports itself unavailable and its calls fail with CKR_DEVICE_ERROR.
			if (m_module == null) {
				return false;
			}
	        
			// The session counts as available only if it has not been invalidated and the module
			// itself reports that it is available.
			return m_isAvailable && m_module.isAvailable();
		}
	}

	public boolean isClosed() {
		synchronized (this) {
			return m_isClosed;
		}
	}
	
	/**
	 * This method does not call the token; closeSession calls the base close before it. Because
	 * the flag is set under the monitor together with release, any later guarded call sees the
	 * session as closed.
	 */
	public void close() {
		synchronized (this) {
			m_isClosed = true;
			release();
		}
	}
	
	/**
	 * A repeated call skips release because m_module is already null, but it still logs and
	 * invalidates the pool again. This method holds the session's monitor while it calls into the
	 * pool.
	 */
	public void invalidate() {
		synchronized (this) {
			SessionPoolConfiguration config = m_sessionPool.getPoolConfiguration();
			final String msg = MessageFormat.format("Invalidating session pool for: {0}", config);
			System.out.println(msg);
			
			m_isAvailable = false;
			if (m_module != null) {
				release();
			}
			
			if (m_sessionPool != null) {
				m_sessionPool.invalidate();
			}
		}
	}
	
	/**
	 * Because the null check and the nulling both happen under the monitor, releaseModule runs at
	 * most once per session, which matches the single increment made in the constructor.
	 */
	public void release() {
		synchronized (this) {
			if (m_module != null) {
				ModuleFactory.releaseModule(m_module);
				m_module = null;
			}
		}
	}
	
	/**
	 * This covers sessions that are dropped without close or invalidate. After either of those,
	 * release finds m_module already null and does nothing.
	 */
	@Override
	protected void finalize() throws Throwable {
		  release();
		  super.finalize();
	}
	
	/**
	 * Checks whether the session is valid.
	 * 
	 * @throws TokenException
	 */
	public void checkSession() throws TokenException {
	    // This calls the base getSessionInfo directly, so it takes no module read lock and skips
	    // ensureAvailability, and any failure is thrown without going through checkForDeviceError.
	    synchronized (this) {
	    	super.getSessionInfo();
	    }
	  }  
}
