/* Stand-in for the host platform's platform utilities, written from its callers in src/main/java. */
package blackboard.util;

public final class PlatformUtil
{
  private PlatformUtil()
  {
  }

  /** Reads os.name at each call. */
  public static boolean osIsWindows()
  {
    return System.getProperty("os.name", "").startsWith("Windows");
  }
}
