/* Stand-in for the document engine's installer exception, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.XythosException;

public class InstallModelException extends XythosException
{
  public InstallModelException(String p_where, String p_message)
  {
    super(p_where + ": " + p_message);
  }

  public InstallModelException(String p_where, Throwable p_cause)
  {
    super(p_where + ": " + p_cause.getMessage(), p_cause);
  }

  public InstallModelException(String p_where, String p_message, Throwable p_cause)
  {
    super(p_where + ": " + p_message, p_cause);
  }
}
