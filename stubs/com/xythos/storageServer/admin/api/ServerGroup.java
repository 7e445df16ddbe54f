/* Stand-in for the document engine's server group, written from its callers in src/main/java. */
package com.xythos.storageServer.admin.api;

import com.xythos.common.api.XythosException;
import com.xythos.security.api.Context;
import com.xythos.storageServer.api.Parameters;

/** The default server group, which holds the engine's parameters. */
public class ServerGroup
{
  private ServerGroup()
  {
  }

  public static ServerGroup findDefault(Context p_context)
  {
    return new ServerGroup();
  }

  public Parameter getServerGroupParameter(int p_parameter)
  {
    return Parameters.getGlobalParameter(p_parameter);
  }

  public boolean isStatementCacheEnabled() throws XythosException
  {
    return Boolean.parseBoolean(getServerGroupParameter(Parameters.STATEMENT_CACHE_ENABLED).getValue());
  }
}
