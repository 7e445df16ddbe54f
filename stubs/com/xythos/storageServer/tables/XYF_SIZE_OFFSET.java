/* Stand-in for the document engine's description of table XYF_SIZE_OFFSET, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_SIZE_OFFSET extends SqlTable
{
  public static final IntColumn OFFSET_ID = new IntColumn("OFFSET_ID", false);
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  private static final XYF_SIZE_OFFSET INSTANCE = new XYF_SIZE_OFFSET();

  private XYF_SIZE_OFFSET()
  {
    super("XYF_SIZE_OFFSET", new int[] {7, 0, 0},
          OFFSET_ID,
          FILE_ID);
  }

  public static XYF_SIZE_OFFSET getInstance()
  {
    return INSTANCE;
  }
}
