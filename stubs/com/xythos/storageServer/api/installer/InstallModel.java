/* Stand-in for the document engine's install model, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer;

import com.xythos.common.api.Value;
import com.xythos.common.api.XythosException;
import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.installer.databases.Docstore;
import com.xythos.installer.databases.GlobalSchema;
import com.xythos.storageServer.api.installer.events.ProgressEvent;
import com.xythos.storageServer.api.installer.events.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What an installation is made of: the global schema of the chosen type, its docstores, the admin
 * server and web-app settings and the licence. Its settings are saved in xythos.properties, which
 * the runtime reads from the classpath (as the server does), else from the file written last in
 * this process.
 */
public class InstallModel
{
  private static final String TYPE = "Xythos.GlobalSchema.DatabaseType";
  private static final String URL_KEY = "Xythos.GlobalSchema.JDBCURL";
  private static final String DRIVER = "Xythos.GlobalSchema.DriverClassName";
  private static final String USER = "Xythos.GlobalSchema.Username";
  private static final String PASSWORD = "Xythos.GlobalSchema.Password";
  private static final String OWNER = "Xythos.GlobalSchema.OwnerUsername";
  private static final String OWNER_PASSWORD = "Xythos.GlobalSchema.OwnerPassword";
  private static final String VIRTUAL_SERVER = "Xythos.DefaultVirtualServer";
  private static final String SERVER_GROUP = "Xythos.ServerGroup";
  private static final String IP_ADDRESS = "Xythos.ServerIPAddress";
  private static final String WEB_APP_MODULE = "Xythos.DefaultWebAppModule";
  private static final String LICENSE = "Xythos.License";

  private static File s_lastWritten;

  private final Value _license = new Value("license");
  private final AdminServerInfo _adminServerInfo = new AdminServerInfo();
  private final DefaultWebAppModuleInfo _defaultWebAppModule = new DefaultWebAppModuleInfo();
  private final List<ProgressListener> _listeners = new ArrayList<ProgressListener>();
  private final List<DocstoreInfo> _docstores = new ArrayList<DocstoreInfo>();
  private GlobalSchemaInfo _globalSchema;

  private InstallModel()
  {
  }

  public static InstallModel getCleanInstallModel()
  {
    return new InstallModel();
  }

  /** The model of the installation that xythos.properties describes. */
  public static InstallModel getSavedInstallModel() throws InstallModelException
  {
    Properties l_props = getSavedProperties();
    if (l_props == null)
    {
      throw new InstallModelException("InstallModel", "No saved installation: xythos.properties not found");
    }
    InstallModel l_model = new InstallModel();
    l_model.setGlobalSchemaType(Integer.parseInt(l_props.getProperty(TYPE)));
    GlobalSchema l_global = (GlobalSchema) l_model._globalSchema;
    l_global.getEnteredJDBCURL().setValue(l_props.getProperty(URL_KEY));
    l_global.getSettableDriverClassName().setValue(l_props.getProperty(DRIVER));
    l_global.getUsername().setValue(l_props.getProperty(USER));
    l_global.getPassword().setValue(l_props.getProperty(PASSWORD));
    l_global.getDatabaseOwnerUsername().setValue(l_props.getProperty(OWNER));
    l_global.getDatabaseOwnerPassword().setValue(l_props.getProperty(OWNER_PASSWORD));
    l_global.getDefaultVirtualServerName().setValue(l_props.getProperty(VIRTUAL_SERVER));
    l_model._adminServerInfo.getServerGroup().setValue(l_props.getProperty(SERVER_GROUP));
    l_model._adminServerInfo.getServerIPAddress().setValue(l_props.getProperty(IP_ADDRESS));
    l_model._defaultWebAppModule.getWebAppModuleName().setValue(l_props.getProperty(WEB_APP_MODULE));
    l_model._license.setValue(l_props.getProperty(LICENSE));
    return l_model;
  }

  /** xythos.properties from the classpath, else the one written last in this process, else null. */
  public static Properties getSavedProperties() throws InstallModelException
  {
    try
    {
      URL l_url = Thread.currentThread().getContextClassLoader().getResource("xythos.properties");
      if (l_url == null && s_lastWritten == null)
      {
        return null;
      }
      Properties l_props = new Properties();
      try (InputStream l_in = l_url != null ? l_url.openStream() : new FileInputStream(s_lastWritten))
      {
        l_props.load(l_in);
      }
      return l_props;
    }
    catch (IOException e)
    {
      throw new InstallModelException("InstallModel", e);
    }
  }

  public Value getLicense()
  {
    return _license;
  }

  public AdminServerInfo getAdminServerInfo()
  {
    return _adminServerInfo;
  }

  public DefaultWebAppModuleInfo getDefaultWebAppModule()
  {
    return _defaultWebAppModule;
  }

  public void registerProgressListener(ProgressListener p_listener)
  {
    _listeners.add(p_listener);
  }

  public void fireProgress(ProgressEvent p_event)
  {
    for (ProgressListener l_listener : _listeners)
    {
      l_listener.progress(p_event);
    }
  }

  /** Chooses the global schema's database type (1 Oracle, 2 SQL Server); the same type keeps the schema's settings. */
  public void setGlobalSchemaType(int p_type) throws InstallModelException
  {
    if (p_type != 1 && p_type != 2)
    {
      throw new InstallModelException("InstallModel", "Unsupported database type " + p_type);
    }
    if (_globalSchema == null || _globalSchema.getDatabaseType() != p_type)
    {
      _globalSchema = p_type == 1 ? new GlobalSchema.Oracle(this) : new GlobalSchema.Mssql(this);
    }
  }

  public GlobalSchemaInfo getGlobalSchema() throws InstallModelException
  {
    if (_globalSchema == null)
    {
      throw new InstallModelException("InstallModel", "No global schema type chosen");
    }
    return _globalSchema;
  }

  public DocstoreInfo newDocumentStore(int p_type) throws InstallModelException
  {
    if (p_type != 1 && p_type != 2)
    {
      throw new InstallModelException("InstallModel", "Unsupported database type " + p_type);
    }
    DocstoreInfo l_docstore = p_type == 1 ? new Docstore.Oracle(this) : new Docstore.Mssql(this);
    _docstores.add(l_docstore);
    return l_docstore;
  }

  /** The docstores recorded in the installed global schema, and those made with newDocumentStore. */
  public DocstoreInfo[] getDocumentStores() throws XythosException
  {
    GlobalSchema l_global = (GlobalSchema) _globalSchema;
    if (l_global != null && l_global.getEnteredJDBCURL().get() != null && l_global.getUsername().get() != null)
    {
      try (Connection l_con = l_global.createConnection())
      {
        if (DatabaseInfoImpl.tableExists(l_con, "XY_FILE_SYSTEMS"))
        {
          addRecordedDocstores(l_con, l_global);
        }
      }
      catch (SQLException e)
      {
        // The global schema cannot be reached yet (not created), so it records no docstores.
      }
    }
    return _docstores.toArray(new DocstoreInfo[_docstores.size()]);
  }

  private void addRecordedDocstores(Connection p_con, GlobalSchema p_global) throws SQLException, XythosException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "SELECT NAME, JDBC_URL, DB_USERNAME, DB_PASSWORD FROM XY_FILE_SYSTEMS ORDER BY NAME");
         ResultSet l_rs = l_stmt.executeQuery())
    {
      while (l_rs.next())
      {
        if (findDocstore(l_rs.getString(1)) == null)
        {
          Docstore l_docstore = (Docstore) newDocumentStore(p_global.getDatabaseType());
          l_docstore.getDocstoreName().setValue(l_rs.getString(1));
          l_docstore.getEnteredJDBCURL().setValue(l_rs.getString(2));
          l_docstore.getUsername().setValue(l_rs.getString(3));
          l_docstore.getPassword().setValue(l_rs.getString(4));
          l_docstore.getSettableDriverClassName().setValue(p_global.getSettableDriverClassName().get());
          l_docstore.getDatabaseOwnerUsername().setValue(p_global.getDatabaseOwnerUsername().get());
          l_docstore.getDatabaseOwnerPassword().setValue(p_global.getDatabaseOwnerPassword().get());
        }
      }
    }
  }

  private DocstoreInfo findDocstore(String p_name)
  {
    for (DocstoreInfo l_docstore : _docstores)
    {
      if (p_name.equalsIgnoreCase(l_docstore.getDocstoreName().get()))
      {
        return l_docstore;
      }
    }
    return null;
  }

  /** Saves the licence value, as given, with the global schema's parameters. */
  public void saveLicense() throws XythosException
  {
    try (Connection l_con = ((DatabaseInfoImpl) getGlobalSchema()).createConnection();
         PreparedStatement l_delete = l_con.prepareStatement(
           "DELETE FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = 'default' AND PARAMETER_NAME = ?");
         PreparedStatement l_insert = l_con.prepareStatement(
           "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) VALUES ('default', ?, ?)"))
    {
      l_delete.setString(1, LICENSE);
      l_delete.executeUpdate();
      l_insert.setString(1, LICENSE);
      l_insert.setString(2, _license.getValue());
      l_insert.executeUpdate();
      l_con.commit();
    }
    catch (SQLException e)
    {
      throw new InstallModelException("InstallModel", e);
    }
  }

  /** Writes xythos.properties: the global schema's connection settings and the values set on this model. */
  public void generateXythosPropertiesFile(String p_path) throws XythosException
  {
    GlobalSchema l_global = (GlobalSchema) getGlobalSchema();
    Properties l_props = new Properties();
    l_props.setProperty(TYPE, String.valueOf(l_global.getDatabaseType()));
    l_props.setProperty(URL_KEY, l_global.getJDBCURL());
    l_props.setProperty(DRIVER, l_global.getDriverClassName());
    l_props.setProperty(USER, l_global.getUsername().getValue());
    put(l_props, PASSWORD, l_global.getPassword());
    put(l_props, OWNER, l_global.getDatabaseOwnerUsername());
    put(l_props, OWNER_PASSWORD, l_global.getDatabaseOwnerPassword());
    put(l_props, VIRTUAL_SERVER, l_global.getDefaultVirtualServerName());
    put(l_props, SERVER_GROUP, _adminServerInfo.getServerGroup());
    put(l_props, IP_ADDRESS, _adminServerInfo.getServerIPAddress());
    put(l_props, WEB_APP_MODULE, _defaultWebAppModule.getWebAppModuleName());
    put(l_props, LICENSE, _license);
    File l_file = new File(p_path);
    try (OutputStream l_out = new FileOutputStream(l_file))
    {
      l_props.store(l_out, "Generated by the installer");
    }
    catch (IOException e)
    {
      throw new InstallModelException("InstallModel", e);
    }
    s_lastWritten = l_file;
  }

  private static void put(Properties p_props, String p_key, Value p_value)
  {
    if (p_value.get() != null)
    {
      p_props.setProperty(p_key, p_value.get());
    }
  }
}
