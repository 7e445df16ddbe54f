/* Stand-in for the document engine's description of table XYF_FILE_LOCKS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_FILE_LOCKS extends SqlTable
{
  public static final IntColumn LOCK_ID = new IntColumn("LOCK_ID", false);
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  private static final XYF_FILE_LOCKS INSTANCE = new XYF_FILE_LOCKS();

  private XYF_FILE_LOCKS()
  {
    super("XYF_FILE_LOCKS", new int[] {7, 0, 0},
          LOCK_ID,
          FILE_ID);
  }

  public static XYF_FILE_LOCKS getInstance()
  {
    return INSTANCE;
  }
}
