/* Stand-in for the document engine's document store schema description, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.Value;

public interface DocstoreInfo extends DatabaseInfo
{
  Value getDocstoreName();

  GlobalSchemaInfo getGlobalSchemaInfo();
}
