/* Part of the Oracle and SQL Server driver stand-ins. */
package standin;

import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.util.logging.Logger;

/** Part of the Oracle and SQL Server driver stand-ins: the parts of a JDBC driver that say what it is. */
public abstract class ServerDriver implements Driver
{
  public DriverPropertyInfo[] getPropertyInfo(String p_url, java.util.Properties p_info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    // Always false here; the real Oracle and SQL Server drivers report true.
    return false;
  }

  public Logger getParentLogger()
  {
    return Logger.getLogger(getClass().getName());
  }
}
