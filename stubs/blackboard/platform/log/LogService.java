/* Stand-in for the host platform's log service, written from its callers in src/main/java. */
package blackboard.platform.log;

/** Writes each message with its level to standard error. */
public class LogService
{
  LogService()
  {
  }

  public void logInfo(String p_message)
  {
    log("INFO", p_message);
  }

  public void logWarning(String p_message)
  {
    log("WARNING", p_message);
  }

  public void logFatal(String p_message)
  {
    log("FATAL", p_message);
  }

  private static void log(String p_level, String p_message)
  {
    System.err.println(p_level + ": " + p_message);
  }
}
