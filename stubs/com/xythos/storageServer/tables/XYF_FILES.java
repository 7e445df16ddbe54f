/* Stand-in for the document engine's description of table XYF_FILES, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_FILES extends SqlTable
{
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn CREATED_BY = new IntColumn("CREATED_BY", true);
  public static final IntColumn LAST_UPDATED_BY = new IntColumn("LAST_UPDATED_BY", true);
  public static final IntColumn OWNER_PRINCIPAL_ID = new IntColumn("OWNER_PRINCIPAL_ID", true);
  private static final XYF_FILES INSTANCE = new XYF_FILES();

  private XYF_FILES()
  {
    super("XYF_FILES", new int[] {7, 0, 0},
          FILE_ID,
          new Column("FILE_TYPE_CODE", true),
          new Column("MIME_TYPE", true),
          CREATED_BY,
          LAST_UPDATED_BY,
          OWNER_PRINCIPAL_ID,
          new Column("HAS_DEAD_PROPERTIES", true));
  }

  public static XYF_FILES getInstance()
  {
    return INSTANCE;
  }
}
