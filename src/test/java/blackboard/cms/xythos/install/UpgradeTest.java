/*
 * Upgrades an installation older than 7.2.70 and checks that each step and conversion ran exactly
 * once. The install log must warn about a principal id that could not be converted. The test then
 * reads the version rows, the global steps (parser factories, modules, property definitions,
 * listener, indexing, sharing and web UI parameters, home directories), the global principal
 * conversions, and the docstore's converted principals, ACLs and properties. A second
 * installOrUpdate must leave the full database dump unchanged.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** Bringing an installation older than 7.2.70 up to date, as examples/older-installation.sql prepares it. */
class UpgradeTest
{
  private static final String GLOBAL_PARAM = "SELECT PARAMETER_VALUE FROM BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";

  @TempDir
  Path _dir;

  @Test
  void upgradeRunsEveryStepAndConversionOnce() throws Exception
  {
    Installation l_install = Installation.older(_dir);
    String l_log = Installation.installLog();
    // An id that cannot be converted is only logged. It keeps its old form in both lookup tables
    // checked below.
    assertTrue(l_log.contains("WARNING:  [Xythos] -- Could not convert principalID: U:carol to the new format."));

    try (Connection l_con = l_install.oracle())
    {
      for (String l_schema : new String[] {"BB_BB60_CMS", "BB_BB60_CMS_DOC"})
      {
        assertEquals("7.2.70", value(l_con, "SELECT VERSION1 || '.' || VERSION2 || '.' || VERSION3 FROM " + l_schema
                                            + ".XYTHOS_VERSION WHERE INSTALLABLE_MOD = 'blackboard.cms.xythos.module.ContentSystemModule'"));
      }
      // global steps
      assertEquals(Arrays.asList("my.ParserFactory"), rows(l_con, "SELECT * FROM BB_BB60_CMS.XY_SEARCH_PARSER_FACTORIES"));
      assertEquals(Arrays.asList("CSAppModule|blackboard.cms.xythos.module.CSWebAppModule"),
                   rows(l_con, "SELECT MODULE_NAME, MODULE_IMPL_CLASS_NAME FROM BB_BB60_CMS.XY_WEB_APPLICATION_MODULES WHERE MODULE_ID > 1"));
      assertEquals(Arrays.asList("20|2|color|Y", "21|3|color|N", "22|2|size|Y", "23|2|comments_sharedorprivate|Y"),
                   rows(l_con, "SELECT ID, NAMESPACE_ID, PROPERTY_NAME, IS_FULL_TEXT_INDEXED FROM BB_BB60_CMS.XY_PROPERTY_DEFINITIONS WHERE ID >= 20"));
      // The async parameter has no trailing comma, while the sync list ends in one.
      assertEquals("my.AsyncListener", value(l_con, GLOBAL_PARAM, "Xythos.Internal.AsyncEventListenerClasses"));
      assertEquals("my.SyncListener,", value(l_con, GLOBAL_PARAM, "Xythos.Internal.SyncEventListenerClasses"));
      assertEquals("TRUE", value(l_con, GLOBAL_PARAM, "Xythos.Search.EventBasedIndexingEnabled"));
      assertEquals("p", value(l_con, GLOBAL_PARAM, "Xythos.StorageServer.CommentSharing"));
      assertEquals("FALSE", value(l_con, GLOBAL_PARAM, "Xythos.WebUI.WebUIEnabled"));
      // One row per converted principal id, each with its own home directory under /users.
      assertEquals(Arrays.asList("10|/users/alice", "11|/users/carol", "12|/users/guest"),
                   rows(l_con, "SELECT PRINCIPAL_ID, HOME_DIRECTORY FROM BB_BB60_CMS.IDG_USERS ORDER BY 1"));
      // global conversions: ids, guest, orphan
      List<String> l_principals = Arrays.asList("10|BB:U:_12_1", "11|U:carol", "12|BB:U:guest", "14|BB:U:_13_1");
      // Lookups and aliases must hold the same rows. Old ids become BB:U: forms, the guest becomes
      // BB:U:guest, and the unconvertible id stays as it was.
      assertEquals(l_principals, rows(l_con, "SELECT * FROM BB_BB60_CMS.XY_PRINCIPAL_LOOKUPS ORDER BY 1"));
      assertEquals(l_principals, rows(l_con, "SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID FROM BB_BB60_CMS.XY_PRINCIPAL_LOOKUP_ALIASES ORDER BY 1"));
      assertEquals(Arrays.asList("BB:U:_12_1|1", "BB:U:guest|10"),
                   rows(l_con, "SELECT PRINCIPAL_ID, MATCH_TYPE FROM BB_BB60_CMS.XY_USER_MATCH_INFO ORDER BY 1"));
      // docstore steps and conversions
      assertEquals(Arrays.asList("10|BB:SR:SYSTEM_ADMIN", "20|BB:U:_12_1", "21|U:carol", "22|BB:U:guest", "30|G:PG:_7_1",
                                 "31|_DELETED_G:PG:NULL", "32|_DELETED_G:PG:8", "33|G:PG:_8_1"),
                   rows(l_con, "SELECT * FROM BB_BB60_CMS_DOC.XYF_PRINCIPAL_LOOKUPS ORDER BY 1"));
      // After conversion, file 101 has ACL rows only for principals 20 and 33.
      assertEquals(Arrays.asList("20", "33"), rows(l_con, "SELECT PRINCIPAL_ID FROM BB_BB60_CMS_DOC.XYF_ENTRY_ACLS WHERE FILE_ID = 101 ORDER BY 1"));
      assertEquals(Arrays.asList("200|6|null|pa", "201|6|null|s", "202|20|blue|null", "203|20|green|null", "204|1|BB:U:_12_1|null"),
                   rows(l_con, "SELECT PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, STRING_VALUE, SHORT_STRING_VALUE "
                               + "FROM BB_BB60_CMS_DOC.XYF_PROPERTIES WHERE PROPERTY_OWNER_ID >= 200 ORDER BY 1"));
      // NVL returns STRING_VALUE unless it is null and otherwise SHORT_STRING_VALUE, so each row
      // shows whichever column holds the value.
      assertEquals(Arrays.asList("1|0|null", "2|0|null", "3|0|null", "4|0|yynn", "4|1|ynnn", "5|0|BB:U:_12_1", "5|1|G:PG:_8_1"),
                   rows(l_con, "SELECT PROPERTY_DEFINITION_ID, VALUE_POSITION, NVL(STRING_VALUE, SHORT_STRING_VALUE) "
                               + "FROM BB_BB60_CMS_DOC.XYF_PROPERTIES WHERE PROPERTY_OWNER_ID = 101 ORDER BY 1, 2"));
      // File 101 must be flagged as having dead properties, matching the property rows checked
      // above.
      assertEquals("Y", value(l_con, "SELECT HAS_DEAD_PROPERTIES FROM BB_BB60_CMS_DOC.XYF_FILES WHERE FILE_ID = 101"));

      // The SCRIPT query returns the whole database as rows of statements. Equal dumps before and
      // after the rerun show that no step or conversion ran again.
      List<String> l_before = rows(l_con, "SCRIPT");
      new XythosDbInstaller().installOrUpdate();
      assertEquals(l_before, rows(l_con, "SCRIPT"));
    }
  }
}
