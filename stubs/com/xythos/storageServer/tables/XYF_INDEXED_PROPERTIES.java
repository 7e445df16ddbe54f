/* Stand-in for the document engine's description of table XYF_INDEXED_PROPERTIES, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_INDEXED_PROPERTIES extends SqlTable
{
  public static final IntColumn PROPERTY_OWNER_ID = new IntColumn("PROPERTY_OWNER_ID", false);
  private static final XYF_INDEXED_PROPERTIES INSTANCE = new XYF_INDEXED_PROPERTIES();

  private XYF_INDEXED_PROPERTIES()
  {
    super("XYF_INDEXED_PROPERTIES", new int[] {7, 0, 0},
          new IntColumn("PROPERTY_OWNER_TYPE", false),
          PROPERTY_OWNER_ID);
  }

  public static XYF_INDEXED_PROPERTIES getInstance()
  {
    return INSTANCE;
  }
}
