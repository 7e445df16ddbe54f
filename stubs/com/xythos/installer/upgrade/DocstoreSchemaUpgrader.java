/* Stand-in for the document engine's docstore upgrader base, written from its callers in src/main/java. */
package com.xythos.installer.upgrade;

import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.storageServer.api.installer.DocstoreInfo;

public abstract class DocstoreSchemaUpgrader extends Upgrader
{
  protected DocstoreSchemaUpgrader(DocstoreInfo p_info)
  {
    super((DatabaseInfoImpl) p_info);
  }
}
