/* Stand-in for the document engine's description of table XYF_URLS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_URLS extends SqlTable
{
  public static final IntColumn PATH_ID = new IntColumn("PATH_ID", false);
  private static final XYF_URLS INSTANCE = new XYF_URLS();

  private XYF_URLS()
  {
    super("XYF_URLS", new int[] {7, 0, 0},
          PATH_ID,
          new IntColumn("FILE_ID", false),
          new Column("FULL_PATH", false),
          new IntColumn("VIRTUAL_SERVER", false));
  }

  public static XYF_URLS getInstance()
  {
    return INSTANCE;
  }
}
