/*
 * Checks a fresh install end to end and then a second run over it. The install log must show the
 * schema being installed. The test then reads the properties file, which is written identically in
 * two places. It also reads the version rows of both schemas, the web application module joined to
 * its principal and session managers, the server-group parameters, the placeholder property, the
 * storage location, and the system administrators' rights on the top-level folders. Running
 * installOrUpdate again must back up the properties file and add no rows to modules, storage
 * locations, version rows or ACLs.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

class InstallOrUpdateTest
{
  @TempDir
  Path _dir;

  @Test
  void freshInstallThenRerun() throws Exception
  {
    Installation l_install = new Installation(_dir);
    String l_log = Installation.installLog();
    // Passing the log as the assertion message prints the whole log when the line is missing.
    assertTrue(l_log.contains("INFO:  [Xythos] -- INSTALLING_SCHEMA"), l_log);

    Path l_props = _dir.resolve("blackboard/apps/xythos/xythos.properties");
    // The colons carry backslashes because java.util.Properties escapes them when it stores a
    // value.
    assertTrue(Files.readString(l_props).contains("Xythos.GlobalSchema.JDBCURL=jdbc\\:oracle\\:thin\\:@localhost\\:1521\\:ORCL"));
    assertTrue(Files.readString(l_props).contains("Xythos.ServerGroup=default"));
    // The copy under tomcat/lib must match the one under apps/xythos byte for byte.
    assertEquals(Files.readString(l_props), Files.readString(_dir.resolve("blackboard/apps/tomcat/lib/xythos.properties")));

    try (Connection l_con = l_install.oracle())
    {
      for (String l_schema : new String[] {"BB_BB60_CMS", "BB_BB60_CMS_DOC"})
      {
        // Descending order on INSTALLABLE_MOD puts the com.xythos row before the blackboard row,
        // since 'c' sorts after 'b'.
        assertEquals(Arrays.asList("com.xythos.installer.application.CoreModule|7|2|70",
                                   "blackboard.cms.xythos.module.ContentSystemModule|7|2|70"),
                     rows(l_con, "SELECT INSTALLABLE_MOD, VERSION1, VERSION2, VERSION3 FROM " + l_schema
                                 + ".XYTHOS_VERSION ORDER BY INSTALLABLE_MOD DESC"));
      }
      // The join follows the module's PRINCIPAL_MANAGER and SESSION_MANAGER ids to their class
      // names. One row here means CSAppModule is registered with both Blackboard managers.
      assertEquals(Arrays.asList("CSAppModule|blackboard.cms.xythos.impl.BlackboardPrincipalMgr|blackboard.cms.xythos.impl.BlackboardSessionMgr"),
                   rows(l_con, "SELECT M.MODULE_NAME, P.PRINCIPAL_IMPL_CLASS_NAME, S.SESSION_IMPL_CLASS_NAME "
                                + "FROM BB_BB60_CMS.XY_WEB_APPLICATION_MODULES M, BB_BB60_CMS.XY_PRINCIPAL_MANAGER_IMPLS P, "
                                + "BB_BB60_CMS.XY_SESSION_MANAGER_IMPLS S WHERE M.PRINCIPAL_MANAGER = P.PRINCIPAL_IMPL_ID "
                                + "AND M.SESSION_MANAGER = S.SESSION_IMPL_ID"));
      String l_params = "SELECT PARAMETER_VALUE FROM BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";
      assertEquals("OEM-LICENSE-KEY-PLACEHOLDER", value(l_con, l_params, "Xythos.License"));
      assertEquals("p", value(l_con, l_params, "Xythos.StorageServer.CommentSharing"));
      assertEquals("true", value(l_con, l_params, "Xythos.ContentSystem.Enabled"));
      assertEquals("1000", value(l_con, l_params, "Xythos.Search.MaxDASLQuerySize"));
      assertEquals("false", value(l_con, l_params, "Xythos.Database.StatementCacheEnabled"));
      assertEquals("7", value(l_con, l_params, "Xythos.Cache.TopLevelDirectoryCacheSize"));
      assertEquals("BB:SR:SYSTEM_ADMIN", value(l_con, l_params, "Xythos.Security.SuperuserGroupPrincipalID"));
      // The index location is the installation's content directory followed by /cms_index_dir, and
      // the install must also create that folder on disk.
      assertEquals(_dir.resolve("content") + "/cms_index_dir", value(l_con, l_params, "Xythos.Search.IndexLocation"));
      assertTrue(Files.isDirectory(_dir.resolve("content/cms_index_dir")));
      assertEquals("bb.placeholder", value(l_con, "SELECT PROPERTY_NAME FROM BB_BB60_CMS.XY_PROPERTY_DEFINITIONS D, "
                                                  + "BB_BB60_CMS.XY_NAMESPACES N WHERE D.NAMESPACE_ID = N.NAMESPACE_ID "
                                                  + "AND N.NAMESPACE_NAME = 'blackboard.com'"));
      // The docstore's file system, named after its schema in lower case, points to a storage
      // location whose UNIX_PATH is the storage directory under the test folder.
      assertEquals(_dir.resolve("storage").toString(),
                   value(l_con, "SELECT L.UNIX_PATH FROM BB_BB60_CMS.XY_FILE_SYSTEMS F, BB_BB60_CMS.XY_STORAGE_LOCATIONS L "
                                + "WHERE F.NAME = 'bb_bb60_cms_doc' AND F.STORAGE_LOCATION = L.ID"));
      assertTrue(Files.isDirectory(_dir.resolve("storage")));
      // Each value joins read, write, delete and permission flags. For example, YNNY on /courses
      // grants read and permission but not write or delete, while YYNY adds write.
      assertEquals(Arrays.asList("/courses|YNNY", "/ereserves|YNNY", "/institution|YYNY", "/library|YYNY",
                                 "/librarycontent|YYNY", "/orgs|YNNY", "/users|YNNY"), acls(l_con));
    }

    // The second run meets an installation that is already current.
    new XythosDbInstaller(System.out).installOrUpdate();
    // The rerun keeps the earlier properties file as a .backup next to it.
    assertTrue(Files.exists(_dir.resolve("blackboard/apps/xythos/xythos.properties.backup")));
    try (Connection l_con = l_install.oracle())
    {
      // The counts equal those a single install leaves behind: two modules, one storage location,
      // and two version rows in the docstore (core and content system module). The ACLs keep one
      // row per folder.
      assertEquals("2", value(l_con, "SELECT COUNT(*) FROM BB_BB60_CMS.XY_WEB_APPLICATION_MODULES"));
      assertEquals("1", value(l_con, "SELECT COUNT(*) FROM BB_BB60_CMS.XY_STORAGE_LOCATIONS"));
      assertEquals("2", value(l_con, "SELECT COUNT(*) FROM BB_BB60_CMS_DOC.XYTHOS_VERSION"));
      assertEquals(7, acls(l_con).size());
    }
  }

  /** The system administrators' rights on each top-level folder: read, write, delete, change. */
  private static List<String> acls(Connection p_con) throws Exception
  {
    // The principal lookup maps internal ids to the id 'BB:SR:SYSTEM_ADMIN', and || joins the four
    // flags into one string per folder, ordered by path.
    return rows(p_con, "SELECT U.FULL_PATH, A.READ_FLAG || A.WRITE_FLAG || A.DELETE_FLAG || A.PERMISSION_FLAG "
                       + "FROM BB_BB60_CMS_DOC.XYF_ENTRY_ACLS A, BB_BB60_CMS_DOC.XYF_URLS U, BB_BB60_CMS_DOC.XYF_PRINCIPAL_LOOKUPS P "
                       + "WHERE A.FILE_ID = U.FILE_ID AND A.PRINCIPAL_ID = P.INTERNAL_PRINCIPAL_ID "
                       + "AND P.PRINCIPAL_ID = 'BB:SR:SYSTEM_ADMIN' ORDER BY U.FULL_PATH");
  }
}
