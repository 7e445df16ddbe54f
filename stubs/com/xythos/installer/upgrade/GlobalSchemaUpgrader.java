/* Stand-in for the document engine's global schema upgrader base, written from its callers in src/main/java. */
package com.xythos.installer.upgrade;

import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;

public abstract class GlobalSchemaUpgrader extends Upgrader
{
  protected GlobalSchemaUpgrader(GlobalSchemaInfo p_info)
  {
    super((DatabaseInfoImpl) p_info);
  }
}
