/* Stand-in for the document engine's description of table XYF_PROPERTY_NAMESPACES, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_PROPERTY_NAMESPACES extends SqlTable
{
  public static final IntColumn PROPERTY_OWNER_ID = new IntColumn("PROPERTY_OWNER_ID", false);
  private static final XYF_PROPERTY_NAMESPACES INSTANCE = new XYF_PROPERTY_NAMESPACES();

  private XYF_PROPERTY_NAMESPACES()
  {
    super("XYF_PROPERTY_NAMESPACES", new int[] {7, 0, 0},
          new IntColumn("PROPERTY_OWNER_TYPE", false),
          PROPERTY_OWNER_ID);
  }

  public static XYF_PROPERTY_NAMESPACES getInstance()
  {
    return INSTANCE;
  }
}
