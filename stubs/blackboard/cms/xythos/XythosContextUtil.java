/* Stand-in for the host platform's content-system context helper, written from its callers in src/main/java. */
package blackboard.cms.xythos;

import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

public final class XythosContextUtil
{
  private XythosContextUtil()
  {
  }

  /** A new engine context. */
  public static Context getContext()
  {
    return new ContextImpl(false);
  }

  /** Gives the context administrator rights. */
  public static void overrideSecurityManager(Context p_context)
  {
    ((ContextImpl) p_context).overrideSecurityManager();
  }
}
