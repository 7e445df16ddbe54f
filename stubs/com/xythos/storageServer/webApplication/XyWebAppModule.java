/* Stand-in for the document engine's own web-application module, written from its callers in src/main/java. */
package com.xythos.storageServer.webApplication;

/** The engine's own web-application module, which a new global schema holds. */
public final class XyWebAppModule
{
  public static final String WEB_APP_MODULE_NAME = "XythosWebApp";

  private XyWebAppModule()
  {
  }
}
