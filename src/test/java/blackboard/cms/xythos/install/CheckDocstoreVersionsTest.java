/*
 * Checks both refusals the installer makes when more than one docstore exists. After a normal
 * install, a second docstore named other_doc is added through the install model into its own
 * schema, and its version rows are then lowered so it counts as older. A proxy docstore is slipped
 * in through an overridden getAllDocstores, and checkDocstoreVersions must reject it for its
 * database type. A plain rerun of installOrUpdate must then refuse the older, unknown other_doc.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static testsupport.Installation.execute;

import com.xythos.common.api.Value;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

/** With several docstores, an upgrade needs each on a supported database type and each unknown one up to date. */
class CheckDocstoreVersionsTest
{
  @TempDir
  Path _dir;

  @Test
  void unsupportedTypeAndUnknownOlderDocstoreAreRefused() throws Exception
  {
    Installation l_install = new Installation(_dir);
    XythosDbInstaller l_installer = new XythosDbInstaller();
    l_installer.installOrUpdate();
    // The docstore is added to the model that the installer which just ran has loaded, so
    // install(true) below places it in the same installation.
    DocstoreInfo l_other = l_installer.getInstallModel().newDocumentStore(1);
    l_other.getDocstoreName().setValue("other_doc");
    ((NeedsJDBCURL) l_other).getEnteredJDBCURL().setValue("jdbc:oracle:thin:@localhost:1521:ORCL");
    l_other.getUsername().setValue("other_doc");
    l_other.getPassword().setValue("secret");
    try (Connection l_con = l_install.oracle())
    {
      // The schema has to exist before install(true), which creates the docstore's tables inside
      // it.
      execute(l_con, "CREATE SCHEMA OTHER_DOC");
      l_other.install(true);
      // Setting VERSION3 to 25 on every row leaves this docstore behind the 7.2.70 that the
      // installer writes, which makes it an older docstore the upgrade must refuse.
      execute(l_con, "UPDATE OTHER_DOC.XYTHOS_VERSION SET VERSION3 = 25");
    }

    Value l_name = new Value("name");
    l_name.setValue("fake_doc");
    // The handler answers getDatabaseType with 3 and every other call, getDocstoreName included,
    // with the same Value. That is why the refusal names fake_doc.
    DocstoreInfo l_fake = (DocstoreInfo) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] {DocstoreInfo.class},
      (proxy, method, args) -> method.getName().equals("getDatabaseType") ? (Object) 3 : l_name);
    // The override puts the proxy at index 0 and copies the docstores the base method returns
    // after it. The array therefore grows by one, and the expected type refusal names fake_doc.
    XythosDbInstaller l_withFake = new XythosDbInstaller()
    {
      public DocstoreInfo[] getAllDocstores()
        throws com.xythos.common.api.XythosException, java.sql.SQLException, ClassNotFoundException, IllegalAccessException,
               InstantiationException
      {
        DocstoreInfo[] l_stores = super.getAllDocstores();
        DocstoreInfo[] l_all = new DocstoreInfo[l_stores.length + 1];
        l_all[0] = l_fake;
        System.arraycopy(l_stores, 0, l_all, 1, l_stores.length);
        return l_all;
      }
    };
    assertEquals("XythosDbInstaller:202: Docstore fake_doc is installed on an unsupported database type.",
                 assertThrows(InstallModelException.class, l_withFake::checkDocstoreVersions).getMessage());

    // A plain installer returns only the real docstores, so this run is refused because other_doc
    // is older and not known to it.
    assertEquals("XythosDbInstaller:207: Multiple docstore installations must be upgraded by xythos installer prior to "
                 + "upgrading blackboard. other_doc is unknown.",
                 assertThrows(InstallModelException.class, () -> new XythosDbInstaller().installOrUpdate()).getMessage());
  }
}
