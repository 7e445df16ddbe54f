/* Stand-in for the document engine's description of table XYF_FILE_VERSIONS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_FILE_VERSIONS extends SqlTable
{
  public static final IntColumn FILE_VERSION_ID = new IntColumn("FILE_VERSION_ID", false);
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn CREATED_BY = new IntColumn("CREATED_BY", true);
  private static final XYF_FILE_VERSIONS INSTANCE = new XYF_FILE_VERSIONS();

  private XYF_FILE_VERSIONS()
  {
    super("XYF_FILE_VERSIONS", new int[] {7, 0, 0},
          FILE_VERSION_ID,
          FILE_ID,
          CREATED_BY);
  }

  public static XYF_FILE_VERSIONS getInstance()
  {
    return INSTANCE;
  }
}
