/* Stand-in for the document engine's description of table XYF_PROPERTIES, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_PROPERTIES extends SqlTable
{
  public static final IntColumn PROPERTY_OWNER_ID = new IntColumn("PROPERTY_OWNER_ID", false);
  private static final XYF_PROPERTIES INSTANCE = new XYF_PROPERTIES();

  private XYF_PROPERTIES()
  {
    super("XYF_PROPERTIES", new int[] {7, 0, 0},
          new IntColumn("PROPERTY_OWNER_TYPE", false),
          PROPERTY_OWNER_ID,
          new IntColumn("VERSION_NUMBER", false),
          new IntColumn("PROPERTY_DEFINITION_ID", false),
          new IntColumn("VALUE_POSITION", false),
          new Column("STRING_VALUE", true),
          new Column("SHORT_STRING_VALUE", true),
          new Column("SHORT_STRING_DISPLAY", true),
          new Column("DATE_VALUE", true));
  }

  public static XYF_PROPERTIES getInstance()
  {
    return INSTANCE;
  }
}
