/* Stand-in for the document engine's schema description of the install model, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.Value;
import com.xythos.common.api.XythosException;

public interface DatabaseInfo
{
  Value getUsername();

  Value getPassword();

  /** 1 for Oracle, 2 for SQL Server. */
  int getDatabaseType();

  String getJDBCURL() throws XythosException;

  /** The engine's version installed in the schema, or null when it is not installed. */
  int[] getInstalledVersion() throws XythosException;

  boolean isInstalled() throws XythosException;

  void validateReadyToInstall() throws XythosException;

  void install(boolean p_force) throws XythosException;

  boolean needsUpgrade() throws XythosException;

  void upgrade() throws XythosException;
}
