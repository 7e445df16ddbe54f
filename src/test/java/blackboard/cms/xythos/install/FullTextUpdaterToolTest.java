/*
 * Covers how FullTextUpdaterTool deals with the index folder named by the
 * Xythos.Search.IndexLocation parameter. After a normal install, one test deletes the folder and
 * expects the tool to recreate it, print three lines and return 0. The other test points the
 * parameter below a regular file, where no directory can be made, and expects an IOException
 * naming the path while nothing is created.
 */
package blackboard.cms.xythos.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Installation.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Installation;

class FullTextUpdaterToolTest
{
  @TempDir
  Path _dir;

  @Test
  void createsTheMissingIndexFolderOfTheInstallation() throws Exception
  {
    new Installation(_dir);
    new XythosDbInstaller().installOrUpdate();
    Path l_index = _dir.resolve("content/cms_index_dir");
    // The install made this folder, so it is removed here to force the tool to create it again.
    Files.delete(l_index);

    ByteArrayOutputStream l_out = new ByteArrayOutputStream();
    assertEquals(0, new FullTextUpdaterTool().run(new PrintStream(l_out, true)));
    // %n expands to the platform line separator, matching what println writes on the PrintStream.
    assertEquals(String.format("Updating full text index.%nIndex in old format, updating.%nIndex successfully updated.%n"),
                 l_out.toString());
    assertTrue(Files.isDirectory(l_index));
  }

  @Test
  void failsWhenTheIndexFolderCannotBeCreated() throws Exception
  {
    Installation l_install = new Installation(_dir);
    new XythosDbInstaller().installOrUpdate();
    Path l_file = Files.createFile(_dir.resolve("plain-file"));
    try (Connection l_con = l_install.oracle())
    {
      // A path below a regular file can never become a directory, so the tool's attempt to create
      // the index folder there must fail.
      update(l_con, "UPDATE BB_BB60_CMS.XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ? "
                    + "WHERE PARAMETER_NAME = 'Xythos.Search.IndexLocation'", l_file + "/sub/index");
    }

    IOException l_error = assertThrows(IOException.class,
                                       () -> new FullTextUpdaterTool().run(new PrintStream(new ByteArrayOutputStream())));
    assertEquals("Unable to create directory " + l_file + "/sub/index", l_error.getMessage());
    // The failed attempt leaves no partial directory behind under the file.
    assertFalse(Files.exists(_dir.resolve("plain-file/sub")));
  }
}
