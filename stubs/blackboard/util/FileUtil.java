/* Stand-in for the host platform's file utilities, written from their callers in src/main/java. */
package blackboard.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtil
{
  private FileUtil()
  {
  }

  public static void copyFile(File p_from, File p_to) throws IOException
  {
    Files.copy(p_from.toPath(), p_to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /** Deletes the file, or the folder with all it holds; true when it is gone. */
  public static boolean delete(File p_file)
  {
    File[] l_children = p_file.listFiles();
    if (l_children != null)
    {
      for (File l_child : l_children)
      {
        delete(l_child);
      }
    }
    return p_file.delete() || !p_file.exists();
  }
}
