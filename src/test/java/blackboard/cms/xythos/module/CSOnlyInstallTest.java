/*
 * Checks ContentSystemModule.isCSOnlyInstall on a fresh installation, changing the tables it reads
 * between calls through a separate JDBC connection. The steps build on each other: a second module
 * in XYTHOS_VERSION turns the answer false, disabling the content system parameter turns it true
 * again, and setting another user lifecycle class turns it false.
 */
package blackboard.cms.xythos.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Installation.execute;

import blackboard.cms.xythos.install.XythosDbInstaller;

import com.xythos.security.api.Context;
import com.xythos.storageServer.admin.api.AdminUtil;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

class CSOnlyInstallTest
{
  @TempDir
  Path _dir;

  @Test
  void csOnlyWhenEnabledWithTwoModulesOrDisabledWithThePlatformsPrincipalManager() throws Exception
  {
    Installation l_install = new Installation(_dir);
    XythosDbInstaller l_installer = new XythosDbInstaller();
    l_installer.installOrUpdate();
    ContentSystemModule l_module = new ContentSystemModule();
    // The module reaches its tables through the installer's global schema, so this must come
    // before any isCSOnlyInstall call.
    l_module.setDatabaseInfo(l_installer.getGlobalSchema());
    Context l_context = AdminUtil.getContextForAdmin("test");
    try (Connection l_con = l_install.oracle())
    {
      assertTrue(l_module.isCSOnlyInstall(l_context));

      execute(l_con, "INSERT INTO BB_BB60_CMS.XYTHOS_VERSION VALUES ('other.Module', 7, 2, 70, 'Y', 'Y')");
      assertFalse(l_module.isCSOnlyInstall(l_context));

      execute(l_con, "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'false' WHERE PARAMETER_NAME = 'Xythos.ContentSystem.Enabled'");
      assertTrue(l_module.isCSOnlyInstall(l_context));

      execute(l_con, "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = 'other.Manager' WHERE PARAMETER_NAME = 'Xythos.Security.UserLifecycleClass'");
      assertFalse(l_module.isCSOnlyInstall(l_context));
    }
    finally
    {
      // Rolls the admin context back even when an assertion fails.
      l_context.rollbackContext();
    }
  }
}
