/*
 * Runs install and uninstall with os.name set to a Windows value, so the installer works against
 * SQL Server. In the database opened as MSSQLServer it checks four things: both BB schemas exist,
 * the docstore carries the module at 7.2.70, the file-system row holds the SQL Server style JDBC
 * URL, user and Windows storage path, and there are seven ACL rows. Uninstall must then remove
 * both schemas.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** On Windows the installer works on SQL Server. */
class SqlServerInstallTest
{
  /**
   * The real os.name is captured when the test instance is built, so restoreOsName can put it
   * back. Without that, later tests in the same JVM would see Windows.
   */
  private final String _osName = System.getProperty("os.name");

  @TempDir
  Path _dir;

  @AfterEach
  void restoreOsName()
  {
    System.setProperty("os.name", _osName);
  }

  @Test
  void installThenUninstall() throws Exception
  {
    Installation l_install = new Installation(_dir);
    // The property is set after the Installation is built and before the installer runs.
    System.setProperty("os.name", "Windows Server 2008");
    new XythosDbInstaller().installOrUpdate();

    String l_databases = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME LIKE 'BB%' ORDER BY 1";
    try (Connection l_con = l_install.h2("mssql_localhost_ORCL_1521", "MSSQLServer"))
    {
      assertEquals(Arrays.asList("BB_BB60_CMS", "BB_BB60_CMS_DOC"), rows(l_con, l_databases));
      assertEquals("7.2.70", value(l_con, "SELECT VERSION1 || '.' || VERSION2 || '.' || VERSION3 FROM BB_BB60_CMS_DOC.XYTHOS_VERSION "
                                          + "WHERE INSTALLABLE_MOD = 'blackboard.cms.xythos.module.ContentSystemModule'"));
      // The storage path is read from WINDOWS_PATH here, the column that the Oracle test reads as
      // UNIX_PATH.
      assertEquals(Arrays.asList("jdbc:inetdae7:localhost\\ORCL:1521?database=bb_bb60_cms_doc&secureLevel=0|bb_bb60_cms_user|"
                                 + _dir.resolve("storage")),
                   rows(l_con, "SELECT F.JDBC_URL, F.DB_USERNAME, L.WINDOWS_PATH FROM BB_BB60_CMS.XY_FILE_SYSTEMS F, "
                               + "BB_BB60_CMS.XY_STORAGE_LOCATIONS L WHERE F.STORAGE_LOCATION = L.ID"));
      assertEquals("7", value(l_con, "SELECT COUNT(*) FROM BB_BB60_CMS_DOC.XYF_ENTRY_ACLS"));

      new XythosDbInstaller().uninstall();
      // An empty list means uninstall removed both databases.
      assertEquals(Arrays.asList(), rows(l_con, l_databases));
    }
  }
}
