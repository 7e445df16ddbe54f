/* Stand-in for the document engine's web-application module, written from its callers in src/main/java. */
package com.xythos.storageServer.api.webApplication;

/** A web-application module as XY_WEB_APPLICATION_MODULES records it. */
public class WebApplicationModuleBase
{
  private final int _id;

  public WebApplicationModuleBase(int p_id)
  {
    _id = p_id;
  }

  public int getId()
  {
    return _id;
  }
}
