/* Stand-in for the document engine's table description, written from its callers in src/main/java. */
package com.xythos.common.dbAbstract;

/** A table of the engine's schemas: its name, its columns as the DDL creates them, and the version that added it. */
public class SqlTable
{
  private final String _name;
  private final Column[] _columns;
  private final TableVersion _version;

  protected SqlTable(String p_name, int[] p_since, Column... p_columns)
  {
    _name = p_name;
    _columns = p_columns;
    _version = new TableVersion(p_since);
  }

  public String getName()
  {
    return _name;
  }

  public Column[] getColumns()
  {
    return _columns.clone();
  }

  public TableVersion getVersion()
  {
    return _version;
  }

  /** The engine version in which a table was added. */
  public static class TableVersion
  {
    private final int[] _since;

    TableVersion(int[] p_since)
    {
      _since = p_since;
    }

    public boolean existsInVersion(int p_v1, int p_v2, int p_v3)
    {
      int[] l_given = {p_v1, p_v2, p_v3};
      for (int i = 0; i < 3; i++)
      {
        if (l_given[i] != _since[i])
        {
          return l_given[i] > _since[i];
        }
      }
      return true;
    }
  }
}
