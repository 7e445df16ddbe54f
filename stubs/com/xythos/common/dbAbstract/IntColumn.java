/* Stand-in for the document engine's integer column description, written from its callers in src/main/java. */
package com.xythos.common.dbAbstract;

public class IntColumn extends Column
{
  public IntColumn(String p_name, boolean p_nullable)
  {
    super(p_name, p_nullable);
  }
}
