/* Stand-in for the document engine's table column description, written from its callers in src/main/java. */
package com.xythos.common.dbAbstract;

public class Column
{
  private final String _name;
  private final boolean _nullable;

  public Column(String p_name, boolean p_nullable)
  {
    _name = p_name;
    _nullable = p_nullable;
  }

  public String getName()
  {
    return _name;
  }

  public boolean canBeNull()
  {
    return _nullable;
  }
}
