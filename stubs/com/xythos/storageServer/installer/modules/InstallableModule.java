/* Stand-in for the document engine's installable module contract, written from its callers in src/main/java. */
package com.xythos.storageServer.installer.modules;

import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.installer.DatabaseInfo;

/** A product installed into the engine's schemas beside the core; the engine calls these in its install and upgrade. */
public interface InstallableModule
{
  boolean supportsVersion(int p_major, int p_minor, int p_patch);

  void setDatabaseInfo(DatabaseInfo p_info);

  void dropOld() throws XythosException;

  void install(boolean p_force) throws XythosException;

  void add(int p_major, int p_minor, int p_patch) throws XythosException;

  void upgrade(int p_major, int p_minor, int p_patch) throws XythosException;

  void postInstallHook() throws XythosException;

  void postAddHook() throws XythosException;

  void postUpgradeHook() throws XythosException;
}
