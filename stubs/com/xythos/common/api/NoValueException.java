/* Stand-in for the document engine's exception for a model value that was never set, written from its callers in src/main/java. */
package com.xythos.common.api;

public class NoValueException extends XythosException
{
  public NoValueException(String p_message)
  {
    super(p_message);
  }
}
