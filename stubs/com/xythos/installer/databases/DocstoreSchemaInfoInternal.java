/* Stand-in for the document engine's internal document store description, written from its callers in src/main/java. */
package com.xythos.installer.databases;

import com.xythos.common.api.Value;
import com.xythos.storageServer.api.installer.DocstoreInfo;

public interface DocstoreSchemaInfoInternal extends DocstoreInfo
{
  /** The name the global schema knows the docstore by. */
  Value getDocstoreId();
}
