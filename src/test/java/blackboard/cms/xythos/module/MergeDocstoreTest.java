/*
 * Checks the tables after a full merge, that a merge refuses to start while another one is
 * running, and each case that stepVerifyMerge refuses. Each test gets its own installation in a
 * temporary folder from Installation.merging and reads the tables straight through JDBC, with each
 * row's columns joined by '|'. merger() is called afresh for each attempt, so every MergeDocstore
 * is built from the install model as it is saved at that moment.
 */
package blackboard.cms.xythos.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static testsupport.Installation.execute;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.InstallModelException;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** Merging docstore bb_bb60_cms_doc2 into bb_bb60_cms_doc, with the data of examples/merge-data.sql. */
class MergeDocstoreTest
{
  /**
   * Schema prefixes with their trailing dot, put straight before a table name.
   */
  private static final String DEST = "BB_BB60_CMS_DOC.";
  private static final String SOURCE = "BB_BB60_CMS_DOC2.";

  @TempDir
  Path _dir;

  /**
   * The docstore named bb_bb60_cms_doc2 becomes the source and any other becomes the destination.
   * With more than one other docstore the last one listed wins, and with no bb_bb60_cms_doc2 the
   * source stays null.
   */
  private static MergeDocstore merger() throws Exception
  {
    InstallModel l_model = InstallModel.getSavedInstallModel();
    DocstoreInfo l_source = null;
    DocstoreInfo l_destination = null;
    for (DocstoreInfo l_docstore : l_model.getDocumentStores())
    {
      if (l_docstore.getDocstoreName().getValue().equals("bb_bb60_cms_doc2"))
      {
        l_source = l_docstore;
      }
      else
      {
        l_destination = l_docstore;
      }
    }
    return new MergeDocstore(l_source, l_destination);
  }

  /**
   * Joins the three version numbers with dots and appends the two run flags, so version 7.2.70
   * with both post steps run reads 7.2.70YY.
   */
  private static String version(Connection p_con, String p_schema) throws Exception
  {
    return value(p_con, "SELECT VERSION1 || '.' || VERSION2 || '.' || VERSION3 || POST_ADD_RUN || POST_UPGRADE_RUN FROM "
                        + p_schema + "XYTHOS_VERSION WHERE INSTALLABLE_MOD = 'blackboard.cms.xythos.module.ContentSystemModule'");
  }

  @Test
  void mergeMovesTheSourceIntoTheDestination() throws Exception
  {
    Installation l_install = Installation.merging(_dir);
    merger().merge();
    try (Connection l_con = l_install.oracle())
    {
      // Every principal id that the later assertions expect in files, ACLs, properties, comments,
      // locks, logs and versions appears in this list of the destination's lookups.
      assertEquals(Arrays.asList("10|BB:SR:SYSTEM_ADMIN", "11|BB:U:_12_1", "12|BB:U:_15_1", "14|BB:U:_14_1", "100|BB:U:_13_1"),
                   rows(l_con, "SELECT * FROM " + DEST + "XYF_PRINCIPAL_LOOKUPS ORDER BY 1"));
      assertEquals(Arrays.asList("500|12|12", "1001|100|100", "1002|11|14"),
                   rows(l_con, "SELECT FILE_ID, CREATED_BY, LAST_UPDATED_BY FROM " + DEST + "XYF_FILES WHERE FILE_ID > 7 ORDER BY 1"));
      assertEquals(Arrays.asList("500|12", "1002|11", "1002|100"),
                   rows(l_con, "SELECT FILE_ID, PRINCIPAL_ID FROM " + DEST + "XYF_ENTRY_ACLS WHERE FILE_ID > 7 ORDER BY 1, 2"));
      assertEquals(Arrays.asList("0|1002|kept", "1|14|of dave"),
                   rows(l_con, "SELECT PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, STRING_VALUE FROM " + DEST + "XYF_PROPERTIES ORDER BY 1"));
      assertEquals("5001|1002|11", rows(l_con, "SELECT * FROM " + DEST + "XYF_COMMENTS").get(0));
      assertEquals("6001|100", rows(l_con, "SELECT * FROM " + DEST + "XYF_LOCKS").get(0));
      assertEquals("1002|14|11", rows(l_con, "SELECT * FROM " + DEST + "XYF_LOGS").get(0));
      assertEquals("1101|1002|11", rows(l_con, "SELECT * FROM " + DEST + "XYF_FILE_VERSIONS").get(0));
      assertEquals(Arrays.asList("/|15|150|1000", "/archive|1|2|3"),
                   rows(l_con, "SELECT DIRECTORY, BYTES_THIS_PERIOD, BYTES_TOTAL, BANDWIDTH_QUOTA FROM " + DEST + "XYF_BANDWIDTH_USAGE ORDER BY 1"));
      // The destination keeps no cached principals after the merge.
      assertEquals("0", value(l_con, "SELECT COUNT(*) FROM " + DEST + "XYF_CACHED_PRINCIPALS"));
      // The destination keeps version 7.2.70 with both flags Y, while the source's numbers are
      // stored negated with both flags N.
      assertEquals("7.2.70YY", version(l_con, DEST));
      assertEquals("-7.-2.-70NN", version(l_con, SOURCE));
      // In the global schema the /archive root now lives in the destination, only the destination
      // file system is left, and new users are sent to it.
      assertEquals("bb_bb60_cms_doc", value(l_con, "SELECT FILE_LOCATION FROM BB_BB60_CMS.XY_ROOT_DIRECTORIES WHERE DIRECTORY_NAME = '/archive'"));
      assertEquals(Arrays.asList("bb_bb60_cms_doc"), rows(l_con, "SELECT NAME FROM BB_BB60_CMS.XY_FILE_SYSTEMS"));
      assertEquals("bb_bb60_cms_doc", value(l_con, "SELECT PARAMETER_VALUE FROM BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS "
                                                   + "WHERE PARAMETER_NAME = 'Xythos.Security.NewUserDocumentStore'"));
    }
  }

  @Test
  void anotherMergeInProgressStopsTheMergeBeforeAnyChange() throws Exception
  {
    Installation l_install = Installation.merging(_dir);
    try (Connection l_con = l_install.oracle())
    {
      // A destination whose POST_ADD_RUN is 'N' is what the merge takes as another merge in
      // progress.
      execute(l_con, "UPDATE " + DEST + "XYTHOS_VERSION SET POST_ADD_RUN = 'N'");
      List<String> l_before = data(l_con);
      // The message is checked on the cause that the InstallModelException carries.
      InstallModelException l_error = assertThrows(InstallModelException.class, () -> merger().merge());
      assertEquals("MergeDocstore:454: Can not merge while another merge is in progress.", l_error.getCause().getMessage());
      // Equal dumps before and after show that the refusal came before any row changed.
      assertEquals(l_before, data(l_con));
    }
  }

  /** Every row of the database, but for the merge's own restart records. */
  private static List<String> data(Connection p_con) throws Exception
  {
    // SCRIPT is H2's command that returns the whole database as SQL statements, one per row. The
    // filter drops every statement that mentions MERGE_DOC_RESTART, including its table
    // definition.
    return rows(p_con, "SCRIPT").stream().filter(l_row -> !l_row.contains("MERGE_DOC_RESTART")).collect(Collectors.toList());
  }

  @Test
  void verificationRefusesWhatCannotBeMerged() throws Exception
  {
    Installation l_install = Installation.merging(_dir);
    // another merge in progress: anotherMergeInProgressStopsTheMergeBeforeAnyChange
    String[][] l_cases = {
      {"INSERT INTO " + SOURCE + "XYTHOS_VERSION VALUES ('other.Module', 7, 2, 70, 'Y', 'Y')",
       "DELETE FROM " + SOURCE + "XYTHOS_VERSION WHERE INSTALLABLE_MOD = 'other.Module'", "MergeDocstore:344: Can not merge linked instances."},
      {"UPDATE BB_BB60_CMS.XY_FILE_SYSTEMS SET STORAGE_LOCATION = 0 WHERE NAME = 'bb_bb60_cms_doc2'",
       "UPDATE BB_BB60_CMS.XY_FILE_SYSTEMS SET STORAGE_LOCATION = 1", "MergeDocstore:325: All merged docstores must use external storage."},
      {"UPDATE " + SOURCE + "XYF_BLOBS SET TEMPORARY_STORAGE_LOCATION = 0", "UPDATE " + SOURCE + "XYF_BLOBS SET TEMPORARY_STORAGE_LOCATION = 1",
       "MergeDocstore:405: All merged docstores must use external storage."},
      {"UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'TRUE' WHERE PARAMETER_NAME = 'Xythos.Workflow.Enabled'",
       "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'FALSE' WHERE PARAMETER_NAME = 'Xythos.Workflow.Enabled'",
       "MergeDocstore:344: Can not merge instances that have workflow enabled."},
      {"INSERT INTO " + SOURCE + "XYF_COMMENTS VALUES (1, 0, 13); INSERT INTO " + DEST + "XYF_COMMENTS VALUES (2, 0, 11)",
       "DELETE FROM " + SOURCE + "XYF_COMMENTS WHERE FILE_ID = 0; DELETE FROM " + DEST + "XYF_COMMENTS WHERE FILE_ID = 0",
       "MergeDocstore:382: Unable to merge docstores due to conflicting entries in XYF_COMMENTS"},
      {"INSERT INTO " + SOURCE + "XYF_PRINCIPAL_LOOKUP_ALIASES VALUES (12, 'BB:U:_99_1', 1)",
       "DELETE FROM " + SOURCE + "XYF_PRINCIPAL_LOOKUP_ALIASES WHERE PRINCIPAL_ID = 'BB:U:_99_1'",
       "MergeDocstore:353: Principal Alias for BB:U:_13_1 and BB:U:_99_1 was not expected."},
      {"UPDATE " + SOURCE + "XYF_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_IMPL_ID = 2 WHERE PRINCIPAL_ID = 'BB:U:_12_1'",
       "UPDATE " + SOURCE + "XYF_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_IMPL_ID = 1",
       "MergeDocsotre:552: Principals exist whose principal manager implementation does not match."},
      {"INSERT INTO BB_BB60_CMS.XY_USER_MATCH_INFO VALUES (2, 'BB:U:_13_1', 1, 1, 'alice')",
       "DELETE FROM BB_BB60_CMS.XY_USER_MATCH_INFO WHERE USER_MATCH_ID = 2",
       "MergeDocstore:572: Conflicting primary principal IDs: BB:U:_13_1  BB:U:_12_1"}
    };
    try (Connection l_con = l_install.oracle())
    {
      // The untouched data must pass first, so each later failure is caused by its own case alone.
      merger().stepVerifyMerge();
      // Each case holds statements that break one rule, statements that undo them, and the
      // expected message. Undoing each case before the next one keeps the cases from adding up.
      for (String[] l_case : l_cases)
      {
        // execute runs one statement per prepared statement, so a case with several statements
        // separates them with '; ' and they are split here.
        execute(l_con, l_case[0].split("; "));
        // The expected message doubles as the failure text, naming the case that did not throw.
        InstallModelException l_error = assertThrows(InstallModelException.class, () -> merger().stepVerifyMerge(), l_case[2]);
        assertEquals(l_case[2], l_error.getCause().getMessage());
        execute(l_con, l_case[1].split("; "));
      }
    }
  }
}
