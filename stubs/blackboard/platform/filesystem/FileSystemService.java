/* Stand-in for the host platform's file system service, written from its callers in src/main/java. */
package blackboard.platform.filesystem;

import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;

public class FileSystemService
{
  FileSystemService()
  {
  }

  /** The recycle folder, under the shared content folder. */
  public File getRecycleDirectory()
  {
    return new File(ConfigurationServiceFactory.getInstance().getSharedContentDir(), "recycle");
  }
}
