/* Stand-in for the document engine's property definition, written from its callers in src/main/java. */
package com.xythos.storageServer.properties.api;

/** A property definition: its namespace and name. */
public class PropertyDefinition
{
  private final String _namespace;
  private final String _name;

  public PropertyDefinition(String p_namespace, String p_name)
  {
    _namespace = p_namespace;
    _name = p_name;
  }

  public String toString()
  {
    return _namespace + ":" + _name;
  }
}
