/* Stand-in for the host platform's file system service factory, written from its callers in src/main/java. */
package blackboard.platform.filesystem;

public final class FileSystemServiceFactory
{
  private FileSystemServiceFactory()
  {
  }

  public static FileSystemService getInstance()
  {
    return new FileSystemService();
  }
}
