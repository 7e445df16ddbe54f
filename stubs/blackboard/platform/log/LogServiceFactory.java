/* Stand-in for the host platform's log service factory, written from its callers in src/main/java. */
package blackboard.platform.log;

public final class LogServiceFactory
{
  private static final LogService LOG = new LogService();

  private LogServiceFactory()
  {
  }

  public static LogService getInstance()
  {
    return LOG;
  }
}
