/* Stand-in for the document engine's description of table XYF_ACTION_LOG, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_ACTION_LOG extends SqlTable
{
  public static final IntColumn ACTION_ID = new IntColumn("ACTION_ID", false);
  public static final IntColumn ENTRY_ID = new IntColumn("ENTRY_ID", true);
  public static final IntColumn PRINCIPAL_ID = new IntColumn("PRINCIPAL_ID", true);
  private static final XYF_ACTION_LOG INSTANCE = new XYF_ACTION_LOG();

  private XYF_ACTION_LOG()
  {
    super("XYF_ACTION_LOG", new int[] {7, 0, 0},
          ACTION_ID,
          ENTRY_ID,
          PRINCIPAL_ID);
  }

  public static XYF_ACTION_LOG getInstance()
  {
    return INSTANCE;
  }
}
