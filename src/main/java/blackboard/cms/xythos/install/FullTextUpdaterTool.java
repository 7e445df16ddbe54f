/*
 * Command-line tool that makes sure the directory named by the global index-location parameter
 * exists. If that directory is missing but its parent exists, the parent is taken as an old-format
 * index and handed to FileUtil.delete. The directory is then created with mkdirs. Failure to
 * create it raises IOException; otherwise run returns 0.
 */
package blackboard.cms.xythos.install;

import blackboard.cms.commandline.CommandLine;
import blackboard.cms.commandline.CommandLineTool;
import blackboard.util.FileUtil;

import com.xythos.storageServer.admin.api.Parameter;
import com.xythos.storageServer.api.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Updates the full text index.
 */
public class FullTextUpdaterTool implements CommandLineTool
{
  public FullTextUpdaterTool()
  {
  }

  /**
   * Executes this tool.
   * @param p_out print stream to write messages to the user on
   */
  public int run(PrintStream p_out) throws Exception
  {
    p_out.println("Updating full text index.");

    Parameter l_indexLocationParam = Parameters.getGlobalParameter(Parameters.INDEX_LOCATION);
    String indexLoc = l_indexLocationParam.getValue();

    File indexDir = new File(indexLoc);
    File indexParentDir = indexDir.getParentFile();

    // For example, a missing /data/index with an existing /data counts as the old layout.
    if (!indexDir.exists() && indexParentDir.exists())
    {
      p_out.println("Index in old format, updating.");
      FileUtil.delete(indexParentDir);
    }

    // Checked again after the delete, so the directory is rebuilt both for a fresh install and
    // after an old-format cleanup.
    if (!indexDir.exists())
    {
      if (!indexDir.mkdirs())
        throw new IOException("Unable to create directory " + indexLoc);
    }

    p_out.println("Index successfully updated.");
    return 0;
  }

  public static void main(String [] args)
  {
    FullTextUpdaterTool ftut = new FullTextUpdaterTool();
    CommandLine.runCommandLineTool(ftut);
  }
}
