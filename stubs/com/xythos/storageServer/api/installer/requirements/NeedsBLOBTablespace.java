/* Stand-in for the document engine's requirement of a schema description, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer.requirements;

import com.xythos.common.api.Value;

public interface NeedsBLOBTablespace
{
  Value getBLOBTablespace();
}
