/*
 * Checks uninstall in three situations. After an install it drops both BB schemas. With the web UI
 * parameter set to true it drops nothing. With no installation at all it throws SQLException yet
 * leaves no session of its own open.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static testsupport.Installation.execute;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

class UninstallTest
{
  @TempDir
  Path _dir;

  /**
   * Opens its own connection, lists the schemas whose names begin with BB in sorted order, and
   * closes the connection before returning.
   */
  private static List<String> schemas(Installation p_install) throws Exception
  {
    try (Connection l_con = p_install.oracle())
    {
      return rows(l_con, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE 'BB%' ORDER BY 1");
    }
  }

  @Test
  void uninstallDropsTheAdminAndDocstoreUsers() throws Exception
  {
    Installation l_install = new Installation(_dir);
    new XythosDbInstaller().installOrUpdate();
    assertEquals(Arrays.asList("BB_BB60_CMS", "BB_BB60_CMS_DOC"), schemas(l_install));

    new XythosDbInstaller().uninstall();
    assertEquals(Arrays.asList(), schemas(l_install));
  }

  @Test
  void uninstallDropsNothingWhileTheWebUIIsEnabled() throws Exception
  {
    Installation l_install = new Installation(_dir);
    new XythosDbInstaller().installOrUpdate();
    try (Connection l_con = l_install.oracle())
    {
      // With the web UI switched on, uninstall must leave both schemas in place.
      execute(l_con, "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'true' "
                     + "WHERE PARAMETER_NAME = 'Xythos.WebUI.WebUIEnabled'");
    }

    new XythosDbInstaller().uninstall();
    assertEquals(Arrays.asList("BB_BB60_CMS", "BB_BB60_CMS_DOC"), schemas(l_install));
  }

  @Test
  void uninstallOfNoInstallationFailsAndReleasesItsConnection() throws Exception
  {
    Installation l_install = new Installation(_dir);

    // No install ran in this test, so uninstall has nothing to work on and fails.
    assertThrows(SQLException.class, () -> new XythosDbInstaller().uninstall());
    try (Connection l_con = l_install.oracle())
    {
      // A count of one is the test's own connection, so the failing uninstall closed the
      // connection it had opened.
      assertEquals("1", value(l_con, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS"));
    }
  }
}
