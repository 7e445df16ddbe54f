/* Stand-in for the document engine's Oracle docstore schema installer, written from its callers in src/main/java. */
package com.xythos.installer.install;

import com.xythos.storageServer.api.installer.DocstoreInfo;

public class OracleCoreDocstoreSchemaInstaller extends Installer
{
  public OracleCoreDocstoreSchemaInstaller(DocstoreInfo p_info)
  {
  }
}
