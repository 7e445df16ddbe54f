/* Stand-in for the document engine's SQL Server document store description, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.storageServer.api.installer.requirements.NeedsBLOBFilegroups;
import com.xythos.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.xythos.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.xythos.storageServer.api.installer.requirements.NeedsStandardFilegroups;

public interface MSSQLDocstoreInfo
  extends DocstoreInfo, NeedsDriverClassName, NeedsDatabaseOwnerInfo, NeedsJDBCURL, NeedsStandardFilegroups,
          NeedsBLOBFilegroups
{
}
