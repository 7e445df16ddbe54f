/* Stand-in for the document engine's description of table XYF_PRINCIPAL_LOOKUP_ALIASES, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_PRINCIPAL_LOOKUP_ALIASES extends SqlTable
{
  public static final IntColumn INTERNAL_PRINCIPAL_ID = new IntColumn("INTERNAL_PRINCIPAL_ID", false);
  private static final XYF_PRINCIPAL_LOOKUP_ALIASES INSTANCE = new XYF_PRINCIPAL_LOOKUP_ALIASES();

  private XYF_PRINCIPAL_LOOKUP_ALIASES()
  {
    super("XYF_PRINCIPAL_LOOKUP_ALIASES", new int[] {7, 0, 0},
          INTERNAL_PRINCIPAL_ID,
          new Column("PRINCIPAL_ID", false),
          new IntColumn("PRINCIPAL_IMPL_ID", true));
  }

  public static XYF_PRINCIPAL_LOOKUP_ALIASES getInstance()
  {
    return INSTANCE;
  }
}
