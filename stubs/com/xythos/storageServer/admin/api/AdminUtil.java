/* Stand-in for the document engine's admin utilities, written from its callers in src/main/java. */
package com.xythos.storageServer.admin.api;

import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

public final class AdminUtil
{
  private AdminUtil()
  {
  }

  /** A context with administrator rights, for the named task. */
  public static Context getContextForAdmin(String p_task)
  {
    return new ContextImpl(true);
  }
}
