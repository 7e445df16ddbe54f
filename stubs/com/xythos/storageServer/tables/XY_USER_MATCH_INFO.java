/* Stand-in for the document engine's description of table XY_USER_MATCH_INFO, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XY_USER_MATCH_INFO extends SqlTable
{
  public static final IntColumn USER_MATCH_ID = new IntColumn("USER_MATCH_ID", false);
  private static final XY_USER_MATCH_INFO INSTANCE = new XY_USER_MATCH_INFO();

  private XY_USER_MATCH_INFO()
  {
    super("XY_USER_MATCH_INFO", new int[] {7, 0, 0},
          USER_MATCH_ID,
          new Column("PRINCIPAL_ID", false),
          new IntColumn("PRINCIPAL_IMPL_ID", true),
          new IntColumn("MATCH_TYPE", true),
          new Column("MATCH_VALUE", true));
  }

  public static XY_USER_MATCH_INFO getInstance()
  {
    return INSTANCE;
  }
}
