/* Stand-in for the document engine's default web-application module setting of the install model, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.Value;

public class DefaultWebAppModuleInfo
{
  private final Value _name = new Value("web application module name");

  public Value getWebAppModuleName()
  {
    return _name;
  }
}
