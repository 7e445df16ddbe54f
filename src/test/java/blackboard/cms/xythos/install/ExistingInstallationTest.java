/*
 * Runs installOrUpdate on an engine installation that was made without the content system and
 * checks what the run adds and what it resets. Two server-group parameters are first set to values
 * the run must overwrite. Afterwards both XEDM schemas carry the content system module at 7.2.70,
 * CSAppModule and the placeholder property exist, the content system is enabled, and the
 * docstore's file-system row is kept. Uninstall then leaves both XEDM schemas in place.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Installation.execute;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** Installing the content system into an existing installation of the document engine. */
class ExistingInstallationTest
{
  private static final String PARAM = "SELECT PARAMETER_VALUE FROM XEDM_GLOBAL.XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";

  @TempDir
  Path _dir;

  @Test
  void addsTheContentSystemAndKeepsTheInstallationsSettings() throws Exception
  {
    Installation l_install = Installation.existingEngine(_dir);
    try (Connection l_con = l_install.h2("oracle_localhost_1521_XEDM", "Oracle"))
    {
      // These values are set before the run so that the asserts after it show the installer
      // replacing them with FALSE and /webdav.
      execute(l_con, "UPDATE XEDM_GLOBAL.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'TRUE' WHERE PARAMETER_NAME = 'Xythos.WebUI.WebUIEnabled'",
              "UPDATE XEDM_GLOBAL.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = '/x' WHERE PARAMETER_NAME = 'Xythos.WebDAV.InPrefix'");

      new XythosDbInstaller().installOrUpdate();

      for (String l_schema : new String[] {"XEDM_GLOBAL", "XEDM_DOC"})
      {
        assertEquals("7.2.70", value(l_con, "SELECT VERSION1 || '.' || VERSION2 || '.' || VERSION3 FROM " + l_schema
                                            + ".XYTHOS_VERSION WHERE INSTALLABLE_MOD = 'blackboard.cms.xythos.module.ContentSystemModule'"));
      }
      assertEquals(Arrays.asList("CSAppModule"), rows(l_con, "SELECT MODULE_NAME FROM XEDM_GLOBAL.XY_WEB_APPLICATION_MODULES WHERE MODULE_NAME = 'CSAppModule'"));
      assertEquals("OEM-LICENSE-KEY-PLACEHOLDER", value(l_con, PARAM, "Xythos.License"));
      assertEquals("true", value(l_con, PARAM, "Xythos.ContentSystem.Enabled"));
      assertEquals("FALSE", value(l_con, PARAM, "Xythos.WebUI.WebUIEnabled"));
      assertEquals("/webdav", value(l_con, PARAM, "Xythos.WebDAV.InPrefix"));
      assertEquals("1", value(l_con, "SELECT COUNT(*) FROM XEDM_GLOBAL.XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = 'bb.placeholder'"));
      // The single file-system row keeps the existing installation's docstore name, URL and
      // password, with both storage location columns at 0.
      assertEquals(Arrays.asList("xedm_doc|jdbc:oracle:thin:@localhost:1521:XEDM|xedmpass|0|0"),
                   rows(l_con, "SELECT NAME, JDBC_URL, DB_PASSWORD, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION FROM XEDM_GLOBAL.XY_FILE_SYSTEMS"));
      // Seven ACL rows, the same count that a fresh install in InstallOrUpdateTest gives for its
      // seven top-level folders.
      assertEquals("7", value(l_con, "SELECT COUNT(*) FROM XEDM_DOC.XYF_ENTRY_ACLS"));

      // Both XEDM schemas still exist after uninstall, whereas UninstallTest sees a fresh
      // installation's schemas dropped.
      new XythosDbInstaller().uninstall();
      assertEquals(Arrays.asList("XEDM_DOC", "XEDM_GLOBAL"),
                   rows(l_con, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE 'XEDM%' ORDER BY 1"));
    }
  }
}
