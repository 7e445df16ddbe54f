/* Stand-in for the document engine's description of table XYF_ENTRY_ACLS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_ENTRY_ACLS extends SqlTable
{
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn PRINCIPAL_ID = new IntColumn("PRINCIPAL_ID", false);
  private static final XYF_ENTRY_ACLS INSTANCE = new XYF_ENTRY_ACLS();

  private XYF_ENTRY_ACLS()
  {
    super("XYF_ENTRY_ACLS", new int[] {7, 0, 0},
          FILE_ID,
          PRINCIPAL_ID,
          new Column("READ_FLAG", true),
          new Column("WRITE_FLAG", true),
          new Column("DELETE_FLAG", true),
          new Column("PERMISSION_FLAG", true),
          new Column("CHILD_INHERIT_READ_FLAG", true),
          new Column("CHILD_INHERIT_WRITE_FLAG", true),
          new Column("CHILD_INHERIT_DELETE_FLAG", true),
          new Column("CHILD_INHERIT_PERMISSION_FLAG", true));
  }

  public static XYF_ENTRY_ACLS getInstance()
  {
    return INSTANCE;
  }
}
