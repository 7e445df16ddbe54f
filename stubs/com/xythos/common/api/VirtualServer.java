/* Stand-in for the document engine's virtual server, written from its callers in src/main/java. */
package com.xythos.common.api;

/** A virtual server of the installation, by name (XY_VIRTUAL_SERVERS). */
public class VirtualServer
{
  private final String _name;

  public VirtualServer(String p_name)
  {
    _name = p_name;
  }

  public String getName()
  {
    return _name;
  }
}
