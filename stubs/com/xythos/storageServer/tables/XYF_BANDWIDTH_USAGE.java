/* Stand-in for the document engine's description of table XYF_BANDWIDTH_USAGE, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_BANDWIDTH_USAGE extends SqlTable
{
  public static final IntColumn DIRECTORY_VIRTUAL_SERVER = new IntColumn("DIRECTORY_VIRTUAL_SERVER", false);
  private static final XYF_BANDWIDTH_USAGE INSTANCE = new XYF_BANDWIDTH_USAGE();

  private XYF_BANDWIDTH_USAGE()
  {
    super("XYF_BANDWIDTH_USAGE", new int[] {7, 0, 0},
          new Column("DIRECTORY", false),
          DIRECTORY_VIRTUAL_SERVER,
          new Column("PERIOD_START", true),
          new Column("BYTES_THIS_PERIOD", true),
          new Column("TOTAL_START", true),
          new Column("BYTES_TOTAL", true),
          new Column("BANDWIDTH_QUOTA", true));
  }

  public static XYF_BANDWIDTH_USAGE getInstance()
  {
    return INSTANCE;
  }
}
