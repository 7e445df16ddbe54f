/*
 * Checks which database factory XythosDbConnection chooses when only the existing-install flag and
 * the os.name system property vary over the example configuration.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class XythosDbConnectionTest
{
  /**
   * Loads examples/bb-config.properties, then sets or removes the flag and returns the class of
   * the built factory. os.name is swapped only for this call and restored in finally, so a failing
   * assertion cannot leave the fake name for later tests.
   */
  private static Class<?> factory(String p_useExisting, String p_osName) throws Exception
  {
    Properties l_props = new Properties();
    try (InputStream l_in = Files.newInputStream(Paths.get("examples/bb-config.properties")))
    {
      l_props.load(l_in);
    }
    if (p_useExisting != null)
    {
      l_props.setProperty("bbconfig.cs.use.existing.install", p_useExisting);
    }
    else
    {
      l_props.remove("bbconfig.cs.use.existing.install");
    }
    String l_osName = System.getProperty("os.name");
    System.setProperty("os.name", p_osName);
    try
    {
      return new XythosDbConnection(l_props).getFactory().getClass();
    }
    finally
    {
      System.setProperty("os.name", l_osName);
    }
  }

  @Test
  void factoryFollowsTheExistingInstallSettingThenThePlatform() throws Exception
  {
    assertEquals(XEDMDbFactory.class, factory("TRUE", "Linux"));
    assertEquals(XEDMDbFactory.class, factory("true", "Windows 10"));
    assertEquals(OracleCMSDbFactory.class, factory("false", "Linux"));
    assertEquals(OracleCMSDbFactory.class, factory(null, "Linux"));
    // 'yes' is not taken as true, so the Windows name decides.
    assertEquals(MssqlCMSDbFactory.class, factory("yes", "Windows Server 2008"));
  }
}
