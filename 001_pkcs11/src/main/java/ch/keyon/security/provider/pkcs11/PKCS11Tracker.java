package ch.keyon.security.provider.pkcs11;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks initialized PKCS#11 modules. Provides the initialized modules.
 * Finalizes the modules (finalize) if they are not needed any longer.
 */
public final class PKCS11Tracker {
	@SuppressWarnings("unused")
	private PKCS11Tracker() {
		super();
	}

	/**
	 * Reference-counted entry: one initialized module per library file name, with the number of
	 * callers that currently hold it.
	 */
	private final static class ModuleInfo {
		private Module m_module;
		private int m_count;
	}

	/** Keeps track of the initialized modules. */
	private static Hashtable<String, ModuleInfo> m_moduleTable = new Hashtable<String, ModuleInfo>();

	/**
	 * Gets the initialized module associated with the given filename.
	 * @param filename
	 *        The file name of the PKCS#11 library.
	 * @return The initialized module.
	 * @throws IOException
	 *         if module cannot be loaded or initialized.
	 */
	public synchronized static Module getInitializedModule(String filename) throws IOException, TokenException {
		// Runs under the class lock, so two callers asking for the same file never both initialize
		// it; the second just bumps the count.
		ModuleInfo info = m_moduleTable.get(filename);
		if (info != null) {
			info.m_count++;
			return info.m_module;
		}
		try {
			// Loading a native library and initializing it need privileges the caller's code may
			// lack, so it runs as a privileged action.
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Module>() {
				@Override
				public Module run() throws IOException, TokenException {
					Module module = Module.getInstance(filename);
					module.initialize(null);
					ModuleInfo info = new ModuleInfo();
					info.m_module = module;
					info.m_count = 1;
					// The table entry is added only after initialize succeeded, so a failing
					// library leaves no entry with a count.
					m_moduleTable.put(filename, info);
					return module;
				}
			});
		} catch (PrivilegedActionException e) {
			// type of e.getException() == IOException || TokenException
			if (e.getException() instanceof IOException) {
				// Unwraps the checked exception so callers see the original IOException or
				// TokenException, not the privileged wrapper.
				throw (IOException) e.getException();
			}
			if (e.getException() instanceof TokenException) {
				throw (TokenException) e.getException();
			}
		}
		return null;
	}

	/**
	 * Release initialized module.
	 * @param module The module to be released.
	 * @throws TokenException
	 *         If module cannot be finalized.
	 */
	public synchronized static void releaseModule(Module module) throws TokenException {
		if (module == null) {
			return;
		}
		Enumeration<String> e = m_moduleTable.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			ModuleInfo info = m_moduleTable.get(key);
			// Modules are matched by identity, not by file name, so only an instance obtained from
			// this tracker is released.
			if (info.m_module == module) {
				info.m_count--;
				// The module is finalized only when the last holder releases it; earlier releases
				// just decrement the count.
				if (info.m_count <= 0) {
					m_moduleTable.remove(key);
					module.finalize(null);
					return;
				}
			}
		}

	}

}
