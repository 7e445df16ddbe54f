package blackboard.cms.xythos.install;

import blackboard.cms.xythos.impl.XythosData;

import com.xythos.common.api.ClassVersionCache;
import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.OracleDocstoreInfo;
import com.xythos.storageServer.api.installer.OracleGlobalSchemaInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Oracle DB factory for data store and global database.  This is used to create and drop db users
 * in the respective databases and return an {@link com.xythos.storageServer.api.installer.InstallModel} that
 * contains default configuration for the respective databases.
 */
public class OracleCMSDbFactory implements XythosDbFactory
  {

  /******************/
  /** Constructors **/
  /******************/

  /**
   * Creates the factory from the given configuration properties.
   * @param p_props
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   */
  public OracleCMSDbFactory(final Properties p_props) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    // The Oracle driver is loaded reflectively and kept as a Driver, so connections go through it
    // directly rather than through DriverManager.
    _jdbcDriver = (Driver) Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
    _cmsUserPasswd = p_props.getProperty("bbconfig.cs.db.cms-user.pass");
    _virtualServerName = p_props.getProperty("bbconfig.cs.virtual.server.name");
    _dbHostName = p_props.getProperty("bbconfig.database.server.fullhostname");
    _dbOracleSid = p_props.getProperty("bbconfig.database.server.instancename");
    _dbOraclePort = p_props.getProperty("bbconfig.database.server.portnumber");
    _jdbcDriverType = p_props.getProperty("bbconfig.oracle.client.drivertype");
    _dbTnsName = p_props.getProperty("bbconfig.database.type.oracle.tns");
    _dbDataFileDir = p_props.getProperty("bbconfig.database.datadir");
    _dbIndxFileDir = p_props.getProperty("bbconfig.database.indexdir.oracle");
    _adminDbName = XythosData.getAdminDatabaseName(p_props.getProperty("bbconfig.database.identifier"));

    _systemPwd = p_props.getProperty("bbconfig.cs.db.systemuser.pass");

    // an empty oracle system password is stored as a pair of quotes
    if ("\"\"".equals(_systemPwd))
    {
      _systemPwd="";
    }
  }

    /*******************************************/
    /** XythosDbFactory Interface Implementation **/
    /*******************************************/
  /**
   * {@inheritDoc}
   */
  @Override
  public GlobalSchemaInfo getGlobalSchema(final InstallModel p_model)
          throws XythosException, SQLException
  {
    // The schema type must be set before getGlobalSchema is read, because the result is cast to
    // OracleGlobalSchemaInfo.
    p_model.setGlobalSchemaType(1);

    final OracleGlobalSchemaInfo oracleGlobalSchemaInfo = (OracleGlobalSchemaInfo) p_model.getGlobalSchema();

    oracleGlobalSchemaInfo.getDefaultVirtualServerName().setValue(_virtualServerName);
    oracleGlobalSchemaInfo.getUsername().setValue(_adminDbName);
    oracleGlobalSchemaInfo.getPassword().setValue(_cmsUserPasswd);
    oracleGlobalSchemaInfo.getDatabaseOwnerPassword().setValue(_systemPwd);
    // Tablespace names follow the same NAME_DATA and NAME_INDX scheme that createUser builds, so
    // the model and the database agree.
    oracleGlobalSchemaInfo.getTableTablespace().setValue(_adminDbName.concat("_DATA"));
    oracleGlobalSchemaInfo.getIndexTablespace().setValue(_adminDbName.concat("_INDX"));
    oracleGlobalSchemaInfo.getEnteredJDBCURL().setValue(getJdbcUrl());

    // The user is created on the system connection and that connection is closed straight away, so
    // each call opens a fresh one.
    final Connection con = getDbConnection();
    try
    {
      createUser(con, _adminDbName, _cmsUserPasswd);
    }
    finally
    {
      closeDbConnections();
    }

    return oracleGlobalSchemaInfo;
  }

  /**
   * {@inheritDoc}
   * @param p_model
   * @return the legacy data stores and the current data store
   * @throws XythosException
   * @throws SQLException
   */
  @Override
  public DocstoreInfo[] getKnownDocumentStores(final InstallModel p_model)
          throws XythosException, SQLException
  {
    final String docstoreName = XythosData.getDocstoreName();
    final List<String> l_legacyDocstores = Arrays.asList(XythosData.getLegacyDocstoreNames());
    final List<OracleDocstoreInfo> l_knownDocstores = new ArrayList<OracleDocstoreInfo>();
    OracleDocstoreInfo docstoreInfo = null;

    // Find the legacy stores first, and any pre-defined stores (e.g., when resuming a backup install)
    for (DocstoreInfo di : p_model.getDocumentStores())
    {
      if(di instanceof OracleDocstoreInfo &&
         l_legacyDocstores.contains(di.getDocstoreName().getValue()))
      {
        // it's a legacy docstore, so add to list.
        l_knownDocstores.add((OracleDocstoreInfo)di);
      }
      else if(di.getDocstoreName().getValue().equalsIgnoreCase(docstoreName))
      {
        docstoreInfo = (OracleDocstoreInfo)di;
        l_knownDocstores.add(docstoreInfo);
      }
    }

    // Add the one we need for single-store scenarios.  Note: if it's already in the list, we
    // don't want to double-configure it (and we need the reference so that config works for it).
    if(docstoreInfo == null)
    {
      // Store type 1 is cast to OracleDocstoreInfo, matching the global schema type set in
      // getGlobalSchema.
      final OracleDocstoreInfo newdocstoreInfo = (OracleDocstoreInfo) p_model.newDocumentStore(1);
      newdocstoreInfo.getDocstoreName().setValue(docstoreName);
      l_knownDocstores.add(newdocstoreInfo);
    }

    final Connection con = getDbConnection();
    // Only the current store's user is created here; legacy stores get their settings filled in
    // below but no database user.
    try
    {
      createUser(con, docstoreName, _cmsUserPasswd);
    }
    finally
    {
      closeDbConnections();
    }

    for(OracleDocstoreInfo info : l_knownDocstores)
    {
      final String curName = info.getDocstoreName().getValue();
      info.getUsername().setValue(curName);
      info.getPassword().setValue(_cmsUserPasswd);
      info.getDatabaseOwnerPassword().setValue(_systemPwd);
      // BLOB and table data share the NAME_DATA tablespace; indexes go to NAME_INDX. For a store
      // named "cms" this gives cms_DATA and cms_INDX in the model, while createUser upper-cases
      // them to CMS_DATA and CMS_INDX.
      info.getBLOBTablespace().setValue(curName + "_DATA");
      info.getTableTablespace().setValue(curName + "_DATA");
      info.getIndexTablespace().setValue(curName + "_INDX");
      info.getEnteredJDBCURL().setValue(getJdbcUrl());
    }

    return l_knownDocstores.toArray(new DocstoreInfo[l_knownDocstores.size()]);
  }


  /**
   * Drop users (and their table spaces and all their associated data)
   *
   * @throws XythosException
   * @throws SQLException
   */
  @Override
  public void dropDatabases() throws XythosException, SQLException
  {
    try
    {
      // each user is dropped one by one
      if(!isWebuiEnabled())
      {
        final InstallModel installModel = InstallModel.getSavedInstallModel();
        // getKnownDocumentStores also creates the current store's user before it is dropped again
        // below, and it closes the shared connection itself.
        final DocstoreInfo[] knownDocstores = getKnownDocumentStores(installModel);
        closeDbConnections();
        final Connection con = getDbConnection();

        // The admin user is dropped before the store users; every drop runs on the same system
        // connection.
        dropUser(con, _adminDbName);
        for(DocstoreInfo docstore : knownDocstores)
        {
          dropUser(con, docstore.getDocstoreName().getValue());
        }
      }
    }
    finally
    {
      closeDbConnections();
    }

  }

  /**
   * Create the table spaces and user.  If it pre-exists, leave it alone.
   *
   * @param con db connection
   *
   * @throws SQLException
   */
  protected void createUser(final Connection con, String user, final String userPass) throws SQLException
  {

    // Names are upper-cased so the generated DDL and the dictionary lookups use one form; the
    // existence checks compare lower-cased names.
    user = user.toUpperCase();
    final String dataTSName = user + "_DATA";
    final String indxTSName = user + "_INDX";

    final String dataTSFile = _dbDataFileDir + "/" + dataTSName + "_file1.dbf";
    final String indxTSFile = _dbIndxFileDir + "/" + indxTSName + "_file1.dbf";

    // Create table space 1
    StringBuilder buf = new StringBuilder();
    buf.append("  DECLARE ");
    buf.append("    cnt INTEGER; ");
    buf.append("  BEGIN ");
    // Each PL/SQL block checks the dictionary first, so calling createUser again for an existing
    // user or tablespace makes no changes.
    buf.append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='" +
                dataTSName.toLowerCase() + "'; ");
    buf.append("  if (cnt=0) THEN ");
    // Data tablespace: 50M to start, grows in 128K steps up to 2000M, with uniform 128K extents.
    // REUSE lets an existing datafile at that path be taken over.
    buf.append("  EXECUTE IMMEDIATE 'CREATE TABLESPACE " +  dataTSName + " DATAFILE ''" + dataTSFile + "'' SIZE 50M REUSE ");
    buf.append("      AUTOEXTEND ON NEXT 128K MAXSIZE 2000M ");
    buf.append("      EXTENT MANAGEMENT LOCAL UNIFORM SIZE 128K'; ");
    buf.append("  END IF; ");
    buf.append("  END; ");

    executeSQL(con, buf.toString());

    // Create table space 2
    buf = new StringBuilder();
    buf.append("  DECLARE ");
    buf.append("    cnt INTEGER; ");
    buf.append("  BEGIN ");
    buf.append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='" +
                indxTSName.toLowerCase() + "'; ");
    buf.append("  if (cnt=0) THEN ");
    // Index tablespace: 20M to start, grows in 64K steps up to 2000M.
    buf.append("  EXECUTE IMMEDIATE 'CREATE TABLESPACE " +  indxTSName + " DATAFILE ''" + indxTSFile + "'' SIZE 20M REUSE ");
    buf.append("      AUTOEXTEND ON NEXT 64K MAXSIZE 2000M ");
    buf.append("      EXTENT MANAGEMENT LOCAL UNIFORM SIZE 64K'; ");
    buf.append("  END IF; ");
    buf.append("  END; ");

    executeSQL(con, buf.toString());

    //Create the user
    buf = new StringBuilder();
    buf.append("  DECLARE ");
    buf.append("    cnt INTEGER; ");
    buf.append("  BEGIN ");
    buf.append("  select count(username) into cnt from dba_users where lower(username)='" + user.toLowerCase() + "'; ");
    buf.append("  if (cnt=0) THEN ");
    // The password is placed between double quotes inside the quoted DDL.
    buf.append("  EXECUTE IMMEDIATE 'CREATE USER " +  user + " IDENTIFIED BY \"" + userPass + "\" ");
    buf.append("    DEFAULT TABLESPACE " + dataTSName); //data tablespace
    buf.append("    TEMPORARY TABLESPACE temp "); //global temporary tablespace
    buf.append("    QUOTA UNLIMITED ON " + dataTSName + "  "); //data quota
    buf.append("    QUOTA UNLIMITED ON " + indxTSName + " '; "); //index quota
    buf.append("  END IF; ");
    buf.append("  END; ");

    executeSQL(con, buf.toString());

    //Grant privileges
    executeSQL(con, "GRANT connect, resource TO " + user);
    // set user's cursor sharing parameter to EXACT on login
    buf = new StringBuilder();
    // The trigger is created in the user's own schema and fires on each logon of that schema,
    // setting CURSOR_SHARING to EXACT for the session.
    buf.append("create or replace trigger " + user + ".cms_set_cursor_sharing_exact ");
    buf.append("AFTER LOGON ON " + user + ".SCHEMA " );
    buf.append("BEGIN ");
    buf.append("EXECUTE IMMEDIATE 'ALTER SESSION SET CURSOR_SHARING=EXACT'; ");
    buf.append("END;");

    executeSQL(con, buf.toString());
  }

  /**
   * Drop the table spaces and user.
   *
   * @param con - connection
   * @param user - user name.
   *
   * @throws SQLException -
   */
  protected void dropUser(final Connection con, String user) throws SQLException
  {

    user = user.toUpperCase();
    final String dataTSName = user + "_DATA";
    final String indxTSName = user + "_INDX";

    // Drop the user
    //
    // CASCADE removes all the data, wildcard access objects, etc and anything else owned by this user.

    try
    {
      // REVOKE connect FROM user - that prevents the user from connecting to oracle for any reason (like dropping it)
      executeSQL(con, "REVOKE connect FROM " + user);
      // kill all sessions for this user or we won't be able to drop it
      StringBuilder buf = new StringBuilder();
      buf.append("DECLARE ");
      buf.append("  sql_stmnt VARCHAR2(500); ");
      buf.append("BEGIN ");
      // This compares with the upper-cased name exactly, while createUser compares lower-cased
      // names.
      buf.append("   FOR s IN (SELECT sid, serial# FROM v$session WHERE username = '" + user + "') ");
      buf.append("   lOOP ");
      buf.append("      sql_stmnt := 'ALTER SYSTEM KILL SESSION '''||s.sid||','||s.serial#||''''; ");
      buf.append("      EXECUTE IMMEDIATE sql_stmnt; ");
      buf.append("   END LOOP; ");
      buf.append("END; ");
      executeSQL(con, buf.toString());

      //Dropping the user
      buf = new StringBuilder();
      buf.append("DECLARE ");
      buf.append("   num_users INTEGER; ");
      buf.append("   give_up DATE := SYSDATE + 5/1440; ");
      buf.append("BEGIN ");
      buf.append("   SELECT count(username) INTO num_users FROM dba_users WHERE username='" + user + "'; ");
      // once we leave the while loop, num_users will be zero, because the user has been dropped;
      // a drop that still fails five minutes on raises its error instead of retrying forever
      buf.append("   WHILE num_users = 1 LOOP ");
      buf.append("      BEGIN ");
      buf.append("         EXECUTE IMMEDIATE 'DROP USER " +  user + " CASCADE'; ");
      buf.append("      EXCEPTION ");
      buf.append("        WHEN OTHERS THEN IF SYSDATE > give_up THEN RAISE; END IF; ");
      buf.append("      END; ");
      buf.append("      SELECT count(username) INTO num_users FROM dba_users WHERE username='" + user + "'; ");
      buf.append("   END LOOP; ");
      buf.append("END; ");
      executeSQL(con, buf.toString());
    }
    catch (final SQLException e)
    {
      // If it doesn't exists, we are fine.
      if (-1 == e.getMessage().indexOf("does not exist"))
      {
        // If some other issue, like in use.  Punt.
        throw e;
      }
    }

    // The tablespaces are dropped only after the user, since the user's objects live in them; each
    // drop is checked and caught on its own.
    try
    {
      // drop tablespaces
      StringBuilder buf = new StringBuilder();
      buf.append("  DECLARE ");
      buf.append("    cnt INTEGER; ");
      buf.append("  BEGIN ");
      buf.append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='" + dataTSName.toLowerCase() + "'; ");
      buf.append("  if (cnt>0) THEN ");
      buf.append("  EXECUTE IMMEDIATE 'DROP TABLESPACE " + dataTSName + " INCLUDING CONTENTS AND DATAFILES CASCADE CONSTRAINTS'; ");
      buf.append("  END IF; ");
      buf.append("  END; ");
      executeSQL(con, buf.toString());
    }
    catch (final SQLException e)
    {
      // If it doesn't exists, we are fine.
      if (-1 == e.getMessage().indexOf("does not exist"))
      {
        // If some other issue, like in use.  Punt.
        throw e;
      }
    }

    try
    {
      // drop tablespaces
      StringBuilder buf = new StringBuilder();
      buf.append("  DECLARE ");
      buf.append("    cnt INTEGER; ");
      buf.append("  BEGIN ");
      buf.append("  select count(tablespace_name) into cnt from dba_tablespaces where lower(tablespace_name)='" + indxTSName.toLowerCase() + "'; ");
      buf.append("  if (cnt>0) THEN ");
      buf.append("  EXECUTE IMMEDIATE 'DROP TABLESPACE " + indxTSName + " INCLUDING CONTENTS AND DATAFILES CASCADE CONSTRAINTS'; ");
      buf.append("  END IF; ");
      buf.append("  END; ");
      executeSQL(con, buf.toString());
    }
    catch (final SQLException e)
    {
      // If it doesn't exists, we are fine.
      if (-1 == e.getMessage().indexOf("does not exist") )
      {
        // If some other issue, like in use.  Punt.
        throw e;
      }
    }
  }

  /*************************/
  /** Protected Interface **/
  /*************************/

  protected String getJdbcUrl()
  {
    // The OCI URL with the TNS name is used only when the driver type is not "thin" and a TNS name
    // is given; otherwise a thin host:port:SID URL is built.
    if ( !_jdbcDriverType.equalsIgnoreCase(THIN_DRIVER) &&
         _dbTnsName.length() > 0)
    {
      return "jdbc:oracle:oci:@" + _dbTnsName;
    }

    return "jdbc:oracle:thin:@" + _dbHostName + ":" + _dbOraclePort + ":" + _dbOracleSid;
  }

  /**
   * Return true if the webui parameter is set, false otherwise.
   * @return true if webui is enabled, false otherwise.
   */
  private boolean isWebuiEnabled() throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet set = null;

    try
    {
      // This uses the shared connection without closing it, so dropDatabases can reuse it. The
      // query assumes the admin schema's XY_SERVER_GROUP_PARAMETERS table already exists.
      stmt = getDbConnection().prepareStatement(
        // NOTE: PARAMETER_VALUE is a CLOB, so we have to be careful
        "SELECT 1 FROM " + _adminDbName + ".XY_SERVER_GROUP_PARAMETERS " +
        "WHERE " +
        "PARAMETER_NAME = 'Xythos.WebUI.WebUIEnabled' AND " +
        "UPPER(PARAMETER_VALUE) = 'TRUE'"
        );

      set = stmt.executeQuery();

      // Any matching row means the WebUI is enabled.
      return set.next();
    }
    finally
    {
      if (null != set)
      {
        set.close();
      }

      if (null != stmt)
      {
        stmt.close();
      }
    }
  }

  private void executeSQL(final Connection con, String sql) throws SQLException
    {
      PreparedStatement stmt = null;
      try
      {
        stmt = con.prepareStatement(sql);
        stmt.execute();
      }

      finally
      {
        if (null != stmt)
        {
          stmt.close();
        }
      }
    }

    private Connection getDbConnection() throws SQLException
    {
      // There is at most one cached connection; callers release it with closeDbConnections.
      if (null != _con)
      {
        return _con;
      }

      final Properties dbProps = new Properties();
      dbProps.setProperty("user", SYSTEM_USER);
      dbProps.setProperty("password", _systemPwd);
      _con = _jdbcDriver.connect(getJdbcUrl(), dbProps);
      // Auto-commit stays on, so each DDL and GRANT takes effect as soon as it runs.
      _con.setAutoCommit(true);
      return _con;
    }

    private void closeDbConnections() throws SQLException
    {
      if (null != _con)
      {
        _con.close();
        _con = null;
      }
    }


  /***********/
  /** Data **/
  /***********/

  protected String            _dbDataFileDir;
  protected String            _dbIndxFileDir;
  private final String        _jdbcDriverType;

  private String              _systemPwd;
  private final String        _cmsUserPasswd;
  private final String        _dbHostName;
  private final String        _dbOracleSid;
  private final String        _dbOraclePort;
  private final String        _dbTnsName;
  private final String        _virtualServerName;
  private final String        _adminDbName;

  private Driver _jdbcDriver = null;
  private Connection _con = null;

  private static final String SYSTEM_USER = "system";
  private static final String THIN_DRIVER = "thin";


  static
  {
    ClassVersionCache.addClass("$Id: //LS/mainline/projects/apis/bbxythos-install/src/blackboard/cms/xythos/install/OracleCMSDbFactory.java#10 $");
  }

}
