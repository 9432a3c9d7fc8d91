package ch.keyon.security.provider.pkcs11.module;

import ch.keyon.security.provider.pkcs11.session.HSMException;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of modules that have been initialized on an HSM and makes sure
 * they can be accessed across different parts of the PKCS#11 provider.
 *
 */

public final class ModuleFactory {

  /**
   * The modules. The key is the path to the PKCS#11 library and the object is a
   * ModuleInfo which houses the module data.
   */
  private static Hashtable<String, ModuleInfo> m_moduleTable = new Hashtable<String, ModuleInfo>();

  /**
   * When true, releaseModule only decrements the count and never removes or finalizes a module, so
   * loaded libraries stay in the table.
   */
  private static boolean m_preventUnloading = false;

  private ModuleFactory() {
  }

  /**
   * Retrieve initialized module at the given location. If the module has not been loaded already, load it.
   *
   * @param filename Path name to the pkcs11 library that must be loaded
   * @param multipleThreads Iff true, loads library initialized for multithreaded environment. Only triggers an
   * exception if the library only supports a single thread. If false, may return a non-multithreaded module.
   * @return The SupervisedModule containing the initialized module.
   * @exception HSMException if some error occurred when initializing the PKCS#11 module at the specified location
   *                         with the specified number of threads.
   */
  public static synchronized SupervisedModule getInitializedModule(String filename, boolean multipleThreads)
      throws HSMException {
    if (filename == null) {
      throw new HSMException("No module filename given");
    }
    // Lookup is by the exact filename string, so two different spellings of the same library path
    // get separate entries and separate loads.
    ModuleInfo info = m_moduleTable.get(filename);
    if (info != null) {
      SupervisedModule module = info.getModule();
      // An entry whose module was invalidated is not reused; it falls through and is replaced by a
      // freshly loaded module under the same key.
      if ((module != null) && (module.isAvailable())) {
        // A count can go negative when releases outnumber acquisitions while unloading is
        // prevented; it is reset so the new user counts as exactly one.
        if (info.getCount() < 0) {
          info.setCount(0);
        }
        info.setCount(info.getCount() + 1);
        return module;
      }
    }
    SupervisedModule module = null;
    try {
      // The multipleThreads flag only matters on a first load; a cached module is returned
      // whatever flag it was loaded with.
      module = new SupervisedModule(filename, multipleThreads);
    } catch (TokenException e) {
      throw new HSMException("Unable to initialize the PKCS#11 module " + filename, e);
    } catch (IOException e) {
      e.printStackTrace();
      throw new HSMException("Unable to load the PKCS#11 module " + filename, e);
    }
    info = new ModuleInfo();
    info.setModule(module);
    info.setCount(1);
    m_moduleTable.put(filename, info);
    return info.getModule();
  }

  /**
   * Not synchronized, so a change may not be seen at once by a thread inside releaseModule.
   */
  public static void setPreventUnloading(boolean preventUnloading) {
    m_preventUnloading = preventUnloading;
  }

  /**
   * Retrieve the SupervisedModule wrapping the given module.
   *
   * @param module The iaik module whose SupervisedModule is wanted
   * @return The desired SupervisedModule, or null if it was not found.
   */
  public static synchronized SupervisedModule getSupervisedModule(iaik.pkcs.pkcs11.Module module) {
    if (module == null) {
      return null;
    }
    // Matching is by reference identity of the wrapped iaik module, not by path; null means no
    // table entry wraps that exact instance.
    Enumeration<String> e = m_moduleTable.keys();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      ModuleInfo info = m_moduleTable.get(key);
      SupervisedModule supervisedModule = info.getModule();
      if (supervisedModule.getModule() == module) {
        return supervisedModule;
      }
    }
    return null;
  }

  /**
   * Increment the usage count for a given module.
   *
   * @param module The module to increment the usage count on.
   */
  public static synchronized void incrementUsageCount(SupervisedModule module) {
    if (module == null) {
      return;
    }
    // A module not in the table is silently ignored and its count stays unchanged.
    Enumeration<String> e = m_moduleTable.keys();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      ModuleInfo info = m_moduleTable.get(key);
      if (info.getModule() == module) {
        info.setCount(info.getCount() + 1);
      }
    }
  }

  /**
   * Release a SupervisedModule that is no longer being used. If the module is used by other providers, its use count
   * will be decreased. If the module's use count reaches zero and unloading is not prevented, it will be finalized.
   *
   * @param supervisedModule The module to release.
   * @return true if the module was found, false if it was not found or, with unloading prevented, its use count
   *         dropped below zero.
   */
  public static synchronized boolean releaseModule(SupervisedModule supervisedModule) {
    if (supervisedModule == null) {
      return false;
    }
    Enumeration<String> e = m_moduleTable.keys();
    while (e.hasMoreElements()) {
      String key = e.nextElement();
      ModuleInfo info = m_moduleTable.get(key);
      if (info.getModule() == supervisedModule) {
        // Every release decrements, even when unloading is prevented, so with prevention on the
        // count may keep falling below zero.
        info.setCount(info.getCount() - 1);
        if (!m_preventUnloading) {
          // Removal happens before invalidate and finalize, so a concurrent getInitializedModule
          // for the same path loads a new module instead of getting this one.
          if (info.getCount() <= 0) {
            m_moduleTable.remove(key);
            supervisedModule.invalidate();
            try {
              // Finalize errors are swallowed, so the entry is already gone and true is still
              // returned even if the library did not shut down.
              supervisedModule.getModule().finalize(null);
            } catch (TokenException ex) {
              ex.getMessage();
            }
            supervisedModule = null;
          }
        } else {
          // With unloading prevented, a release past zero reports false but leaves the negative
          // count in place; getInitializedModule later resets it to zero.
          if (info.getCount() < 0) {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Implements (for internal use only) the information that is needed to manage a module in the module table. This
   * class is currently used for internal purposes only by the ModuleFactory class.
   *
   * There is currently no sanity checking or validation on the fields, so this data structure must be handled
   * carefully by clients.
   *
   */

  static class ModuleInfo {
    /**
     * The current number of instances of this module that are being used. When this number decrements to zero, the
     * module will be finalized.
     */

    private int m_count;

    /**
     * The library's SupervisedModule
     */

    private SupervisedModule m_module;

    /**
     * Sets the current number of module instances that are in use.
     *
     * @param count The number of module instances that are being used
     */
    public void setCount(int count) {
      m_count = count;
    }

    /**
     * @return int the number of module instances that are being used.
     */
    public int getCount() {
      return m_count;
    }

    /**
     * Set the SupervisedModule.
     *
     * @param module The SupervisedModule for this ModuleInfo
     */
    public void setModule(SupervisedModule module) {
      m_module = module;
    }

    /**
     * @return The SupervisedModule for this ModuleInfo.
     */
    public SupervisedModule getModule() {
      return m_module;
    }
  }
}
