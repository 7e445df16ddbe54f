/* Stand-in for the document engine's installer log, written from its callers in src/main/java. */
package com.xythos.installer.util;

public final class InstallerUtil
{
  private InstallerUtil()
  {
  }

  public static void logln(String p_message)
  {
    System.err.println(p_message);
  }
}
