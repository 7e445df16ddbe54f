/* Stand-in for the document engine's exception for a failing plug-in (such as a principal manager), written from its callers in src/main/java. */
package com.xythos.common.api;

public class PlugInException extends XythosException
{
  public PlugInException(String p_message, Throwable p_cause)
  {
    super(p_message, p_cause);
  }
}
