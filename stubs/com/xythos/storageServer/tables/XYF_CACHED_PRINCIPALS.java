/* Stand-in for the document engine's description of table XYF_CACHED_PRINCIPALS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_CACHED_PRINCIPALS extends SqlTable
{
  public static final IntColumn PRINCIPAL_ID = new IntColumn("PRINCIPAL_ID", false);
  public static final IntColumn ALT_PRINCIPAL_ID = new IntColumn("ALT_PRINCIPAL_ID", true);
  private static final XYF_CACHED_PRINCIPALS INSTANCE = new XYF_CACHED_PRINCIPALS();

  private XYF_CACHED_PRINCIPALS()
  {
    super("XYF_CACHED_PRINCIPALS", new int[] {7, 0, 0},
          PRINCIPAL_ID,
          ALT_PRINCIPAL_ID);
  }

  public static XYF_CACHED_PRINCIPALS getInstance()
  {
    return INSTANCE;
  }
}
