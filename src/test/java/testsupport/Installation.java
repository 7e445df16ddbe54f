package testsupport;

import blackboard.cms.xythos.install.XythosDbInstaller;

import org.h2.tools.RunScript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** A platform configuration and H2 data folder of a test's own, made from the example configuration. */
public final class Installation
{
  public final Path dir;
  public final Properties config = new Properties();

  /** @param p_settings configuration keys and values that replace the example's */
  public Installation(Path p_dir, String... p_settings) throws IOException
  {
    dir = p_dir;
    try (InputStream l_in = Files.newInputStream(Paths.get("examples/bb-config.properties")))
    {
      config.load(l_in);
    }
    // Folders live under the test's own directory, so tests never share files.
    config.setProperty("bbconfig.basedir", dir.resolve("blackboard").toString());
    config.setProperty("bbconfig.base.shared.dir", dir.resolve("content").toString());
    config.setProperty("bbconfig.cs.external.storage.location", dir.resolve("storage").toString());
    // p_settings is read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
    // and a later pair replaces an earlier one.
    for (int i = 0; i < p_settings.length; i += 2)
    {
      config.setProperty(p_settings[i], p_settings[i + 1]);
    }
    Path l_file = dir.resolve("bb-config.properties");
    try (OutputStream l_out = Files.newOutputStream(l_file))
    {
      config.store(l_out, null);
    }
    // Both are JVM-wide, so the last Installation made decides which configuration and H2 folder
    // the code under test uses.
    System.setProperty("bbconfig.file", l_file.toString());
    System.setProperty("standin.h2.dir", dir.resolve("h2").toString());
  }

  /**
   * An installation of the document engine without the content system, made by the example's run
   * helper as the bbconfig.cs.existing.* keys describe it, and a configuration that uses it.
   */
  public static Installation existingEngine(Path p_dir, String... p_settings) throws Exception
  {
    // Written first only so EngineSetup sees the existing-install key. It is rewritten afterwards
    // with the caller's settings.
    new Installation(p_dir, "bbconfig.cs.use.existing.install", "true");
    // EngineSetup is in the unnamed package, which cannot be imported from a named one, hence
    // reflection.
    Class.forName("EngineSetup").getMethod("main", String[].class).invoke(null, (Object) new String[] {"existing"});
    // The key is appended last, so it overrides a caller's value for the same key.
    String[] l_settings = Arrays.copyOf(p_settings, p_settings.length + 2);
    l_settings[p_settings.length] = "bbconfig.cs.use.existing.install";
    l_settings[p_settings.length + 1] = "true";
    return new Installation(p_dir, l_settings);
  }

  /** A fresh installation that examples/older-installation.sql turns into an older one. */
  public static Installation older(Path p_dir) throws Exception
  {
    Installation l_install = new Installation(p_dir);
    new XythosDbInstaller().installOrUpdate();
    // The script runs on a complete current install and turns it back into an older one.
    try (Connection l_con = l_install.oracle(); Reader l_script = Files.newBufferedReader(Paths.get("examples/older-installation.sql")))
    {
      RunScript.execute(l_con, l_script);
    }
    return l_install;
  }

  /**
   * An installation with a second docstore, bb_bb60_cms_doc2, made by the example's run helper, and
   * the data of examples/merge-data.sql in both docstores.
   */
  public static Installation merging(Path p_dir) throws Exception
  {
    Installation l_install = new Installation(p_dir);
    new XythosDbInstaller().installOrUpdate();
    Class.forName("EngineSetup").getMethod("main", String[].class)
      .invoke(null, (Object) new String[] {"docstore", "bb_bb60_cms_doc2"});
    try (Connection l_con = l_install.oracle(); Reader l_script = Files.newBufferedReader(Paths.get("examples/merge-data.sql")))
    {
      RunScript.execute(l_con, l_script);
    }
    return l_install;
  }

  /** Runs installOrUpdate and returns what it logged on standard error. */
  public static String installLog() throws Exception
  {
    PrintStream l_err = System.err;
    ByteArrayOutputStream l_log = new ByteArrayOutputStream();
    // Autoflush makes each line reach the buffer. System.err is restored in finally even if the
    // install throws.
    System.setErr(new PrintStream(l_log, true));
    try
    {
      new XythosDbInstaller().installOrUpdate();
    }
    finally
    {
      System.setErr(l_err);
    }
    return l_log.toString();
  }

  /** The H2 database standing in for the Oracle server of the configuration. */
  public Connection oracle() throws SQLException
  {
    // Oracle mode makes H2 treat '' as NULL, as UpgraderRulesTest relies on.
    return h2("oracle_localhost_1521_ORCL", "Oracle");
  }

  public Connection h2(String p_server, String p_mode) throws SQLException
  {
    // Each server name is its own file database under dir/h2.
    return DriverManager.getConnection("jdbc:h2:" + dir.resolve("h2").resolve(p_server) + ";MODE=" + p_mode, "sa", "");
  }

  /** Each row of the query as its columns joined by '|'. */
  public static List<String> rows(Connection p_con, String p_sql, Object... p_params) throws SQLException
  {
    List<String> l_rows = new ArrayList<String>();
    try (PreparedStatement l_stmt = p_con.prepareStatement(p_sql))
    {
      for (int i = 0; i < p_params.length; i++)
      {
        l_stmt.setObject(i + 1, p_params[i]);
      }
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        while (l_rs.next())
        {
          StringBuilder l_row = new StringBuilder();
          for (int c = 1; c <= l_rs.getMetaData().getColumnCount(); c++)
          {
            // A NULL column appends as the text "null", which is what the tests compare against.
            l_row.append(c > 1 ? "|" : "").append(l_rs.getString(c));
          }
          l_rows.add(l_row.toString());
        }
      }
    }
    return l_rows;
  }

  /** The first column of the query's only row, or null. */
  public static String value(Connection p_con, String p_sql, Object... p_params) throws SQLException
  {
    List<String> l_rows = rows(p_con, p_sql, p_params);
    // Only the first row and column are used. Because the row is split on '|', a value that
    // contains '|' is cut short.
    return l_rows.isEmpty() ? null : l_rows.get(0).split("\\|")[0];
  }

  /** Runs one statement with its parameters. */
  public static void update(Connection p_con, String p_sql, Object... p_params) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(p_sql))
    {
      for (int i = 0; i < p_params.length; i++)
      {
        l_stmt.setObject(i + 1, p_params[i]);
      }
      l_stmt.executeUpdate();
    }
  }

  /**
   * Each string runs as one statement without parameters, in order; callers split several
   * statements themselves.
   */
  public static void execute(Connection p_con, String... p_sql) throws SQLException
  {
    for (String l_sql : p_sql)
    {
      try (PreparedStatement l_stmt = p_con.prepareStatement(l_sql))
      {
        l_stmt.execute();
      }
    }
  }
}
