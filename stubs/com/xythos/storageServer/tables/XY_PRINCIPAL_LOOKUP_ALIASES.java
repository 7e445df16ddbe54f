/* Stand-in for the document engine's description of table XY_PRINCIPAL_LOOKUP_ALIASES, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XY_PRINCIPAL_LOOKUP_ALIASES extends SqlTable
{
  private static final XY_PRINCIPAL_LOOKUP_ALIASES INSTANCE = new XY_PRINCIPAL_LOOKUP_ALIASES();

  private XY_PRINCIPAL_LOOKUP_ALIASES()
  {
    super("XY_PRINCIPAL_LOOKUP_ALIASES", new int[] {7, 0, 0},
          new IntColumn("INTERNAL_PRINCIPAL_ID", false),
          new Column("PRINCIPAL_ID", false),
          new IntColumn("PRINCIPAL_IMPL_ID", true));
  }

  public static XY_PRINCIPAL_LOOKUP_ALIASES getInstance()
  {
    return INSTANCE;
  }
}
