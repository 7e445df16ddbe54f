/* Stand-in for the host platform's configuration service factory, written from its callers in src/main/java. */
package blackboard.platform.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** Reads the configuration file that the system property bbconfig.file names. */
public final class ConfigurationServiceFactory
{
  private ConfigurationServiceFactory()
  {
  }

  public static ConfigurationService getInstance()
  {
    String l_file = System.getProperty("bbconfig.file");
    if (l_file == null)
    {
      throw new IllegalStateException("The system property bbconfig.file does not name the configuration file");
    }
    Properties l_props = new Properties();
    try (InputStream l_in = new FileInputStream(l_file))
    {
      l_props.load(l_in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Cannot read " + l_file, e);
    }
    return new ConfigurationService(l_props);
  }
}
