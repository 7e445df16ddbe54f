/* Stand-in for the document engine's description of table XYF_BLOBS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_BLOBS extends SqlTable
{
  public static final IntColumn BLOB_ID = new IntColumn("BLOB_ID", false);
  private static final XYF_BLOBS INSTANCE = new XYF_BLOBS();

  private XYF_BLOBS()
  {
    super("XYF_BLOBS", new int[] {7, 0, 0},
          BLOB_ID,
          new IntColumn("STORAGE_LOCATION", true),
          new IntColumn("TEMPORARY_STORAGE_LOCATION", true));
  }

  public static XYF_BLOBS getInstance()
  {
    return INSTANCE;
  }
}
