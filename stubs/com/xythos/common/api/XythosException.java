/* Stand-in for the document engine's base exception, written from its callers in src/main/java. */
package com.xythos.common.api;

public class XythosException extends Exception
{
  public XythosException(String p_message)
  {
    super(p_message);
  }

  public XythosException(String p_message, Throwable p_cause)
  {
    super(p_message, p_cause);
  }
}
