/* Stand-in for the document engine's MSSQL docstore schema installer, written from its callers in src/main/java. */
package com.xythos.installer.install;

import com.xythos.storageServer.api.installer.DocstoreInfo;

public class MSSQLCoreDocstoreSchemaInstaller extends Installer
{
  public MSSQLCoreDocstoreSchemaInstaller(DocstoreInfo p_info)
  {
  }
}
