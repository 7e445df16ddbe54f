/*
 * Exercises PostInstallConfig's steps one at a time on a single installation that all tests share
 * and that install() makes once. Each step goes through run(), which gets a context, overrides its
 * security manager, calls the step and commits. The tests check three rules. A parameter is
 * replaced only when it holds a known old value. Configured listeners are sorted into synchronous
 * and asynchronous lists. The placeholder property definition is created only in an empty
 * namespace.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static testsupport.Installation.execute;
import static testsupport.Installation.update;
import static testsupport.Installation.rows;
import static testsupport.Installation.value;

import blackboard.cms.events.FileSystemEntryListener;
import blackboard.cms.xythos.XythosContextUtil;

import com.xythos.security.api.Context;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** The rules PostInstallConfig applies on an installed global schema. */
class PostInstallConfigTest
{
  private static final String PARAM = "SELECT PARAMETER_VALUE FROM BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS WHERE PARAMETER_NAME = ?";
  private static final String SET = "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? WHERE PARAMETER_NAME = ?";

  @TempDir
  static Path s_dir;
  private static Installation s_install;

  /**
   * The two listener classes differ only in isAsynchronous, which is what
   * registerContentSystemListeners sorts on.
   */
  public static class SyncListener implements FileSystemEntryListener
  {
    public boolean isAsynchronous()
    {
      return false;
    }
  }

  public static class AsyncListener implements FileSystemEntryListener
  {
    public boolean isAsynchronous()
    {
      return true;
    }
  }

  /**
   * Tests change this shared installation's rows. The listener test puts the configuration back in
   * its finally block.
   */
  @BeforeAll
  static void install() throws Exception
  {
    s_install = new Installation(s_dir);
    new XythosDbInstaller().installOrUpdate();
  }

  private static void run(Step p_step) throws Exception
  {
    Context l_context = XythosContextUtil.getContext();
    XythosContextUtil.overrideSecurityManager(l_context);
    p_step.run(l_context);
    // The commit makes the step's changes visible to the separate JDBC connection that the test
    // then queries.
    l_context.commitContext();
  }

  private interface Step
  {
    void run(Context p_context) throws Exception;
  }

  @Test
  void parametersChangedOnlyFromTheirOldValues() throws Exception
  {
    try (Connection l_con = s_install.oracle())
    {
      // The value 70 is left alone by the step. LuceneSearch is an old value, so the step replaces
      // it with DefaultContentSearch.
      update(l_con, SET, "70", "Xythos.Search.MaxDASLQuerySize");
      update(l_con, SET, "com.xythos.plugins.lucene.LuceneSearch", "Xythos.Search.ContentSearchClass");
      run(PostInstallConfig::setContentSystemParameters);
      assertEquals("70", value(l_con, PARAM, "Xythos.Search.MaxDASLQuerySize"));
      assertEquals("com.xythos.search.DefaultContentSearch", value(l_con, PARAM, "Xythos.Search.ContentSearchClass"));

      // Any other class name counts as the site's own choice and survives the step.
      update(l_con, SET, "my.own.Search", "Xythos.Search.ContentSearchClass");
      run(PostInstallConfig::setContentSystemParameters);
      assertEquals("my.own.Search", value(l_con, PARAM, "Xythos.Search.ContentSearchClass"));
    }
  }

  @Test
  void listenersSplitBySynchronyAndAnEmptyListKeepsTheParameter() throws Exception
  {
    // With SyncListener configured twice, both copies land in the sync list, each followed by a
    // comma, and AsyncListener goes alone into the async list.
    new Installation(s_dir, "blackboard.xythos.xythosListener",
                     SyncListener.class.getName() + "," + AsyncListener.class.getName() + "," + SyncListener.class.getName());
    run(PostInstallConfig::registerContentSystemListeners);
    try (Connection l_con = s_install.oracle())
    {
      String l_sync = SyncListener.class.getName() + ",";
      assertEquals(l_sync + l_sync, value(l_con, PARAM, "Xythos.Internal.SyncEventListenerClasses"));
      assertEquals(AsyncListener.class.getName() + ",", value(l_con, PARAM, "Xythos.Internal.AsyncEventListenerClasses"));

      // Now no asynchronous listener is configured. The sync list is rewritten, while the async
      // parameter keeps its earlier value rather than being emptied.
      new Installation(s_dir, "blackboard.xythos.xythosListener", SyncListener.class.getName());
      run(PostInstallConfig::registerContentSystemListeners);
      assertEquals(l_sync, value(l_con, PARAM, "Xythos.Internal.SyncEventListenerClasses"));
      assertEquals(AsyncListener.class.getName() + ",", value(l_con, PARAM, "Xythos.Internal.AsyncEventListenerClasses"));
    }
    finally
    {
      // Restores the default configuration so that other tests in the class do not see these
      // listeners.
      new Installation(s_dir);
    }
  }

  @Test
  void placeholderOnlyInAnEmptyNamespace() throws Exception
  {
    String l_names = "SELECT D.PROPERTY_NAME FROM BB_BB60_CMS.XY_PROPERTY_DEFINITIONS D, BB_BB60_CMS.XY_NAMESPACES N "
                     + "WHERE D.NAMESPACE_ID = N.NAMESPACE_ID AND N.NAMESPACE_NAME = 'blackboard.com'";
    try (Connection l_con = s_install.oracle())
    {
      // With the definition renamed, the namespace still holds one property, so the step adds no
      // placeholder.
      execute(l_con, "UPDATE BB_BB60_CMS.XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = 'bb.other' WHERE PROPERTY_NAME = 'bb.placeholder'");
      run(PostInstallConfig::createPlaceholderPropDef);
      assertEquals(Collections.singletonList("bb.other"), rows(l_con, l_names));

      // Deleting the last definition empties the namespace, and the next run creates
      // bb.placeholder again.
      execute(l_con, "DELETE FROM BB_BB60_CMS.XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = 'bb.other'");
      run(PostInstallConfig::createPlaceholderPropDef);
      assertEquals(Arrays.asList("bb.placeholder"), rows(l_con, l_names));
    }
  }
}
