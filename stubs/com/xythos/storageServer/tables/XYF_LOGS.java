/* Stand-in for the document engine's description of table XYF_LOGS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_LOGS extends SqlTable
{
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn ACCESSING_PRINCIPAL_ID = new IntColumn("ACCESSING_PRINCIPAL_ID", true);
  public static final IntColumn OWNER_PRINCIPAL_ID = new IntColumn("OWNER_PRINCIPAL_ID", true);
  private static final XYF_LOGS INSTANCE = new XYF_LOGS();

  private XYF_LOGS()
  {
    super("XYF_LOGS", new int[] {7, 0, 0},
          FILE_ID,
          ACCESSING_PRINCIPAL_ID,
          OWNER_PRINCIPAL_ID);
  }

  public static XYF_LOGS getInstance()
  {
    return INSTANCE;
  }
}
