/* Stand-in for the document engine's SQL dialect helper, written from its callers in src/main/java. */
package com.xythos.installer.databases;

public class TableHandler
{
  private final String _concatOp;

  TableHandler(String p_concatOp)
  {
    _concatOp = p_concatOp;
  }

  public String getStringConcatOp()
  {
    return _concatOp;
  }

  /** The escape clause for LIKE patterns that escape '_' and '%' with '$'. */
  public String getUTF8EscapeClause()
  {
    return "ESCAPE '$'";
  }
}
