/* Stand-in for the Oracle and SQL Server database servers, on H2. */
package standin;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Oracle and SQL Server database servers, shared by the two driver stand-ins.
 * Each server is one H2 database in a file under the folder named by the system property
 * "standin.h2.dir" (default "h2data" in the working folder); an Oracle user or a SQL Server
 * database is an H2 schema. The servers' own administration statements (users, databases,
 * tablespaces, logins, roles, grants, logon triggers, session kills, snapshot settings) are done
 * here as what they mean on H2; every other statement goes to H2 unchanged, and one that H2 cannot
 * prepare is checked when it runs, as the servers check statements. Passwords are not checked: every
 * connection uses the one H2 account.
 */
public final class DbServer
{
  private static final Pattern CREATE =
    Pattern.compile("(?is).*\\bCREATE\\s+(?:USER\\s+(\\w+)\\s+IDENTIFIED|DATABASE\\s+(\\w+))\\b.*");
  private static final Pattern DROP = Pattern.compile("(?is).*\\bDROP\\s+(?:USER|DATABASE)\\s+(\\w+)\\b.*");
  private static final Pattern ADMIN = Pattern.compile("(?is)\\s*(DECLARE|BEGIN|GRANT|REVOKE|EXEC|SP_\\w+|KILL"
    + "|CREATE\\s+OR\\s+REPLACE\\s+TRIGGER|IF\\s*\\(|ALTER\\s+(DATABASE|SESSION|SYSTEM))\\b.*");
  private static final Pattern DBO = Pattern.compile("(?i)\\b(\\w+)\\.dbo\\.(\\w+)");

  private DbServer()
  {
  }

  /**
   * Opens the H2 database standing in for one server.
   *
   * @param p_server file name of the server's database
   * @param p_mode H2 compatibility mode
   * @param p_schema default schema, which must exist; null for the whole database
   * @param p_sqlServer true to read SQL Server's database.dbo.table names
   */
  public static Connection connect(String p_server, String p_mode, String p_schema, boolean p_sqlServer)
    throws SQLException
  {
    File l_dir = new File(System.getProperty("standin.h2.dir", "h2data"));
    Connection l_con = DriverManager.getConnection("jdbc:h2:" + new File(l_dir, p_server).getAbsolutePath()
                                                   + ";MODE=" + p_mode + ";LOCK_TIMEOUT=10000", "sa", "");
    if (p_schema != null)
    {
      String l_schema = p_schema.toUpperCase();
      try (PreparedStatement l_stmt = l_con.prepareStatement(
             "SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?"))
      {
        l_stmt.setString(1, l_schema);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          if (!l_rs.next())
          {
            l_con.close();
            throw new SQLException("Login failed: " + p_schema + " does not exist; logon denied", "28000");
          }
        }
      }
      l_con.setSchema(l_schema);
    }
    return wrap(l_con, p_sqlServer);
  }

  private static Connection wrap(Connection p_con, boolean p_sqlServer)
  {
    InvocationHandler l_handler = (proxy, method, args) -> {
      if (method.getName().equals("prepareStatement") && args[0] instanceof String)
      {
        String l_sql = (String) args[0];
        PreparedStatement l_admin = administration(p_con, l_sql);
        if (l_admin != null)
        {
          return l_admin;
        }
        if (p_sqlServer)
        {
          args[0] = DBO.matcher(l_sql).replaceAll("$1.$2");
        }
        try
        {
          return invoke(p_con, method, args);
        }
        catch (SQLException e)
        {
          return deferred(p_con, method, args);
        }
      }
      return invoke(p_con, method, args);
    };
    return (Connection) Proxy.newProxyInstance(DbServer.class.getClassLoader(),
                                               new Class<?>[] {Connection.class}, l_handler);
  }

  /**
   * Returns a statement doing on H2 what a server administration statement means, or null when
   * the statement is not one.
   */
  private static PreparedStatement administration(Connection p_con, String p_sql)
  {
    String l_h2;
    Matcher l_matcher = CREATE.matcher(p_sql);
    if (l_matcher.matches())
    {
      String l_name = l_matcher.group(1) != null ? l_matcher.group(1) : l_matcher.group(2);
      l_h2 = "CREATE SCHEMA IF NOT EXISTS " + l_name;
    }
    else if ((l_matcher = DROP.matcher(p_sql)).matches())
    {
      l_h2 = "DROP SCHEMA IF EXISTS " + l_matcher.group(1) + " CASCADE";
    }
    else if (ADMIN.matcher(p_sql).matches())
    {
      // GRANT, REVOKE, logon triggers, session kills and the rest change nothing here, so no
      // permission or session rule the servers would apply takes effect.
      l_h2 = null; // no meaning on H2
    }
    else
    {
      return null;
    }
    InvocationHandler l_handler = (proxy, method, args) -> {
      switch (method.getName())
      {
        case "execute":
        case "executeUpdate":
          if (l_h2 != null)
          {
            try (Statement l_stmt = p_con.createStatement())
            {
              l_stmt.execute(l_h2);
            }
          }
          return method.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0);
        case "close":
          return null;
        default:
          // Only running and closing work on these statements; setting a parameter or running a
          // query throws, where a server's statement would accept them.
          throw new SQLException("Not supported on an administration statement: " + method.getName());
      }
    };
    return (PreparedStatement) Proxy.newProxyInstance(DbServer.class.getClassLoader(),
                                                      new Class<?>[] {PreparedStatement.class}, l_handler);
  }

  /**
   * A statement that H2 could not prepare: like the servers, which check a statement when it runs,
   * it is prepared when it first runs, with the parameters and batches set so far.
   */
  private static PreparedStatement deferred(Connection p_con, java.lang.reflect.Method p_prepare, Object[] p_args)
  {
    List<Object[]> l_calls = new ArrayList<Object[]>();
    InvocationHandler l_handler = (proxy, method, args) -> {
      String l_name = method.getName();
      if (l_name.startsWith("set") || l_name.equals("addBatch") || l_name.equals("clearParameters"))
      {
        l_calls.add(new Object[] {method, args});
        return null;
      }
      if (l_name.equals("close"))
      {
        return null;
      }
      PreparedStatement l_stmt = (PreparedStatement) invoke(p_con, p_prepare, p_args);
      for (Object[] l_call : l_calls)
      {
        invoke(l_stmt, (java.lang.reflect.Method) l_call[0], (Object[]) l_call[1]);
      }
      return invoke(l_stmt, method, args);
    };
    return (PreparedStatement) Proxy.newProxyInstance(DbServer.class.getClassLoader(),
                                                      new Class<?>[] {PreparedStatement.class}, l_handler);
  }

  private static Object invoke(Object p_target, java.lang.reflect.Method p_method, Object[] p_args)
    throws Throwable
  {
    try
    {
      return p_method.invoke(p_target, p_args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }
}
