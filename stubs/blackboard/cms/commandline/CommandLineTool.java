/* Stand-in for the host platform's command-line tool contract, written from its callers in src/main/java. */
package blackboard.cms.commandline;

import java.io.PrintStream;

public interface CommandLineTool
{
  /** Runs the tool, writing to p_out; returns the exit code. */
  int run(PrintStream p_out) throws Exception;
}
