/* Stand-in for the document engine's Oracle document store description, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.storageServer.api.installer.requirements.NeedsBLOBTablespace;
import com.xythos.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.xythos.storageServer.api.installer.requirements.NeedsStandardTablespaces;

public interface OracleDocstoreInfo
  extends DocstoreInfo, NeedsDatabaseOwnerInfo, NeedsJDBCURL, NeedsStandardTablespaces, NeedsBLOBTablespace
{
}
