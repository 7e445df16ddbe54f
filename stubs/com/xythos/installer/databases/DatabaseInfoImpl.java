/* Stand-in for the document engine's schema description and schema installer, written from its callers in src/main/java. */
package com.xythos.installer.databases;

import com.xythos.Version;
import com.xythos.common.api.NoValueException;
import com.xythos.common.api.Value;
import com.xythos.common.api.XythosException;
import com.xythos.installer.engine.InstallableModuleRegistry;
import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.installer.events.ProgressEvent;
import com.xythos.storageServer.installer.modules.InstallableModule;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One schema of the engine (the global schema or a docstore): its connection settings, and the
 * install and upgrade of the engine's core and of every registered module in it.
 */
public abstract class DatabaseInfoImpl implements DatabaseInfo
{
  public static final String CORE_MODULE = "com.xythos.installer.application.CoreModule";
  private static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";

  private final InstallModel _model;
  private final int _type;
  private final Value _username = new Value("username");
  private final Value _password = new Value("password");
  private final Value _ownerUsername = new Value("database owner username");
  private final Value _ownerPassword = new Value("database owner password");
  private final Value _jdbcURL = new Value("JDBC URL");
  private final Value _driverClassName = new Value("driver class name");
  private final Value _tableTablespace = new Value("table tablespace");
  private final Value _indexTablespace = new Value("index tablespace");
  private final Value _blobTablespace = new Value("BLOB tablespace");
  private final Value _tableFilegroup = new Value("table filegroup");
  private final Value _indexFilegroup = new Value("index filegroup");
  private final Value _blobFilegroup = new Value("BLOB filegroup");
  private final Value _blobIndexFilegroup = new Value("BLOB index filegroup");

  protected DatabaseInfoImpl(InstallModel p_model, int p_type)
  {
    _model = p_model;
    _type = p_type;
  }

  /** The DDL resource beside this class that creates the schema's tables and static seeds. */
  protected abstract String getDDLResource();

  /** Seeds what depends on the model, on the schema's own uncommitted connection. */
  protected abstract void seed(Connection p_con) throws SQLException, XythosException;

  public Value getUsername()
  {
    return _username;
  }

  public Value getPassword()
  {
    return _password;
  }

  public Value getDatabaseOwnerUsername()
  {
    return _ownerUsername;
  }

  public Value getDatabaseOwnerPassword()
  {
    return _ownerPassword;
  }

  public Value getEnteredJDBCURL()
  {
    return _jdbcURL;
  }

  public Value getSettableDriverClassName()
  {
    return _driverClassName;
  }

  public Value getTableTablespace()
  {
    return _tableTablespace;
  }

  public Value getIndexTablespace()
  {
    return _indexTablespace;
  }

  public Value getBLOBTablespace()
  {
    return _blobTablespace;
  }

  public Value getTableFilegroup()
  {
    return _tableFilegroup;
  }

  public Value getIndexFilegroup()
  {
    return _indexFilegroup;
  }

  public Value getBLOBFilegroup()
  {
    return _blobFilegroup;
  }

  public Value getBLOBIndexFilegroup()
  {
    return _blobIndexFilegroup;
  }

  public int getDatabaseType()
  {
    return _type;
  }

  public InstallModel getInstallModel()
  {
    return _model;
  }

  public String getJDBCURL() throws NoValueException
  {
    return _jdbcURL.getValue();
  }

  /** The JDBC driver: set on SQL Server, fixed on Oracle. */
  public String getDriverClassName() throws NoValueException
  {
    return _type == 2 ? _driverClassName.getValue() : ORACLE_DRIVER;
  }

  public Announcer getAnnouncer()
  {
    return new Announcer(_model);
  }

  public TableHandler getTableHandler()
  {
    return new TableHandler(_type == 2 ? "+" : "||");
  }

  /** A connection as the schema's user, auto-commit off. */
  public Connection createConnection() throws SQLException, NoValueException
  {
    return connect(_username.getValue(), _password.get());
  }

  /** A connection as the database owner (Oracle's default owner is system), auto-commit off. */
  public Connection createOwnerConnection() throws SQLException, NoValueException
  {
    String l_owner = _ownerUsername.get();
    if (l_owner == null && _type == 1)
    {
      l_owner = "system";
    }
    return connect(l_owner, _ownerPassword.get());
  }

  private Connection connect(String p_user, String p_password) throws SQLException, NoValueException
  {
    try
    {
      Class.forName(getDriverClassName());
    }
    catch (ClassNotFoundException e)
    {
      throw new SQLException("JDBC driver not found: " + e.getMessage(), e);
    }
    Connection l_con = DriverManager.getConnection(getJDBCURL(), p_user, p_password);
    l_con.setAutoCommit(false);
    return l_con;
  }

  public void setUTF8String(PreparedStatement p_stmt, int p_index, String p_value) throws SQLException
  {
    p_stmt.setString(p_index, p_value);
  }

  public boolean doesSchemaContainTable(String p_table) throws SQLException, NoValueException
  {
    try (Connection l_con = createConnection())
    {
      return tableExists(l_con, p_table);
    }
  }

  public static boolean tableExists(Connection p_con, String p_table) throws SQLException
  {
    try (ResultSet l_rs = p_con.getMetaData().getTables(null, p_con.getSchema(), p_table.toUpperCase(), null))
    {
      return l_rs.next();
    }
  }

  public int[] getInstalledVersion() throws XythosException
  {
    return readVersion(CORE_MODULE);
  }

  /** The module's version in this schema; 0.0.0 when it is not installed. */
  public int[] getInstalledVersion(InstallableModule p_module) throws InstallModelException, NoValueException
  {
    int[] l_version = readVersion(p_module.getClass().getName());
    return l_version == null ? new int[3] : l_version;
  }

  private int[] readVersion(String p_module) throws InstallModelException, NoValueException
  {
    try (Connection l_con = createConnection())
    {
      if (!tableExists(l_con, "XYTHOS_VERSION"))
      {
        return null;
      }
      try (PreparedStatement l_stmt = l_con.prepareStatement(
             "SELECT VERSION1, VERSION2, VERSION3 FROM XYTHOS_VERSION WHERE INSTALLABLE_MOD = ?"))
      {
        l_stmt.setString(1, p_module);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          return l_rs.next() ? new int[] {l_rs.getInt(1), l_rs.getInt(2), l_rs.getInt(3)} : null;
        }
      }
    }
    catch (SQLException e)
    {
      throw new InstallModelException("DatabaseInfoImpl", e);
    }
  }

  public boolean isInstalled() throws XythosException
  {
    return getInstalledVersion() != null;
  }

  public void validateReadyToInstall() throws XythosException
  {
    _username.getValue();
    _password.getValue();
    getJDBCURL();
  }

  /**
   * Creates the engine's tables and seeds, records the core version, then installs every
   * registered module: setDatabaseInfo, dropOld, install, its version, postInstallHook.
   */
  public void install(boolean p_force) throws XythosException
  {
    if (!p_force && isInstalled())
    {
      throw new InstallModelException("DatabaseInfoImpl", this + " is already installed");
    }
    progress("INSTALLING_SCHEMA");
    try (Connection l_con = createConnection())
    {
      try (Statement l_stmt = l_con.createStatement())
      {
        for (String l_sql : readDDL().split(";"))
        {
          if (!l_sql.isBlank())
          {
            l_stmt.execute(l_sql);
          }
        }
      }
      seed(l_con);
      writeVersion(l_con, CORE_MODULE);
      l_con.commit();
    }
    catch (SQLException | IOException e)
    {
      throw new InstallModelException("DatabaseInfoImpl", e);
    }
    for (InstallableModule l_module : InstallableModuleRegistry.getRegisteredModules())
    {
      l_module.setDatabaseInfo(this);
      l_module.dropOld();
      l_module.install(true);
      recordVersion(l_module.getClass().getName());
      l_module.postInstallHook();
    }
  }

  public boolean needsUpgrade() throws XythosException
  {
    if (isOlder(getInstalledVersion()))
    {
      return true;
    }
    for (InstallableModule l_module : InstallableModuleRegistry.getRegisteredModules())
    {
      int[] l_version = getInstalledVersion(l_module);
      if (l_version[0] == 0 || isOlder(l_version))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds each registered module missing from the schema (add, its version, postAddHook) and
   * upgrades each older one it supports (upgrade, postUpgradeHook, its version); then records the
   * core version.
   */
  public void upgrade() throws XythosException
  {
    for (InstallableModule l_module : InstallableModuleRegistry.getRegisteredModules())
    {
      String l_name = l_module.getClass().getName();
      int[] l_version = getInstalledVersion(l_module);
      l_module.setDatabaseInfo(this);
      if (l_version[0] == 0)
      {
        progress("ADDING_MODULE");
        l_module.add(Version.getV1(), Version.getV2(), Version.getV3());
        recordVersion(l_name);
        l_module.postAddHook();
      }
      else if (isOlder(l_version))
      {
        if (!l_module.supportsVersion(l_version[0], l_version[1], l_version[2]))
        {
          throw new InstallModelException("DatabaseInfoImpl", l_name + " does not support upgrading from "
                                          + l_version[0] + "." + l_version[1] + "." + l_version[2]);
        }
        progress("UPGRADING_MODULE");
        l_module.upgrade(l_version[0], l_version[1], l_version[2]);
        l_module.postUpgradeHook();
        recordVersion(l_name);
      }
    }
    recordVersion(CORE_MODULE);
  }

  private static boolean isOlder(int[] p_version)
  {
    int[] l_current = {Version.getV1(), Version.getV2(), Version.getV3()};
    for (int i = 0; i < 3; i++)
    {
      if (p_version[i] != l_current[i])
      {
        return p_version[i] < l_current[i];
      }
    }
    return false;
  }

  private void recordVersion(String p_module) throws XythosException
  {
    try (Connection l_con = createConnection())
    {
      writeVersion(l_con, p_module);
      l_con.commit();
    }
    catch (SQLException e)
    {
      throw new InstallModelException("DatabaseInfoImpl", e);
    }
  }

  private static void writeVersion(Connection p_con, String p_module) throws SQLException
  {
    try (PreparedStatement l_delete = p_con.prepareStatement("DELETE FROM XYTHOS_VERSION WHERE INSTALLABLE_MOD = ?");
         PreparedStatement l_insert = p_con.prepareStatement(
           "INSERT INTO XYTHOS_VERSION (INSTALLABLE_MOD, VERSION1, VERSION2, VERSION3, POST_ADD_RUN, POST_UPGRADE_RUN) "
           + "VALUES (?, ?, ?, ?, 'Y', 'Y')"))
    {
      l_delete.setString(1, p_module);
      l_delete.executeUpdate();
      l_insert.setString(1, p_module);
      l_insert.setInt(2, Version.getV1());
      l_insert.setInt(3, Version.getV2());
      l_insert.setInt(4, Version.getV3());
      l_insert.executeUpdate();
    }
  }

  private String readDDL() throws IOException
  {
    try (InputStream l_in = DatabaseInfoImpl.class.getResourceAsStream(getDDLResource()))
    {
      if (l_in == null)
      {
        throw new IOException("Missing DDL resource " + getDDLResource());
      }
      return new String(l_in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
    }
  }

  private void progress(String p_event)
  {
    _model.fireProgress(new ProgressEvent(p_event, new Object[] {toString()}, 1, null));
  }
}
