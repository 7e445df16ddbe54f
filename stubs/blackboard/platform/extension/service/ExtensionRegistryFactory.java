/* Stand-in for the host platform's extension registry factory, written from its callers in src/main/java. */
package blackboard.platform.extension.service;

public final class ExtensionRegistryFactory
{
  private ExtensionRegistryFactory()
  {
  }

  public static ExtensionRegistry getInstance()
  {
    return new ExtensionRegistry();
  }
}
