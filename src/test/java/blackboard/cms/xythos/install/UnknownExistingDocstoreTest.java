/*
 * With an existing-engine configuration whose docstore name matches none of the installation's
 * docstores, installOrUpdate must fail with an InstallModelException naming that docstore.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xythos.storageServer.api.installer.InstallModelException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

class UnknownExistingDocstoreTest
{
  @TempDir
  Path _dir;

  @Test
  void anUnknownDocstoreNameFails() throws Exception
  {
    // Overrides only the docstore name key, with a name the existing installation does not have.
    Installation.existingEngine(_dir, "bbconfig.cs.existing.docstore.name", "nope");
    InstallModelException l_error = assertThrows(InstallModelException.class,
                                                 () -> new XythosDbInstaller().installOrUpdate());
    assertEquals("XEDMDbFactory:70: Invalid or nonexistent docstore name nope specified.", l_error.getMessage());
  }
}
