/* Stand-in for the host platform's configuration service, written from its callers in src/main/java. */
package blackboard.platform.config;

import java.io.File;
import java.util.Properties;

/** The platform's configuration: one properties file. */
public class ConfigurationService
{
  private final Properties _props;

  ConfigurationService(Properties p_props)
  {
    _props = p_props;
  }

  public Properties getBbProperties()
  {
    return _props;
  }

  public String getBbProperty(String p_name)
  {
    return _props.getProperty(p_name);
  }

  public String getBbProperty(String p_name, String p_default)
  {
    return _props.getProperty(p_name, p_default);
  }

  /** The platform's base folder (bbconfig.basedir). */
  public File getBlackboardDir()
  {
    return new File(_props.getProperty("bbconfig.basedir"));
  }

  /** The shared content folder (bbconfig.base.shared.dir). */
  public File getSharedContentDir()
  {
    return new File(_props.getProperty("bbconfig.base.shared.dir"));
  }
}
