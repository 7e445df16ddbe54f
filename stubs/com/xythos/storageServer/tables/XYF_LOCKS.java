/* Stand-in for the document engine's description of table XYF_LOCKS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_LOCKS extends SqlTable
{
  public static final IntColumn LOCK_ID = new IntColumn("LOCK_ID", false);
  public static final IntColumn LOCK_PRINCIPAL_ID = new IntColumn("LOCK_PRINCIPAL_ID", true);
  private static final XYF_LOCKS INSTANCE = new XYF_LOCKS();

  private XYF_LOCKS()
  {
    super("XYF_LOCKS", new int[] {7, 0, 0},
          LOCK_ID,
          LOCK_PRINCIPAL_ID);
  }

  public static XYF_LOCKS getInstance()
  {
    return INSTANCE;
  }
}
