/*
 * Checks three rules of ContentSystemGlobalSchemaUpgrader on an installation that
 * examples/older-installation.sql makes older. Principals on either side of a batch boundary are
 * converted or reported once, a completed step is not run again, and the event listener parameters
 * are rewritten as shown. Parameters are read and written through the test's own JDBC connection
 * with PARAM and SET.
 */
package blackboard.cms.xythos.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Installation.execute;
import static testsupport.Installation.update;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import blackboard.cms.xythos.install.XythosDbInstaller;

import com.xythos.storageServer.api.installer.GlobalSchemaInfo;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** Rules of the content system's upgrade on the global schema. */
class UpgraderRulesTest
{
  /**
   * PARAM takes the parameter name; SET takes the new value first and the name second, in the
   * order of its placeholders.
   */
  private static final String PARAM = "SELECT PARAMETER_VALUE FROM BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";
  private static final String SET = "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = ?";
  private static final String ASYNC = "Xythos.Internal.AsyncEventListenerClasses";
  private static final String SYNC = "Xythos.Internal.SyncEventListenerClasses";

  @TempDir
  Path _dir;

  @Test
  void principalsAtTheEdgesOfBatchesAreConvertedOnce() throws Exception
  {
    Installation l_install = Installation.older(_dir);
    try (Connection l_con = l_install.oracle())
    {
      // lookup ids start at 10, so batches of 500 hold 10-508, 509-1007, 1008-...
      execute(l_con, "INSERT INTO BB_BB60.USERS VALUES (30, 'edge508'), (31, 'edge509')",
              "INSERT INTO BB_BB60_CMS.XY_PRINCIPAL_LOOKUPS VALUES (508, 'U:edge508'), (509, 'U:edge509'), (1007, 'U:gone1007'), (1008, 'U:gone1008')",
              "INSERT INTO BB_BB60_CMS.XY_PRINCIPAL_LOOKUP_ALIASES VALUES (508, 'U:edge508', 1), (509, 'U:edge509', 1), (1007, 'U:gone1007', 1), (1008, 'U:gone1008', 1)");
    }
    // installLog runs installOrUpdate again, which upgrades the older data, and returns what it
    // wrote to standard error.
    String l_log = Installation.installLog();
    try (Connection l_con = l_install.oracle())
    {
      // Lookups 508 and 509 match the users added above and receive BB:U: ids, while 1007 and 1008
      // match no user added here and keep their old ids. The last column is cut off before
      // comparing.
      assertEquals(Arrays.asList("508|BB:U:_30_1", "509|BB:U:_31_1", "1007|U:gone1007", "1008|U:gone1008"),
                   rows(l_con, "SELECT * FROM BB_BB60_CMS.XY_PRINCIPAL_LOOKUP_ALIASES WHERE INTERNAL_PRINCIPAL_ID > 500 ORDER BY 1")
                     .stream().map(r -> r.substring(0, r.lastIndexOf('|'))).toList());
    }
    for (String l_id : new String[] {"U:gone1007", "U:gone1008"})
    {
      // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
      // number of matches: one log line gives two pieces and a count of 1. The trailing space
      // keeps a longer id from matching.
      assertEquals(1, l_log.split("Could not convert principalID: " + l_id + " ", -1).length - 1, l_id);
    }
  }

  @Test
  void aCompletedStepIsNotRunAgain() throws Exception
  {
    Installation l_install = Installation.older(_dir);
    GlobalSchemaInfo l_global = new XythosDbInstaller().getGlobalSchema();
    // The first upgrade from 7.2.16 completes its steps.
    new ContentSystemGlobalSchemaUpgrader(l_global, 7, 2).upgrade(7, 2, 16);
    try (Connection l_con = l_install.oracle())
    {
      execute(l_con, "INSERT INTO BB_BB60_CMS.XY_SEARCH_PARSER_FACTORIES VALUES ('blackboard.cms.fulltext.extraction.BbContentParserFactory')");
      // Upgrading from 7.2.16 again must leave the hand-inserted factory row in place and add no
      // duplicate, which the exact expected list checks.
      new ContentSystemGlobalSchemaUpgrader(l_global, 7, 2).upgrade(7, 2, 16);
      assertEquals(Arrays.asList("blackboard.cms.fulltext.extraction.BbContentParserFactory", "my.ParserFactory"),
                   rows(l_con, "SELECT * FROM BB_BB60_CMS.XY_SEARCH_PARSER_FACTORIES ORDER BY 1"));
    }
  }

  @Test
  void listenerListRewrites() throws Exception
  {
    Installation l_install = Installation.older(_dir);
    // One upgrader serves all three checks. Each step works on the upgrader's own connection, so
    // its changes are committed there before the test's connection reads them.
    ContentSystemGlobalSchemaUpgrader l_upgrader =
      new ContentSystemGlobalSchemaUpgrader(new XythosDbInstaller().getGlobalSchema(), 7, 2);
    try (Connection l_con = l_install.oracle())
    {
      update(l_con, SET, "blackboard.cms.events.recyclebin.FileSystemEntryCreatedAsyncListenerImpl", ASYNC);
      update(l_con, SET, "blackboard.cms.events.recyclebin.FileSystemEntryMovedImmediateListenerImpl", SYNC);
      // Each list holds only a recycle bin listener, so removing it leaves both lists empty.
      l_upgrader.removeTrashListeners();
      l_upgrader.getConnection().commit();
      // an empty list is stored as Oracle stores '': NULL
      assertEquals("null", value(l_con, PARAM, ASYNC));
      assertEquals("null", value(l_con, PARAM, SYNC));

      // an entry that only contains the old listener's name is kept, but indexing is switched to events
      update(l_con, SET, " com.xythos.plugins.lucene.LuceneEventListener,a.Listener", ASYNC);
      l_upgrader.stepUpdateEventBasedIndexingParameterValue();
      l_upgrader.getConnection().commit();
      assertEquals(" com.xythos.plugins.lucene.LuceneEventListener,a.Listener", value(l_con, PARAM, ASYNC));
      assertEquals("TRUE", value(l_con, PARAM, "Xythos.Search.EventBasedIndexingEnabled"));

      // nothing changes unless the content system is the only product
      update(l_con, SET, "com.xythos.plugins.lucene.LuceneEventListener,a.Listener", ASYNC);
      update(l_con, SET, "false", "Xythos.ContentSystem.Enabled");
      update(l_con, SET, "other.Manager", "Xythos.Security.UserLifecycleClass");
      l_upgrader.stepUpdateEventBasedIndexingParameterValue();
      l_upgrader.getConnection().commit();
      // With the content system disabled and another lifecycle class, the list keeps the old
      // listener's name.
      assertEquals("com.xythos.plugins.lucene.LuceneEventListener,a.Listener", value(l_con, PARAM, ASYNC));
    }
  }
}
