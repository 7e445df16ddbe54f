/* Stand-in for the document engine's global schema description, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.Value;

public interface GlobalSchemaInfo extends DatabaseInfo
{
  Value getDefaultVirtualServerName();
}
