/* Stand-in for the document engine's admin server settings of the install model, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.Value;

public class AdminServerInfo
{
  private final Value _serverGroup = new Value("server group");
  private final Value _serverIPAddress = new Value("server IP address");

  public Value getServerGroup()
  {
    return _serverGroup;
  }

  public Value getServerIPAddress()
  {
    return _serverIPAddress;
  }
}
