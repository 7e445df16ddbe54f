/* Stand-in for the host platform's extension registry, written from its callers in src/main/java. */
package blackboard.platform.extension.service;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Extensions of a point: the classes the configuration lists under the point's name, comma-separated. */
public class ExtensionRegistry
{
  ExtensionRegistry()
  {
  }

  @SuppressWarnings("unchecked")
  public <T> Collection<T> getExtensions(String p_point)
  {
    List<T> l_extensions = new ArrayList<T>();
    String l_classes = ConfigurationServiceFactory.getInstance().getBbProperty(p_point, "");
    for (String l_class : l_classes.split(","))
    {
      if (!l_class.isBlank())
      {
        try
        {
          l_extensions.add((T) Class.forName(l_class.trim()).getDeclaredConstructor().newInstance());
        }
        catch (ReflectiveOperationException e)
        {
          throw new IllegalStateException("Cannot create extension " + l_class + " of " + p_point, e);
        }
      }
    }
    return l_extensions;
  }
}
