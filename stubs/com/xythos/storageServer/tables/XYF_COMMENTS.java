/* Stand-in for the document engine's description of table XYF_COMMENTS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_COMMENTS extends SqlTable
{
  public static final IntColumn COMMENT_ID = new IntColumn("COMMENT_ID", false);
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn AUTHOR_ID = new IntColumn("AUTHOR_ID", true);
  private static final XYF_COMMENTS INSTANCE = new XYF_COMMENTS();

  private XYF_COMMENTS()
  {
    super("XYF_COMMENTS", new int[] {7, 0, 0},
          COMMENT_ID,
          FILE_ID,
          AUTHOR_ID);
  }

  public static XYF_COMMENTS getInstance()
  {
    return INSTANCE;
  }
}
