/* Stand-in for the document engine's own web-application module, written from its callers in src/main/java. */
package com.xythos.storageServer.webApplication;

import com.xythos.storageServer.api.webApplication.WebApplicationModuleBase;

/** The engine's own web-application module, which a new global schema holds. */
public class XyWebAppModule extends WebApplicationModuleBase
{
  public static final String WEB_APP_MODULE_NAME = "XythosWebApp";

  public XyWebAppModule(int p_id)
  {
    super(p_id);
  }
}
