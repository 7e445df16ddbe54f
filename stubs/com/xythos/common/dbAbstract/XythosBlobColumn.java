/* Stand-in for the document engine's BLOB column description, written from its callers in src/main/java. */
package com.xythos.common.dbAbstract;

public class XythosBlobColumn extends Column
{
  public XythosBlobColumn(String p_name, boolean p_nullable)
  {
    super(p_name, p_nullable);
  }
}
