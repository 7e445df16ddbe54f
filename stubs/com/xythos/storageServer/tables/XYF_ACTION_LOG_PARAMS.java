/* Stand-in for the document engine's description of table XYF_ACTION_LOG_PARAMS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_ACTION_LOG_PARAMS extends SqlTable
{
  public static final IntColumn ACTION_ID = new IntColumn("ACTION_ID", false);
  private static final XYF_ACTION_LOG_PARAMS INSTANCE = new XYF_ACTION_LOG_PARAMS();

  private XYF_ACTION_LOG_PARAMS()
  {
    super("XYF_ACTION_LOG_PARAMS", new int[] {7, 0, 0},
          ACTION_ID);
  }

  public static XYF_ACTION_LOG_PARAMS getInstance()
  {
    return INSTANCE;
  }
}
