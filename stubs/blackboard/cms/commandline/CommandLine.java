/* Stand-in for the host platform's command-line tool runner, written from its callers in src/main/java. */
package blackboard.cms.commandline;

public final class CommandLine
{
  private CommandLine()
  {
  }

  /** Runs the tool on standard output and exits with its code; a failure prints its message and exits with 1. */
  public static void runCommandLineTool(CommandLineTool p_tool)
  {
    int l_code;
    try
    {
      l_code = p_tool.run(System.out);
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      l_code = 1;
    }
    System.exit(l_code);
  }
}
