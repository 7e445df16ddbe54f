/* Stand-in for the document engine's SQL Server global schema description, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.xythos.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.xythos.storageServer.api.installer.requirements.NeedsStandardFilegroups;

public interface MSSQLGlobalSchemaInfo
  extends GlobalSchemaInfo, NeedsDriverClassName, NeedsDatabaseOwnerInfo, NeedsJDBCURL, NeedsStandardFilegroups
{
}
