package blackboard.cms.xythos.install;

import blackboard.cms.xythos.impl.XythosData;
import blackboard.db.DbUtil;
import blackboard.db.schema.impl.MSSqlSchema;

import com.xythos.common.api.ClassVersionCache;
import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.MSSQLDocstoreInfo;
import com.xythos.storageServer.api.installer.MSSQLGlobalSchemaInfo;
import com.xythos.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.xythos.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.xythos.storageServer.api.installer.requirements.NeedsStandardFilegroups;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Provide common xythos libraries with the valid database information they
 * need for an MSSQL backend. The CMS global db, cms user, virtual server,
 * and cms document stores are initialized based on values passed in via
 * a Properties object.
 */
public class MssqlCMSDbFactory implements XythosDbFactory
{
  public MssqlCMSDbFactory(Properties p_props) 
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    _jdbcDriver = (Driver)Class.forName(JDBC_DRIVER_NAME).newInstance();

    _cmsUserPasswd = p_props.getProperty("bbconfig.cs.db.cms-user.pass");
    _virtualServerName = p_props.getProperty("bbconfig.cs.virtual.server.name");
    _dbHostName = p_props.getProperty("bbconfig.database.server.fullhostname");
    _dbPortNumber = p_props.getProperty("bbconfig.database.server.portnumber");
    _saUser = p_props.getProperty("bbconfig.cs.db.sa.user");
    _dbInstanceName = p_props.getProperty("bbconfig.database.server.instancename");
    _dbIdentifier = p_props.getProperty("bbconfig.database.identifier");
    _adminDbName = XythosData.getAdminDatabaseName(_dbIdentifier);
    _mssqlUsername = XythosData.getCmsMSSQLUsername(_dbIdentifier);
    _saPwd = p_props.getProperty("bbconfig.database.server.systemuserpassword");
    // A value made of two double-quote characters means an empty system-user password.
    if(_saPwd.equals("\"\""))
      _saPwd = "";
    _cmsJdbcUrl = getJdbcUrl(_adminDbName);

    _dbDataFileDir = p_props.getProperty("bbconfig.database.datadir.win");
    _dbLogFileDir = p_props.getProperty("bbconfig.database.logdir.mssql");

    // Create the SA Properties required for db manipulation
    _dbProps = new Properties();
    // Every connection this class opens, including those to cms databases, logs in with these
    // system-user credentials rather than as the cms user.
    _dbProps.setProperty("user", _saUser);
    _dbProps.setProperty("password", _saPwd);
    _dbProps.setProperty("secureLevel", "0");
  }
  
  public GlobalSchemaInfo getGlobalSchema(InstallModel p_model) 
    throws XythosException, SQLException
  {
    p_model.setGlobalSchemaType(2);
    MSSQLGlobalSchemaInfo msGlobalSchemaInfo = (MSSQLGlobalSchemaInfo)p_model.getGlobalSchema();
    seedDatabaseInfo(msGlobalSchemaInfo);
    msGlobalSchemaInfo.getDefaultVirtualServerName().setValue(_virtualServerName);
    msGlobalSchemaInfo.getEnteredJDBCURL().setValue(_cmsJdbcUrl);
    // The database must exist before the login, which names it as its default database. The login
    // must exist before grantPermissions, which maps a database user onto it.
    createDB(_adminDbName);
    createUser();
    // Assign database permissions to the cms user.
    grantPermissions(_adminDbName);
    return msGlobalSchemaInfo;
  }
  
  public DocstoreInfo[] getKnownDocumentStores(InstallModel p_model) 
    throws XythosException, SQLException
  {
    String docstoreName = XythosData.getDocstoreName();
    List<String> l_legacyDocstores = Arrays.asList(XythosData.getLegacyDocstoreNames());
    List<MSSQLDocstoreInfo> l_knownDocstores = new ArrayList<MSSQLDocstoreInfo>();
    MSSQLDocstoreInfo docstoreInfo = null;
    // Legacy names match case-sensitively and only for MSSQLDocstoreInfo entries. The current name
    // matches case-insensitively and is assumed to be an MSSQLDocstoreInfo. If several entries
    // match it, all are returned and the last one becomes docstoreInfo.
    for (DocstoreInfo di : p_model.getDocumentStores())
    {
      
      // Legacy document stores.
      if((di instanceof MSSQLDocstoreInfo) && 
         l_legacyDocstores.contains(di.getDocstoreName().getValue()))
      {
        l_knownDocstores.add((MSSQLDocstoreInfo)di);
      }
      else if(di.getDocstoreName().getValue().equalsIgnoreCase(docstoreName))
      {
        docstoreInfo = (MSSQLDocstoreInfo)di;
        l_knownDocstores.add(docstoreInfo);
      }
    }
    
    if (docstoreInfo == null)
    {
      docstoreInfo = (MSSQLDocstoreInfo)p_model.newDocumentStore(2);
      docstoreInfo.getDocstoreName().setValue(docstoreName);
      l_knownDocstores.add(docstoreInfo);
    }
    
    // Only the current docstore database is created and granted here. Legacy docstores are
    // returned but not created.
    createDB(docstoreName);
    grantPermissions(docstoreName);
    
    // Every returned docstore, including saved ones, is overwritten with this factory's
    // credentials and a URL built from its own name.
    for (MSSQLDocstoreInfo info : l_knownDocstores)
    {
      String curName = info.getDocstoreName().getValue();
      seedDatabaseInfo(info);
      info.getEnteredJDBCURL().setValue(getJdbcUrl(curName));
      info.getBLOBFilegroup().setValue("DEFAULT");
      info.getBLOBIndexFilegroup().setValue("DEFAULT");
    }
    
    return l_knownDocstores.toArray(new DocstoreInfo[l_knownDocstores.size()]);
  }
  
  public void dropDatabases() 
    throws XythosException, SQLException
  {

    try
    {
      // Nothing is dropped while the web UI is enabled. The check reads the admin database, so if
      // that database or its table is absent the SQLException propagates and no drop runs.
      if(!isWebuiEnabled())
      {
        InstallModel installModel = InstallModel.getSavedInstallModel();
      
        // Locate the databases to destroy.
        getGlobalSchema(installModel);
        DocstoreInfo[] knownDocstores = getKnownDocumentStores(installModel);
  
        // Cleanup activity for drop
        closeDbConnections();
      
        Connection masterCon = getMasterDbConnection();
      
        // Kill active connections to the sql user
        executeSQL(masterCon, MSSqlSchema.getKillUserProcessesSQL(_mssqlUsername));
      
        // Drop global schema (sole 'global' database - ie. other databases in this file are 'docstores').
        StringBuilder buf = new StringBuilder();
        // The IF guard turns the drop into a no-op when the database is already gone, so a
        // repeated run does not fail on it.
        buf.append("IF(SELECT name FROM sysdatabases WHERE name = '" + _adminDbName + "') IS NOT NULL ");
        buf.append(" DROP DATABASE " + _adminDbName);
        executeSQL(masterCon, buf.toString());
      
        // Drop docstores.
        for(DocstoreInfo docstore : knownDocstores)
        {
          String docstoreName = docstore.getDocstoreName().getValue();
          buf = new StringBuilder();
          buf.append("IF(SELECT name FROM sysdatabases WHERE name = '" + docstoreName + "') IS NOT NULL ");
          buf.append(" DROP DATABASE " + docstoreName);
          executeSQL(masterCon, buf.toString());
        }
      
        // Drop sql login. 
        buf = new StringBuilder();
        // The login is dropped last, after the databases that hold users mapped to it.
        buf.append("IF(SELECT name FROM syslogins WHERE name = '" + _mssqlUsername + "') IS NOT NULL ");
        // SQL Server 2000 required different logic.
        if(isSQLServer2005() || isSQLServer2008())
          buf.append(" DROP LOGIN " + _mssqlUsername);
        else
          buf.append(" EXEC SP_DROPLOGIN '" + _mssqlUsername + "' ");
        executeSQL(masterCon, buf.toString());
      }
    }
    finally
    {
      // Cleanup activity for the drop
      closeDbConnections(); 
    }
  }
  
  /**
   * Convenience method. Returns a JDBC connection string set up to
   * connect to a given database using the host name, instance name and
   * port provided to this class upon instantiation. See
   * {@link #getJdbcUrl(String, String, String, String)} for more.
   * @param dbName Database name to be included in the returned
   * connection url. <code>null</code> is valid.
   * @return JDBC connection url.
   */
  protected String getJdbcUrl(String dbName)
  {
    return getJdbcUrl(_dbHostName, _dbInstanceName, dbName, _dbPortNumber);
  }  

  /**
   * Returns a JDBC connection string set up to connect to a given database
   * using the specified host, instance and port.
   * @param dbHostName Database host name.
   * @param dbInstanceName Database instance name (null/blank-string indicates default instance).
   * @param dbName Database name to be included in the returned
   * connection url. <code>null</code> is valid.
   * @param portNumber Database port number.
   * @return JDBC connection url.
   */
  protected String getJdbcUrl(String dbHostName, String dbInstanceName, String dbName, String portNumber)
  {
    String host = dbHostName;
    // A non-blank instance is appended after a backslash. For example, host db1, instance SQLX,
    // database cms and port 1433 give jdbc:inetdae7:db1\SQLX:1433?database=cms&secureLevel=0.
    if(null != dbInstanceName && !dbInstanceName.trim().equals(""))
      host = host + "\\" + dbInstanceName;
    // A null dbName is concatenated as the text "null".
    return "jdbc:inetdae7:" + host + ":" + portNumber + "?database=" + dbName + "&secureLevel=0";
  }
  
  protected void seedDatabaseInfo(DatabaseInfo p_info)
  {
    ((NeedsDriverClassName)p_info).getSettableDriverClassName().setValue(JDBC_DRIVER_NAME);
    ((NeedsDatabaseOwnerInfo)p_info).getDatabaseOwnerUsername().setValue(_saUser);
    ((NeedsDatabaseOwnerInfo)p_info).getDatabaseOwnerPassword().setValue(_saPwd);
    p_info.getUsername().setValue(_mssqlUsername);
    p_info.getPassword().setValue(_cmsUserPasswd);
    ((NeedsStandardFilegroups)p_info).getIndexFilegroup().setValue("DEFAULT");
    ((NeedsStandardFilegroups)p_info).getTableFilegroup().setValue("DEFAULT");
  }
  
  /**
   * Create specified database.
   */
  protected void createDB(String p_dbName) throws SQLException
  {  
    Connection masterCon = getMasterDbConnection();

    StringBuilder buf = new StringBuilder();
    // The guard leaves an existing database and its files and collation untouched. Snapshot
    // isolation below is still enabled on every call for 2005 and 2008 servers.
    buf.append("IF(SELECT name FROM sysdatabases WHERE name = '" + p_dbName + "') IS NULL ");
    buf.append(" CREATE DATABASE " + p_dbName + " ON ");
    buf.append("   PRIMARY (NAME=" + p_dbName + "_data,FILENAME='" + _dbDataFileDir + 
               "\\" + p_dbName + "_data.mdf',SIZE=50MB,FILEGROWTH=2MB) ");
    buf.append("    LOG ON (NAME=" + p_dbName + "_log,FILENAME='" + _dbLogFileDir +
               "\\" + p_dbName + "_log.ldf',SIZE=20MB,FILEGROWTH=1MB) ");
    
    buf.append("   COLLATE SQL_Latin1_General_CP1_CS_AS");
    try
    {
      executeSQL(masterCon, buf.toString());
      // Each version check reuses the cached master connection, which is the same object as
      // masterCon here.
      if(isSQLServer2005() || isSQLServer2008())
        MSSqlSchema.enableSnapshotIsolation(masterCon, p_dbName);
    }
    finally
    {
      // This closes every cached connection, not only masterCon, so the cache is always empty once
      // a create or grant helper returns.
      closeDbConnections();
    }
  }

  /**
   * Create 'cms' database user for all cms mssql requests.
   */
  protected void createUser() throws SQLException
  { 
    Connection masterCon = getMasterDbConnection();  
    try
    {
      // Create the cms database user account.
      StringBuilder buf = new StringBuilder();
      // An existing login is left as is, so a changed cms password is not applied to it.
      buf.append("IF(SELECT name FROM syslogins WHERE name = '" + _mssqlUsername + "') IS NULL ");
      if(isSQLServer2005() || isSQLServer2008())
      {
        buf.append(" CREATE LOGIN " + _mssqlUsername + " WITH PASSWORD='" + 
                   escapeLiteral(_cmsUserPasswd) + "', " + "DEFAULT_DATABASE=" + _adminDbName);
      }
      else
      {
        buf.append(" EXEC SP_ADDLOGIN '" + _mssqlUsername + "', '" +
                   escapeLiteral(_cmsUserPasswd) + "', '" + _adminDbName + "'");
      }
      executeSQL(masterCon, buf.toString());
    }
    finally
    {
      closeDbConnections();
    }
  }
  
  /**
   * Grant permissions to use a given database. Currently, this is just 'cms'
   * user permissions.
   */
  protected void grantPermissions(String p_dbName)
    throws SQLException
  {
    // The connection goes to the target database itself because sysusers and role membership are
    // kept per database.
    Connection cmsFilesCon = getCmsDbConnection(p_dbName);
    try
    {
      // Add to the admin database as a user
      StringBuilder buf = new StringBuilder();
      buf.append("IF(SELECT name FROM sysusers WHERE name = '" + _mssqlUsername + "') IS NULL ");
      if(isSQLServer2005() || isSQLServer2008())
        buf.append(" CREATE USER " + _mssqlUsername + " FOR LOGIN " + _mssqlUsername);
      else    
        buf.append(" EXEC SP_GRANTDBACCESS '" + _mssqlUsername + "' ");
      executeSQL(cmsFilesCon, buf.toString());
    
      // Add to the database role(s) as a member
      buf = new StringBuilder();
      // Without EXEC, a procedure call is valid only as the first statement of its batch, which it
      // is here.
      if(isSQLServer2005() || isSQLServer2008())
        buf.append("EXEC sp_addrolemember 'db_datareader', '" + _mssqlUsername + "'");
      else
        buf.append("SP_ADDROLEMEMBER 'db_datareader', '" + _mssqlUsername + "' ");
      executeSQL(cmsFilesCon, buf.toString());
    
      buf = new StringBuilder();
      if(isSQLServer2005() || isSQLServer2008())
        buf.append("EXEC sp_addrolemember 'db_datawriter', '" + _mssqlUsername + "'");
      else
        buf.append("SP_ADDROLEMEMBER 'db_datawriter', '" + _mssqlUsername + "' ");
      executeSQL(cmsFilesCon, buf.toString());
    
      buf = new StringBuilder();
      if(isSQLServer2005() || isSQLServer2008())
        buf.append("EXEC sp_addrolemember 'db_ddladmin', '" + _mssqlUsername + "'");
      else
        buf.append("SP_ADDROLEMEMBER 'db_ddladmin', '" + _mssqlUsername + "' ");
      executeSQL(cmsFilesCon, buf.toString());
    }
    finally
    {
      closeDbConnections();
    }
  }
  
  /**
   * Doubles single quotes so the value can be placed inside a SQL string literal.
   */
  private static String escapeLiteral(String value)
  {
    // A null value is returned unchanged.
    if(null == value)
      return value;
    return value.replace("'", "''");
  }
  
  /**
   * @return <code>true</code> if this database is a MSSQL 2005 server, false
   * otherwise (ie. MSSQL 2000).
   */
  private boolean isSQLServer2005()
    throws SQLException
  {
    return DbUtil.isSQLServer2005(getMasterDbConnection());
  }
  /**
   * @return <code>true</code> if this database is a MSSQL 2008 server, false
   * otherwise (ie. MSSQL 2000).
   */
  private boolean isSQLServer2008()
          throws SQLException
  {
    return DbUtil.isSQLServer2008(getMasterDbConnection());
  }
  
  private boolean isWebuiEnabled() throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet set = null;
    try
    {
      stmt = getCmsDbConnection(_adminDbName).prepareStatement(
        "SELECT 1 FROM XY_SERVER_GROUP_PARAMETERS " + 
        "WHERE PARAMETER_NAME = 'Xythos.WebUI.WebUIEnabled' " + 
        "AND UPPER(PARAMETER_VALUE) = 'TRUE'");
    
      set = stmt.executeQuery();
      // This is true if at least one matching row exists, and the value comparison ignores case.
      // The statement is closed, but the connection stays cached.
      return set.next();
    }
    finally
    {
      if(null != set)
        set.close();
      if(null != stmt)
        stmt.close();
    }
  }
  
  /**
   * Helper method for executing SQL through a PreparedStatement.
   */
  private void executeSQL(Connection con, String sql) throws SQLException
  {
    PreparedStatement stmt = null;
    try
    {
      stmt = con.prepareStatement(sql);
      stmt.execute();
    }
    finally
    {
      if(null != stmt)
        stmt.close();
    }
  }

  /**
   * Get a SQL connection to the 'master' database, logged in
   * using system user credentials.
   * @return Sql connection to the 'master' database.
   * @throws SQLException General exceptional error.
   */
  private Connection getMasterDbConnection()
    throws SQLException
  {
    return getCmsDbConnection(MASTER_DB);
  }
  
  /**
   * Get a SQL connection to the specified cms database, logged in
   * using system user credentials.
   * @return Sql connection to the specified cms database.
   * @throws SQLException General exceptional error.
   */
  private Connection getCmsDbConnection(String dbName)
    throws SQLException
  {
    // Connections are cached per database name until closeDbConnections. Keys are case-sensitive,
    // so names that differ only in case get separate connections.
    Connection con = _cmsFilesCons.get(dbName);
    if(null == con)
    {
      con = _jdbcDriver.connect(getJdbcUrl(dbName), _dbProps);
      // DDL such as CREATE and DROP DATABASE cannot run inside a user transaction in SQL Server,
      // so each statement commits on its own.
      con.setAutoCommit(true);
      _cmsFilesCons.put(dbName, con);
    }
    return con;
  }
  
  private void closeDbConnections()
    throws SQLException
  {
    Iterator<Connection> itr = _cmsFilesCons.values().iterator();
    while(itr.hasNext())
    {
      Connection con = itr.next();
      con.close();
      con = null;
    }
    _cmsFilesCons.clear();
  }
  
  /**
   * These are open connections keyed by database name. They are owned here and are closed and
   * removed only by closeDbConnections.
   */
  private final Map<String, Connection> _cmsFilesCons = new HashMap<String, Connection>();
  
  // SA credentials used for database manipulation.
  private Properties _dbProps = null;

  // Database settings provided by the configuration properties.
  private final String _cmsJdbcUrl;
  private final String _cmsUserPasswd;
  private final String _virtualServerName;
  private final String _dbHostName;
  private final String _dbPortNumber;
  private final String _saUser;
  /**
   * This field is not final because the constructor may reassign it when it normalizes the
   * password.
   */
  private String _saPwd;
  private final String _dbInstanceName;
  private final String _adminDbName;
  private final String _mssqlUsername;
  private final String _dbIdentifier;
  private final String _dbDataFileDir;
  private final String _dbLogFileDir;
  private static final String MASTER_DB = "master";

  private static final String JDBC_DRIVER_NAME = "com.inet.tds.TdsDriver";
  private Driver _jdbcDriver = null;
  
  static
  {
    ClassVersionCache.addClass("$Id: //LS/mainline/projects/apis/bbxythos-install/src/blackboard/cms/xythos/install/MssqlCMSDbFactory.java#8 $");
  }
}
