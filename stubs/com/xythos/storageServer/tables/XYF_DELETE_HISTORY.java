/* Stand-in for the document engine's description of table XYF_DELETE_HISTORY, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_DELETE_HISTORY extends SqlTable
{
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn DELETING_PRINCIPAL_ID = new IntColumn("DELETING_PRINCIPAL_ID", true);
  private static final XYF_DELETE_HISTORY INSTANCE = new XYF_DELETE_HISTORY();

  private XYF_DELETE_HISTORY()
  {
    super("XYF_DELETE_HISTORY", new int[] {7, 0, 0},
          FILE_ID,
          DELETING_PRINCIPAL_ID);
  }

  public static XYF_DELETE_HISTORY getInstance()
  {
    return INSTANCE;
  }
}
