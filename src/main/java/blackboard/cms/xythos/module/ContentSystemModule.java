/*
 * Implements the installer module for the Content System schemas. It reports which 7.1 and 7.2
 * patch levels it can upgrade, and on install and add it saves the license, seeds the web
 * application module rows and writes configuration through a context. Every action branches on
 * whether the DatabaseInfo passed to setDatabaseInfo is a global schema or a docstore, so that
 * must be set before any other call. After an upgrade, postUpgradeHook converts old "U:" Bb
 * principal IDs to the new format in the lookup, alias, match-info and recycle-bin property
 * tables, then removes principals whose Bb user no longer exists. The conversions run in ID-range
 * batches; each batch's completion is recorded in the upgrader's restart table and committed with
 * the batch, so an interrupted run resumes by skipping recorded batches. One connection goes to
 * the schema being changed, and one comes from the Bb default database to look users up.
 */
package blackboard.cms.xythos.module;

import blackboard.cms.xythos.XythosContextUtil;
import blackboard.cms.xythos.impl.BlackboardPrincipalMgr;
import blackboard.cms.xythos.impl.BlackboardSessionMgr;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.cms.xythos.impl.XythosData;
import blackboard.cms.xythos.impl.XythosSetup;
import blackboard.cms.xythos.install.PostInstallConfig;
import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

import com.xythos.common.PrincipalIDCache;
import com.xythos.common.api.ClassVersionCache;
import com.xythos.common.api.NoValueException;
import com.xythos.common.api.PlugInException;
import com.xythos.common.api.XythosException;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;
import com.xythos.common.dbConnect.JDBCConnection;
import com.xythos.fileSystem.events.StorageServerEventBrokerImpl;
import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.installer.engine.InstallableModuleRegistry;
import com.xythos.installer.upgrade.Upgrader;
import com.xythos.installer.util.InstallerUtil;
import com.xythos.security.ContextImpl;
import com.xythos.security.InstanceManager;
import com.xythos.security.ManagerCache;
import com.xythos.security.api.Context;
import com.xythos.security.api.PrincipalManagerBase;
import com.xythos.security.api.UserBase;
import com.xythos.security.api.sql.UserBaseSql;
import com.xythos.storageServer.admin.BooleanParameter;
import com.xythos.storageServer.admin.api.AdminUtil;
import com.xythos.storageServer.admin.api.Parameter;
import com.xythos.storageServer.api.Parameters;
import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.webApplication.WebApplicationManager;
import com.xythos.storageServer.api.webApplication.WebApplicationModuleBase;
import com.xythos.storageServer.installer.modules.InstallableModule;
import com.xythos.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.xythos.storageServer.tables.XYF_PRINCIPAL_LOOKUP_ALIASES;
import com.xythos.storageServer.tables.XYF_PROPERTIES;
import com.xythos.storageServer.tables.XY_PRINCIPAL_LOOKUPS;
import com.xythos.storageServer.tables.XY_PRINCIPAL_LOOKUP_ALIASES;
import com.xythos.storageServer.tables.XY_USER_MATCH_INFO;
import com.xythos.storageServer.webApplication.XyWebAppModule;
import com.xythos.util.IntEnumeration;
import com.xythos.util.IntHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Installable module for the Content System global schema and docstores.
 */
public class ContentSystemModule implements InstallableModule
{
  /**
   * Highest 7.1 patch level that supportsVersion accepts: with 37, version 7.1.37 is supported and
   * 7.1.38 is not. Raising it widens what this module claims it can upgrade.
   */
  public static final int MAX_SUPPORTED_71_VERSION = 37;
  /**
   * Same limit for 7.2: patches 0 through 70 pass, so 7.2.70 is supported and 7.2.71 is rejected.
   */
  public static final int MAX_SUPPORTED_72_VERSION = 70;

  /**
   * Schema this module acts on, supplied by setDatabaseInfo. Nearly every method casts it or tests
   * its type to choose global-schema or docstore behaviour. An instanceof test is false for null,
   * so with no schema set the global-schema tests fail and callers take their other branch.
   */
  private DatabaseInfo _dbInfo;
  /**
   * Install model that saveLicense delegates to. Only the private constructor used by register
   * sets it; an instance made with the public constructor keeps it null.
   */
  private InstallModel _model;

  /**
   * Inserts one web application module row without reading any user table. Selecting from
   * XYTHOS_DUAL with a NOT EXISTS guard yields a row only when no module of that name exists, so
   * running the install again adds no duplicate. It takes six parameters; the sixth repeats the
   * module name for the guard.
   */
  private static final String BASE_CREATE_WEB_APP_SQL =
      "INSERT INTO XY_WEB_APPLICATION_MODULES (MODULE_ID, MODULE_NAME, PROTECTED, PRINCIPAL_MANAGER, SESSION_MANAGER) " +
      "SELECT ?, ?, ?, ?, ? " +
      "FROM XYTHOS_DUAL " +
      "WHERE NOT EXISTS (SELECT 1 " +
                       "FROM XY_WEB_APPLICATION_MODULES " +
                       "WHERE MODULE_NAME = ? ) ";
  /**
   * Install-time variant that also stores the module implementation class name. It takes seven
   * parameters; the seventh repeats the module name for the NOT EXISTS guard.
   */
  private static final String INSTALL_CREATE_WEB_APP_SQL =
    "INSERT INTO XY_WEB_APPLICATION_MODULES (MODULE_ID, MODULE_NAME, PROTECTED, PRINCIPAL_MANAGER, SESSION_MANAGER, MODULE_IMPL_CLASS_NAME) " +
    "SELECT ?, ?, ?, ?, ?, ? " +
    "FROM XYTHOS_DUAL " +
    "WHERE NOT EXISTS (SELECT 1 " +
                     "FROM XY_WEB_APPLICATION_MODULES " +
                     "WHERE MODULE_NAME = ? ) ";
  /**
   * Seeds a principal manager implementation row unless a row with the same class name already
   * exists. The parameters are the new ID, the class name, and the class name again for the guard.
   */
  private static final String BASE_SEED_PRINCIPAL_MGR_IMPL_SQL =
    "INSERT INTO XY_PRINCIPAL_MANAGER_IMPLS (PRINCIPAL_IMPL_ID, PRINCIPAL_IMPL_CLASS_NAME) " +
    "SELECT ?, ? " +
    "FROM XYTHOS_DUAL " +
    "WHERE NOT EXISTS (SELECT 1 " +
                     "FROM XY_PRINCIPAL_MANAGER_IMPLS " +
                     "WHERE PRINCIPAL_IMPL_CLASS_NAME = ? ) ";
  /**
   * Same guarded insert for session manager implementations: the new ID, the class name, and the
   * class name again for the NOT EXISTS check.
   */
  private static final String BASE_SEED_SESSION_MGR_IMPL_SQL =
      "INSERT INTO XY_SESSION_MANAGER_IMPLS (SESSION_IMPL_ID, SESSION_IMPL_CLASS_NAME) " +
      "SELECT ?, ? " +
      "FROM XYTHOS_DUAL " +
      "WHERE NOT EXISTS (SELECT 1 " +
                       "FROM XY_SESSION_MANAGER_IMPLS " +
                       "WHERE SESSION_IMPL_CLASS_NAME = ? ) ";

  // The number of IDs processed per batch when converting principal IDs.
  private static final int UPDATE_BB_PRINCIPALID_PREFIX_BATCH_COUNT = 500;
  // The number of property owner IDs processed per batch when converting file properties.
  private static final int UPDATE_BB_PRINCIPALID_IN_FILE_PROP_VALUES_BATCH_COUNT = 400;

  // cm - property names
  private static final String XY_TRASH_ORGINAL_PERMISSION_USERS = "XY_TRASH_ORGINAL_PERMISSION_USERS";
  /**
   * Recycle bin property names whose string values hold principal IDs.
   * getPrincipalPropDefsToUpdate binds these three names, plus a namespace, to find the property
   * definitions to convert.
   */
  private static final String XY_TRASH_ORIGINAL_OWNER = "XY_TRASH_ORIGINAL_OWNER";
  private static final String XY_TRASH_DELETED_BY = "XY_TRASH_DELETED_BY";

  /**
   * Registers this class's identifying string with ClassVersionCache once, when the class is
   * loaded.
   */
  static
  {
    ClassVersionCache.addClass("$Id: //LS/mainline/projects/apis/bbxythos-install/src/blackboard/cms/xythos/module/ContentSystemModule.java#69 $");
  }

  /**
   * Public no-argument constructor. It leaves _model unset, unlike the private constructor that
   * register uses.
   */
  public ContentSystemModule()
  {
  }

  /**
   * Register this module.
   *
   * @param p_model the InstallModel that we are running under
   */
  public static void register(InstallModel p_model)
  {
    // The registry receives an instance that carries the model, which saveLicense needs during
    // install and add.
    InstallableModuleRegistry.registerInstallableModule(new ContentSystemModule(p_model));
  }

  /**
   * Supports 7.1 and 7.2 versions up to the maximum supported patch level.
   *
   * @param p_major
   * @param p_minor
   * @param p_patch
   * @return boolean
   */
  public boolean supportsVersion(int p_major, int p_minor, int p_patch)
  {
    // Only 7.1 and 7.2 are accepted, with a patch between 0 and the matching maximum, inclusive.
    // For example 7.2.56 returns true and 7.2.71 returns false. 7.3.0 and 8.0.0 reach the final
    // branch and return false, and a negative patch is also rejected.
    if( p_major == 7 && p_minor == 1 )
    {
      if( p_patch >= 0 && p_patch <= MAX_SUPPORTED_71_VERSION )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else if( p_major == 7 && p_minor == 2 )
    {
      if( p_patch >= 0 && p_patch <= MAX_SUPPORTED_72_VERSION )
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      // unsupported major or minor
      return false;
    }
  }

  /**
   * Nothing to do here
   *
   * @throws InstallModelException
   * @throws NoValueException
   */
  public void dropOld() throws InstallModelException, NoValueException
  {
  }

  /**
   * Installs the product
   *
   * @param p_force boolean
   * @throws InstallModelException
   * @throws XythosException
   */
  public void install(boolean p_force) throws InstallModelException, XythosException
  {
    // A global schema install saves the license, creates the CS web application module rows, links
    // notifications whose MODULE_ID is -1, then defaults comment sharing. A docstore install only
    // links its own subscriptions whose MODULE_ID is -1. SQL failures from the seeding steps are
    // wrapped so callers see an InstallModelException.
    if(isGlobalSchemaAction())
    {
      saveLicense();
      createWebAppModule();

      try
      {
        // The web application module exists at this point, so notifications can be linked to it.
        seedNotificationModuleId();
      }
      catch( SQLException e )
      {
        throw new InstallModelException( "ContentSystemModule:103", e );
      }
      // default comment sharing to '(p)rivate' for any schema that doesn't explicitly set it
      setCommentsSharedIfUnset((DatabaseInfoImpl) _dbInfo);
    }
    else // docstore
    {
      try
      {
        // Docstore branch: subscriptions with MODULE_ID -1 are pointed at the web application
        // module found by name, so that module must already exist.
        seedSubscriptionModuleId();
      }
      catch( SQLException e )
      {
        throw new InstallModelException("ContentSystemModule:112", e );
      }
    }

  }

  /**
   * Adds the product
   *
   * @param p_major  int
   * @param p_minor  int
   * @param p_patch  int
   * @throws XythosException
   */
  public void add(int p_major, int p_minor, int p_patch) throws XythosException
  {
    // Only the global schema saves the license.
    if(isGlobalSchemaAction())
    {
      saveLicense();
    }
  }

  /**
   * Returns true if this schema is installed
   *
   * @return boolean
   * @throws InstallModelException
   * @throws NoValueException
   */
  public boolean isInstalled() throws InstallModelException, NoValueException
  {
    // getInstalledVersion returns the version recorded for this module, and a major of 0 counts as
    // not installed. So [7,2,56] reports installed and [0,0,0] does not.
    int[] l_version = ((DatabaseInfoImpl)_dbInfo).getInstalledVersion(this);
    return l_version[0] != 0;
  }

  /**
   * Sets the database info of the schema this module acts on.
   *
   * @param p_info
   */
  public void setDatabaseInfo(DatabaseInfo p_info)
  {
    // Must be called before any action method, since the schema type decides the branches
    // throughout this class.
    _dbInfo = p_info;
  }

  /**
   * Upgrades the schema
   *
   * @param p_major int
   * @param p_minor int
   * @param p_patch int
   * @throws XythosException
   */
  public void upgrade(int p_major, int p_minor, int p_patch) throws XythosException
  {
    // The upgrader is chosen by whether _dbInfo is a docstore or a global schema, and it receives
    // the target major and minor. getUpgrader throws IllegalArgumentException for any other schema
    // type.
    Upgrader l_upgrader = getUpgrader(p_major, p_minor);
    l_upgrader.upgrade(p_major, p_minor, p_patch);
  }

  /**
   * Runs the post upgrade conversion steps
   *
   * @throws InstallModelException
   * @throws NoValueException
   */
  public void postUpgradeHook() throws InstallModelException, NoValueException
  {
    try
    {
      // Starts the storage server event broker if it is not already running, before any conversion
      // step runs.
      if( StorageServerEventBrokerImpl.getInstance().isRunning() == false )
      {
        StorageServerEventBrokerImpl.getInstance().startRunning();
      }

      // The principal lookup tables exist in both the global schema and the docstores,
      // therefore this needs to be run in both.

      if(isGlobalSchemaAction())
      {
        // Order matters. The guest ID has its own step because getNewPrincipalIDString skips
        // "U:guest". The remaining "U:" IDs are converted next, and only then are orphans removed,
        // since deleteOrphanedUsers only examines IDs that already carry the "BB:U:" prefix. Each
        // step checks the installed version itself and does nothing below 7.2.
        convertGuestPrincipalID();
        convertBbUserPrincipalIDs();
        deleteOrphanedUsers();
      }
      else
      {
        // Docstores also hold recycle bin properties that reference principals.
        convertGuestPrincipalID();
        // The docstore sequence adds the recycle bin property conversion before orphan cleanup;
        // the global schema has no such step.
        convertBbUserPrincipalIDs();
        convertBbUserPrincipalIDsForRecycleBins();
        deleteOrphanedUsers();
      }
    }
    catch( InstallModelException e )
    {
      // InstallModelException and NoValueException pass through unchanged. Any other exception,
      // runtime errors included, is wrapped with the 180 code, so callers only see the declared
      // types.
      throw e;
    }
    catch( NoValueException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      throw new InstallModelException("ContentSystemModule:180", "error in postUpgradeHook", e );
    }
  }

  /**
   * Sets the comment sharing parameter of the default server group to private if it is still unset.
   *
   * @param p_databaseInfo  DatabaseInfoImpl
   * @throws InstallModelException
   * @throws NoValueException
   */
  public static void setCommentsSharedIfUnset(DatabaseInfoImpl p_databaseInfo)
      throws InstallModelException, NoValueException
  {
    // The connection is set to null only after a successful commit and close. The finally block
    // therefore rolls back and closes it only when something failed before that point.
    Connection l_conn = null;
    try
    {
      PreparedStatement l_stmt = null;
      try
      {
        l_conn = p_databaseInfo.createConnection();

        // Only the 'default' server group row whose value is still UNSET is changed. A value
        // already chosen is left as is, and running this again updates zero rows.
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS " +
                      "SET PARAMETER_VALUE = ? " +
                     "WHERE PARAMETER_NAME = ? " +
                       "AND PARAMETER_VALUE = ? " +
                       "AND GROUP_NAME = 'default' ";

        InstallerUtil.logln("Executing: " + l_sql);
        l_stmt = l_conn.prepareStatement(l_sql);
        // Bind order: 1 is the new value 'p', 2 the parameter name, and 3 the UNSET value that
        // must still be present.
        l_stmt.setString(1, "p");
        l_stmt.setString(2, "Xythos.StorageServer.CommentSharing");
        l_stmt.setString(3, "UNSET");

        int l_count = l_stmt.executeUpdate();

        InstallerUtil.logln("Updated: " + l_count + " row(s)");

        l_stmt.close();
        l_stmt = null;
        l_conn.commit();
        l_conn.close();
        l_conn = null;
      }
      finally
      {
        if( l_stmt != null )
        {
          l_stmt.close();
        }
        if( l_conn != null )
        {
          l_conn.rollback();
          l_conn.close();
        }
      }
    }
    catch( SQLException l_sqe )
    {
      throw new InstallModelException("XyAppModule:216", l_sqe );
    }
  }


  /**
   * Called after everything was run so install config can be inserted
   *
   * @throws InstallModelException
   * @throws NoValueException
  */
  public void postInstallHook() throws InstallModelException, NoValueException
  {
    // The context is set to null after commit, so the finally block rolls back only a context that
    // was not committed. Errors from that rollback are swallowed so that the original exception
    // propagates.
    Context l_context = null;
    try
    {
      l_context = XythosContextUtil.getContext();
      // The security manager on this context is overridden before any parameter, listener or
      // property definition is written through it.
      XythosContextUtil.overrideSecurityManager(l_context);
      if(isGlobalSchemaAction())
      {
        // Global schema: sets the CS parameters, marks CS enabled, registers listeners and creates
        // the placeholder property definition, all in the one context committed below.
        PostInstallConfig.setContentSystemParameters(l_context);
        PostInstallConfig.setContentSystemEnabledParameter(l_context);
        PostInstallConfig.registerContentSystemListeners(l_context);
        PostInstallConfig.createPlaceholderPropDef(l_context);
      }
      else if(isContentSystemDocstoreAction()) // docstore
      {
        // Only the docstore configured for Content System is set up. Any other docstore falls
        // through and just commits the unchanged context.
        XythosSetup.globalSetup( XythosData.getVirtualServer() );
      }

      l_context.commitContext();
      l_context = null;
    }
    catch( XythosException l_xe )
    {
      // InstallModelException and NoValueException are rethrown as themselves; other
      // XythosExceptions are wrapped with code 185.
      if( l_xe instanceof InstallModelException )
      {
        throw (InstallModelException)l_xe;
      }
      else if( l_xe instanceof NoValueException )
      {
        throw (NoValueException)l_xe;
      }
      else
      {
        throw new InstallModelException("ContentSystemModule:185", l_xe);
      }
    } // catch
    finally
    {
      if( l_context != null )
      {
        try
        {
          l_context.rollbackContext();
        }
        catch( XythosException l_xe )
        {
          // do nothing
        }
      }
    }
  }

  /**
   * Called after everything was run so add config can be inserted
   *
   * @throws InstallModelException
   * @throws NoValueException
   */
  public void postAddHook() throws InstallModelException, NoValueException
  {
    Context l_context = null;
    try
    {
      // The add process writes data like the installer, therefore the security manager is overridden.
      l_context = XythosContextUtil.getContext();
      XythosContextUtil.overrideSecurityManager(l_context);

      // Unlike install, add does not call setContentSystemParameters. It creates the module
      // through the API only if it is missing, and may then reset the non-integrated parameters.
      if(isGlobalSchemaAction())
      {
        // The web application module may already exist in the database,
        // so check before creating it.
        if( !WebApplicationManager.moduleExists("CSAppModule") )
        {
          // Uses the same module name, principal and session manager classes, and implementation
          // class that createWebAppModuleSQL inserts when p_asInstall is true.
          WebApplicationManager.create(
              "CSAppModule", true, BlackboardPrincipalMgr.class.getName(), BlackboardSessionMgr.class
                  .getName(), "blackboard.cms.xythos.module.CSWebAppModule", l_context );
        }

        PostInstallConfig.setContentSystemEnabledParameter(l_context);
        PostInstallConfig.registerContentSystemListeners(l_context);
        PostInstallConfig.createPlaceholderPropDef(l_context);
        // Changes parameters only when isCSOnlyInstall holds; otherwise this call writes nothing.
        resetNonIntegratedParams(l_context);
      }
      else if(isContentSystemDocstoreAction()) // docstore
      {
        XythosSetup.globalSetup( XythosData.getVirtualServer() );
      }
      l_context.commitContext();
      l_context = null;
    }
    catch( XythosException l_xe )
    {
      // The stack trace is printed before the exception is rethrown or wrapped with code 224.
      l_xe.printStackTrace();
      if( l_xe instanceof InstallModelException )
      {
        throw (InstallModelException)l_xe;
      }
      else if( l_xe instanceof NoValueException )
      {
        throw (NoValueException)l_xe;
      }
      else
      {
        throw new InstallModelException("ContentSystemModule:224", l_xe);
      }
    }
    finally
    {
      if( l_context != null )
      {
        try
        {
          l_context.rollbackContext();
        }
        catch( XythosException l_xe )
        {
          // do nothing
        }
      }
    }
  }

  /**
   * Returns true if content system is the only product installed.  False otherwise.
   *
   * @param p_context context
   * @return boolean
   * @throws XythosException
   */
  protected boolean isCSOnlyInstall(Context p_context) throws XythosException
  {
    // Module states are read through the context's base connection, so they reflect the modules
    // registered in the global schema.
    List<InstallableModuleRegistry.InstallableModuleState> l_modules = InstallableModuleRegistry.getInstallableModules(_dbInfo,
        ((ContextImpl) p_context).getBaseDBConnection());
    BooleanParameter l_csEnabled =
        (BooleanParameter) Parameters.getGlobalParameter(Parameters.CONTENT_SYSTEM_ENABLED);
    Parameter l_principalManager = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
    // && binds tighter than ||, so this reads as (enabled and exactly two registered modules) or
    // (not enabled and the user lifecycle class is BlackboardPrincipalMgr). For example, enabled
    // with three modules gives false, while disabled with that principal manager gives true
    // whatever the module count.
    return l_csEnabled.getBooleanValue() && 2 == l_modules.size() ||
           !l_csEnabled.getBooleanValue() && BlackboardPrincipalMgr.class.getName().equals(l_principalManager.getValue());
  }

  /**
   * Resets parameters to their defaults when content system is the only product installed.
   *
   * @param p_context context
   * @throws XythosException
   */
  protected void resetNonIntegratedParams(Context p_context) throws XythosException
  {
    // When true, each listed global parameter is written back to its own default value through the
    // given context; otherwise nothing changes.
    if(isCSOnlyInstall(p_context))
    {
      // The web UI flag plus the servlet, WebDAV and principal servlet in/out prefixes, seven
      // parameters in all.
      int[] resetParameters = { Parameters.WEBUI_ENABLED,
                                Parameters.SERVLET_IN_PREFIX,
                                Parameters.SERVLET_OUT_PREFIX,
                                Parameters.WEBDAV_SERVLET_IN_PREFIX,
                                Parameters.WEBDAV_SERVLET_OUT_PREFIX,
                                Parameters.PRINCIPAL_SERVLET_IN_PREFIX,
                                Parameters.PRINCIPAL_SERVLET_OUT_PREFIX };
      for( int paramIndex : resetParameters )
      {
        Parameter param = Parameters.getGlobalParameter(paramIndex);
        param.setParameterValue( param.getDefaultValue(), p_context);
      }
    }
  }

  /**
   * Seeds the principal and session manager impls and creates the web application module.
   *
   * @param p_conn
   * @param p_asInstall - boolean
   *   t - insert the install module name together with the module impl class name
   *   f - insert the content system module name without an impl class name
   * @throws InstallModelException
   */
  protected static void createWebAppModuleSQL(Connection p_conn, boolean p_asInstall)
      throws InstallModelException
  {
    // The caller owns p_conn and its transaction. Nothing here commits or closes it, so
    // createWebAppModule commits on success and rolls back otherwise.
    ResultSet l_rs = null;
    PreparedStatement l_stmt = null;

    try
    {
      try
      {
        // Each ID is taken by reading NEXT_VALUE for the named sequence and writing NEXT_VALUE + 1
        // back; reading 12, for example, uses 12 and stores 13. The sequence advances even when
        // the guarded insert that follows inserts nothing.
        int l_nextVal = 1;
        String l_updateSql = "UPDATE XY_SEQUENCES SET NEXT_VALUE = ? WHERE SEQUENCE_NAME = ? ";
        String l_nextValSql = "SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ? ";

        String l_insertSql = BASE_SEED_PRINCIPAL_MGR_IMPL_SQL;

        // obtain a new PRINCIPAL_IMPL_ID
        l_stmt = p_conn.prepareStatement(l_nextValSql);
        l_stmt.setString(1, "xy_principal_manager_impls");
        l_rs = l_stmt.executeQuery();
        // A missing sequence row stops the step with an InstallModelException rather than
        // inserting with the initial value 1.
        if(l_rs.next()) l_nextVal = l_rs.getInt(1);
        else throw new InstallModelException("ContentSystemModule:221",
            "Could not get a nextval from the sequence 'xy_principal_manager_impls'.");
        l_rs.close();
        l_rs = null;
        l_stmt.close();
        l_stmt = null;
        l_stmt = p_conn.prepareStatement(l_updateSql);
        l_stmt.setInt(1, (l_nextVal + 1));
        l_stmt.setString(2, "xy_principal_manager_impls");
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        // if necessary seed the principal manager impl name (Blackboard)
        l_stmt = p_conn.prepareStatement(l_insertSql);
        l_stmt.setInt(1, l_nextVal);
        l_stmt.setString(2, BlackboardPrincipalMgr.class.getName());
        l_stmt.setString(3, BlackboardPrincipalMgr.class.getName());
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        // obtain a new SESSION_IMPL_ID
        l_stmt = p_conn.prepareStatement(l_nextValSql);
        l_stmt.setString(1, "xy_session_manager_impls");
        l_rs = l_stmt.executeQuery();
        if(l_rs.next()) l_nextVal = l_rs.getInt(1);
        else throw new InstallModelException("ContentSystemModule:257", "Could not get a nextval from the sequence 'xy_session_manager_impls'.");
        l_rs.close();
        l_rs = null;
        l_stmt.close();
        l_stmt = null;
        l_stmt = p_conn.prepareStatement(l_updateSql);
        l_stmt.setInt(1, (l_nextVal + 1));
        l_stmt.setString(2, "xy_session_manager_impls");
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        // seed the session manager impl name (Blackboard)
        l_insertSql = BASE_SEED_SESSION_MGR_IMPL_SQL;
        // Same guarded seed for the session manager, using the ID just read from its own sequence.
        l_stmt = p_conn.prepareStatement(l_insertSql);
        l_stmt.setInt(1, l_nextVal);
        l_stmt.setString(2, BlackboardSessionMgr.class.getName());
        l_stmt.setString(3, BlackboardSessionMgr.class.getName());
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        // look up the Blackboard principal manager impl ID
        String l_sql =
            "SELECT XPMI.PRINCIPAL_IMPL_ID " +
            "FROM XY_PRINCIPAL_MANAGER_IMPLS XPMI " +
            "WHERE XPMI.PRINCIPAL_IMPL_CLASS_NAME = ? ";
        // The real IDs are read back by class name rather than reusing l_nextVal, because the
        // guarded inserts may have found existing rows with different IDs. A row exists at this
        // point because the class name was either just inserted or already present.
        l_stmt = p_conn.prepareStatement(l_sql);
        l_stmt.setString(1, BlackboardPrincipalMgr.class.getName());
        l_rs = l_stmt.executeQuery();
        l_rs.next();
        int l_principalImplID = l_rs.getInt(1);
        l_rs.close();
        l_rs = null;
        l_stmt.close();
        l_stmt = null;

        // look up the Blackboard session manager impl ID
        l_sql =
            "SELECT XSMI.SESSION_IMPL_ID " +
            "FROM XY_SESSION_MANAGER_IMPLS XSMI " +
            "WHERE XSMI.SESSION_IMPL_CLASS_NAME = ? ";
        // Same read-back for the session manager implementation ID, for the same reason.
        l_stmt = p_conn.prepareStatement(l_sql);
        l_stmt.setString(1, BlackboardSessionMgr.class.getName());
        l_rs = l_stmt.executeQuery();
        l_rs.next();
        int l_sessionImplID = l_rs.getInt(1);
        l_rs.close();
        l_rs = null;
        l_stmt.close();
        l_stmt = null;

        // obtain a new MODULE_ID from the sequence
        l_stmt = p_conn.prepareStatement(l_nextValSql);
        // MODULE_ID comes from the xy_web_application_modules sequence, taken the same
        // read-then-increment way.
        l_stmt.setString(1, "xy_web_application_modules");
        l_rs = l_stmt.executeQuery();
        if(l_rs.next()) l_nextVal = l_rs.getInt(1);
        else throw new InstallModelException("ContentSystemModule:238", "Could not get a nextval from the sequence 'xy_web_application_modules'.");
        l_rs.close();
        l_rs = null;
        l_stmt.close();
        l_stmt = null;
        l_stmt = p_conn.prepareStatement(l_updateSql);
        l_stmt.setInt(1, (l_nextVal + 1));
        l_stmt.setString(2, "xy_web_application_modules");
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;

        // Install mode inserts CSAppModule with the CSWebAppModule implementation class (seven
        // parameters). Otherwise the configured content system module name is inserted without an
        // implementation class (six parameters). Parameter 3 'Y' fills PROTECTED, and 4 and 5 take
        // the manager IDs read back above.
        if( p_asInstall )
        {
          l_sql = INSTALL_CREATE_WEB_APP_SQL;
        }
        else
        {
          l_sql = BASE_CREATE_WEB_APP_SQL;
        }
        l_stmt = p_conn.prepareStatement(l_sql);
        l_stmt.setInt(1, l_nextVal);
        if( p_asInstall )
        {
          l_stmt.setString(2, "CSAppModule");
        }
        else
        {
          l_stmt.setString(2, PostInstallConfig.getContentSystemModuleName());
        }
        l_stmt.setString(3, "Y");
        l_stmt.setInt(4, l_principalImplID);
        l_stmt.setInt(5, l_sessionImplID);
        if( p_asInstall )
        {
          l_stmt.setString(6, "blackboard.cms.xythos.module.CSWebAppModule");
          l_stmt.setString(7, "CSAppModule");
        }
        else
        {
          l_stmt.setString(6, PostInstallConfig.getContentSystemModuleName());
        }
        // Inserts nothing when a module of that name already exists, so running install again
        // leaves the first row in place.
        l_stmt.executeUpdate();
        l_stmt.close();
        l_stmt = null;
      } // try
      finally
      {
        // release resources
        if( l_rs != null )
        {
          l_rs.close();
        }
        if( l_stmt != null )
        {
          l_stmt.close();
        }
      }
    }
    catch( SQLException l_sqe )
    {
      // SQL errors become code 135 and other Xythos errors code 137.
      throw new InstallModelException("ContentSystemModule:135", l_sqe );
    }
    catch( XythosException l_xe )
    {
      throw new InstallModelException("ContentSystemModule:137", l_xe );
    }
  }

  /*
   *
   * Non-installer modules helpers
   *
   */

  /**
   * Modifies the Blackboard principal manager guest principal ID
   * from the old value "U:guest" to the new one.
   *
   * The principal lookups and aliases are updated in both the global schema
   * and the docstores; the user match info only in the global schema.
   *
   * @param p_upgrader
   * @throws SQLException
   * @throws NoValueException
   */
  protected void postStepUpdateBbGuestPrincipal(Upgrader p_upgrader) throws SQLException,
      NoValueException, InstallModelException
  {
    // The global schema uses three step IDs (lookups, aliases, match info) and docstores use two.
    // l_lastStepID stays null for docstores because the match info step only runs for a global
    // schema.
    String l_firstStepID = null;
    String l_secondStepID = null;
    String l_lastStepID = null;
    if(isGlobalSchemaAction())
    {
      l_firstStepID = "G7.2.56_0_pupgd";
      l_secondStepID = "G7.2.56_1_pupgd";
      l_lastStepID = "G7.2.56_2_pupgd";
    }
    else
    {
      l_firstStepID = "D7.2.56_0_pupgd";
      l_secondStepID = "D7.2.56_1_pupgd";
    }

    // The new guest ID from the helper class replaces the literal old one in every table touched
    // below.
    String l_newGuestPrincipalID = BlackboardPrincipalMgrHelper.getGuestPrincipalID();
    String l_oldGuestPrincipalID = "U:guest";

    Connection l_con = null;
    PreparedStatement l_updateLookupStmt = null;
    PreparedStatement l_updateAliasStmt = null;
    PreparedStatement l_updateMatchStmt = null;
    try
    {
      // getUpgrader builds the upgrader from _dbInfo, so the upgrader's database info and
      // isGlobalSchemaAction agree on the schema type.
      l_con = p_upgrader.getDatabaseInfo().createConnection();
      ContentSystem72UpgraderUtil upgraderUtil =
          ContentSystem72UpgraderUtil.getContentSystemUpgraderUtil(p_upgrader.getDatabaseInfo());
      // Each step runs only if the restart table has no completion record for it. The update and
      // its completion record are committed together, so a crash leaves both or neither, and a
      // rerun repeats only the unfinished steps.
      if(!p_upgrader.isStepCompleted(p_upgrader.getRestartTableName(), l_firstStepID, l_con))
      {
        l_updateLookupStmt = l_con.prepareStatement(upgraderUtil.getUpdateLookupSql());
        p_upgrader.getDatabaseInfo().setUTF8String(l_updateLookupStmt, 1, l_newGuestPrincipalID);
        p_upgrader.getDatabaseInfo().setUTF8String(l_updateLookupStmt, 2, l_oldGuestPrincipalID);
        l_updateLookupStmt.executeUpdate();

        String[] tableNameArr = null;
        if(p_upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo)
        {
          tableNameArr = new String[] { XY_PRINCIPAL_LOOKUPS.getInstance().getName() };
        }
        else
        {
          tableNameArr = new String[] { XYF_PRINCIPAL_LOOKUPS.getInstance().getName() };
        }
        p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_firstStepID, l_con,
            "PROCESS_TABLE", tableNameArr);
        l_con.commit();

        l_updateLookupStmt.close();
        l_updateLookupStmt = null;
      }

      if(!p_upgrader.isStepCompleted(p_upgrader.getRestartTableName(), l_secondStepID, l_con))
      {
        l_updateAliasStmt = l_con.prepareStatement(upgraderUtil.getUpdateAliasSql());
        p_upgrader.getDatabaseInfo().setUTF8String(l_updateAliasStmt, 1, l_newGuestPrincipalID);
        p_upgrader.getDatabaseInfo().setUTF8String(l_updateAliasStmt, 2, l_oldGuestPrincipalID);
        l_updateAliasStmt.executeUpdate();

        String[] tableNameArr = null;
        if(p_upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo)
        {
          tableNameArr = new String[] { XY_PRINCIPAL_LOOKUP_ALIASES.getInstance().getName() };
        }
        else
        {
          tableNameArr = new String[] { XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance().getName() };
        }
        p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_secondStepID, l_con,
            "PROCESS_TABLE", tableNameArr);
        l_con.commit();

        l_updateAliasStmt.close();
        l_updateAliasStmt = null;
      }

      if(p_upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo)
      {
        if(!p_upgrader.isStepCompleted(p_upgrader.getRestartTableName(), l_lastStepID, l_con))
        {
          // Match info bind: parameter 1 is the new ID, parameter 2 the integer 10, and parameter
          // 3 the old ID, in the order the util's SQL takes them.
          l_updateMatchStmt = l_con.prepareStatement(upgraderUtil.getUpdateMatchInfoForGuestSql());
          p_upgrader.getDatabaseInfo().setUTF8String(l_updateMatchStmt, 1, l_newGuestPrincipalID);
          l_updateMatchStmt.setInt(2, 10);
          p_upgrader.getDatabaseInfo().setUTF8String(l_updateMatchStmt, 3, l_oldGuestPrincipalID);
          l_updateMatchStmt.executeUpdate();

          p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_lastStepID, l_con,
              "PROCESS_TABLE", new String[] { XY_USER_MATCH_INFO.getInstance().getName() });
          l_con.commit();

          l_updateMatchStmt.close();
          l_updateMatchStmt = null;
        }
      }

      // This final commit covers the case where every step was already complete. The connection is
      // then closed and set to null so the finally block does not roll it back.
      l_con.commit();
      l_con.close();
      l_con = null;
    }
    finally
    {
      if( l_updateLookupStmt != null )
      {
        l_updateLookupStmt.close();
      }
      if( l_updateAliasStmt != null )
      {
        l_updateAliasStmt.close();
      }
      if( l_updateMatchStmt != null )
      {
        l_updateMatchStmt.close();
      }
      if( l_con != null )
      {
        l_con.rollback();
        l_con.close();
      }
    }
  }

  /**
   * Converts old "U:username" Blackboard principal IDs to the new principal ID
   * format in the principal lookup tables, and in the global schema also in the
   * user match info.
   *
   * @param upgrader
   * @throws SQLException
   * @throws NoValueException
   */
  protected void postStepUpdateBbPrincipalPrefixes(Upgrader upgrader)
      throws SQLException, NoValueException, InstallModelException
  {
    // Step IDs: first and nextLast are prefixes for per-batch records, while mid and last mark
    // whole passes complete. Docstores set only first and mid, since the match info pass is
    // global-only.
    String l_firstStepID = null;
    String l_midStepID = null;
    String l_nextLastStepID = null;
    String l_lastStepID = null;

    Connection l_con = null;
    Connection bbCon = null;

    if(isGlobalSchemaAction())
    {
      l_firstStepID = "G7.2.56_3_pupgd";
      l_midStepID = "G7.2.56_4_pupgd";
      l_nextLastStepID = "G7.2.56_5_pupgd";
      l_lastStepID = "G7.2.56_6_pupgd";
    }
    else
    {
      l_firstStepID = "D7.2.56_2_pupgd";
      l_midStepID = "D7.2.56_3_pupgd";
    }

    try
    {
      l_con = upgrader.getDatabaseInfo().createConnection();
      // A second connection, from the Bb default database, is used to load users by name. It is
      // released in the finally block whatever happens.
      bbCon = BbDatabase.getDefaultInstance().getConnectionManager().getConnection();

      // The lookups pass is skipped entirely once its mid step is recorded. Otherwise
      // batchUpdateSingleBbPrincipalIDs resumes from the first unrecorded batch, and the pass is
      // then marked complete.
      if(!upgrader.isStepCompleted(upgrader.getRestartTableName(), l_midStepID, l_con))
      {
        SqlTable batchTable = null;
        IntColumn batchKey = null;
        if(upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo)
        {
          // Batch ranges come from INTERNAL_PRINCIPAL_ID of this schema type's lookups table, and
          // the per-batch query from the util is bounded by those IDs.
          batchTable = XY_PRINCIPAL_LOOKUPS.getInstance();
          batchKey = XY_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID;
        }
        else
        {
          batchTable = XYF_PRINCIPAL_LOOKUPS.getInstance();
          batchKey = XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID;
        }

        batchUpdateSingleBbPrincipalIDs(batchTable, "PROCESS_TABLE", l_firstStepID,
            UPDATE_BB_PRINCIPALID_PREFIX_BATCH_COUNT, batchKey, upgrader, l_con, bbCon);

        String[] tableNameArr = null;
        if(upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo)
        {
          tableNameArr = new String[] { XY_PRINCIPAL_LOOKUPS.getInstance().getName() };
        }
        else
        {
          tableNameArr = new String[] { XYF_PRINCIPAL_LOOKUPS.getInstance().getName() };
        }
        // No commit follows here; the commit at the end of the method covers this record.
        upgrader.setStepCompleted(upgrader.getRestartTableName(), l_midStepID, l_con,
            "PROCESS_TABLE", tableNameArr);
      }

      if(upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo)
      {
        if(!upgrader.isStepCompleted(upgrader.getRestartTableName(), l_lastStepID, l_con))
        {
          // Global schema only: user match info rows are converted in their own batched pass over
          // USER_MATCH_ID ranges, guarded by the last step.
          batchUpdateUserMatchBbPrincipalIDs(XY_USER_MATCH_INFO.getInstance(),
              "PROCESS_TABLE", l_nextLastStepID, UPDATE_BB_PRINCIPALID_PREFIX_BATCH_COUNT,
              XY_USER_MATCH_INFO.USER_MATCH_ID, upgrader, l_con, bbCon);

          upgrader.setStepCompleted(upgrader.getRestartTableName(), l_lastStepID, l_con,
              "PROCESS_TABLE", new String[] { XY_USER_MATCH_INFO.getInstance().getName() });
        }
      }

      l_con.commit();
      l_con.close();
      l_con = null;
    }
    catch(ConnectionNotAvailableException cnae)
    {
      // A failure to obtain the Bb connection is wrapped, and the finally block still rolls back
      // and closes the schema connection.
      throw new InstallModelException("Could not get a new Bb connection.", cnae);
    }
    finally
    {
      if( bbCon != null )
      {
        BbDatabase.getDefaultInstance().getConnectionManager().releaseConnection(bbCon);
      }
      if( l_con != null )
      {
        l_con.rollback();
        l_con.close();
      }
    }
  }

  /**
   * Converts old "U:username" Blackboard principal IDs to the new principal ID
   * format in the recycle bin properties of a docstore.
   *
   * @param p_upgrader
   * @throws SQLException
   * @throws NoValueException
   * @throws InstallModelException
   */
  protected void postStepUpdateBbPrincipalIDsForRecycleBins(Upgrader p_upgrader)
      throws SQLException, NoValueException, InstallModelException
  {
    // Docstore-only step IDs: the first is the prefix for per-batch records, and the last marks
    // the whole property pass complete.
    String l_firstStepID = "D7.2.56_4_pupgd";
    String l_lastStepID = "D7.2.56_5_pupgd";

    Connection l_dsCon = null;
    Connection bbCon = null;

    try
    {
      l_dsCon = p_upgrader.getDatabaseInfo().createConnection();
      bbCon = BbDatabase.getDefaultInstance().getConnectionManager().getConnection();

      if(!p_upgrader.isStepCompleted(p_upgrader.getRestartTableName(), l_lastStepID, l_dsCon))
      {
        // Prop defs are loaded once per pass from the global schema and reused for every batch;
        // each value row returned must belong to a prop def in this map.
        IntHashMap l_propDefDatas = getPrincipalPropDefsToUpdate(p_upgrader);

        // These batches use size 400 instead of 500, windowed over
        // XYF_PROPERTIES.PROPERTY_OWNER_ID.
        batchUpdateSinglePrincipalIDFileProps(XYF_PROPERTIES.getInstance(),
            "PROCESS_TABLE", l_firstStepID,
            UPDATE_BB_PRINCIPALID_IN_FILE_PROP_VALUES_BATCH_COUNT, XYF_PROPERTIES.PROPERTY_OWNER_ID,
            l_propDefDatas, p_upgrader, l_dsCon, bbCon);

        p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_lastStepID, l_dsCon,
            "PROCESS_TABLE", new String[] { XYF_PROPERTIES.getInstance().getName() });
      }

      l_dsCon.commit();
      l_dsCon.close();
      l_dsCon = null;
    }
    catch(ConnectionNotAvailableException cnae)
    {
      throw new InstallModelException("Could not get a new Bb connection.", cnae);
    }
    finally
    {
      if( bbCon != null )
      {
        BbDatabase.getDefaultInstance().getConnectionManager().releaseConnection(bbCon);
      }
      if( l_dsCon != null )
      {
        l_dsCon.rollback();
        l_dsCon.close();
      }
    }
  }

  /**
   * Returns the new format principal ID for an old "U:username" Blackboard principal ID,
   * or null if it cannot be converted.
   *
   * @param p_instance
   * @param p_oldPrincipalID
   * @param p_bbCon
   * @return the new principal ID or null
   * @throws InstallModelException
   */
  protected String getNewPrincipalIDString(
      PrincipalManagerBase p_instance, String p_oldPrincipalID, Connection p_bbCon)
      throws InstallModelException
  {
    String l_returnPrincipalID = null;
    // Only "U:" IDs of a BlackboardPrincipalMgr are converted. "U:guest" is excluded because
    // postStepUpdateBbGuestPrincipal maps it to the fixed guest ID. Anything else returns null,
    // which every caller shown reports as a warning and leaves unchanged.
    if( (p_instance instanceof BlackboardPrincipalMgr)
        && (p_oldPrincipalID.startsWith("U:")) && (!p_oldPrincipalID.equals("U:guest")) )
    {
      // The username is taken from the old ID and looked up on the Bb connection. A found user's
      // ID is converted to the new principal ID form, and a missing user, by null result or
      // KeyNotFoundException, yields null.
      String username = BlackboardUser.xythosUserOldPrincipalIDToUserName(p_oldPrincipalID);
      User user;
      try
      {
        user = UserDbLoader.Default.getInstance().loadByUserName(username, p_bbCon);
        if(user != null)
        {
          l_returnPrincipalID = BlackboardUser.bbUserIdToXythosPrincipalID(user.getId());
        }
        //else: the user does not exist in Bb, so there is nothing to convert.
      }
      catch(KeyNotFoundException knfe)
      {
        // The user was not found, which we ignore.
      }
      catch( PersistenceException pe )
      {
        // Unexpected results, rethrow.
        throw new InstallModelException("ContentSystemGlobalSchemaUpgrader:510", pe);
      }
    }
    return l_returnPrincipalID;
  }

  /**
   * For each Blackboard user principal starting with "BB:U:", check whether
   * the user still exists in Blackboard. If there is no user, the principal
   * is cleaned up.
   *
   * @throws InstallModelException
   * @throws NoValueException
   */
  protected void deleteOrphanedUsers() throws InstallModelException, NoValueException
  {
    // Examples of the version gate: [7,1,37] skips the cleanup, while [7,2,0] and [8,0,0] run it.
    int[] l_version = ((DatabaseInfoImpl) _dbInfo).getInstalledVersion(this);

    // Only schemas at version 7.2 or above have the upgrader used here.
    if((l_version[0] == 7 && l_version[1] >= 2) || l_version[0] > 7)
    {
      boolean isGlobalSchemaAction = isGlobalSchemaAction();
      Upgrader l_upgrader = getUpgrader(7, 2);
      Connection l_con = null;
      // These step IDs put a hyphen before pupgd, unlike the conversion steps' underscore, so they
      // are distinct records in the restart table.
      String l_stepID = isGlobalSchemaAction ? "G7.2.61_0-pupgd" : "D7.2.61_0-pupgd";
      int l_batchSize = UPDATE_BB_PRINCIPALID_PREFIX_BATCH_COUNT;
      // Ranges are taken from the lookups table's INTERNAL_PRINCIPAL_ID, while the rows scanned
      // come from the aliases table bounded by the same ID.
      SqlTable l_batchTable = isGlobalSchemaAction ? XY_PRINCIPAL_LOOKUPS.getInstance() : XYF_PRINCIPAL_LOOKUPS.getInstance();
      IntColumn l_batchKey = isGlobalSchemaAction ? XY_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID : XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID;

      PreparedStatement l_getAliasesToProcessStmt = null;
      ResultSet l_aliasesToProcessRset = null;

      try
      {
        try
        {
          l_con = ((DatabaseInfoImpl) _dbInfo).createConnection();
          if(!l_upgrader.isStepCompleted(l_upgrader.getRestartTableName(), l_stepID, l_con))
          {
            // Parameter 1 is the exclusive upper bound and parameter 2 the exclusive lower bound.
            // The LIKE filter keeps only new-format "BB:U:" IDs, so old "U:" IDs are not checked
            // here.
            String l_sql =
              "SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID " +
              "FROM " + (isGlobalSchemaAction ? "XY_PRINCIPAL_LOOKUP_ALIASES " : "XYF_PRINCIPAL_LOOKUP_ALIASES ") +
              "WHERE INTERNAL_PRINCIPAL_ID < ? " +
              "AND INTERNAL_PRINCIPAL_ID > ? " +
              "AND PRINCIPAL_ID LIKE 'BB:U:%' ";

            Upgrader.BatchRange l_range = l_upgrader.getBatchRange(l_batchTable, l_batchKey, l_con);
            // A null range means the lookups table has no rows; the whole step is still recorded
            // complete below.
            if(l_range != null)
            {
              l_getAliasesToProcessStmt = l_con.prepareStatement(l_sql);

              // Worked batch: with m_min 1 and size 500, the first pass queries IDs 1..499
              // (greater 0, less 500) and the next 500..998 (greater 499, less 999). Consecutive
              // batches neither overlap nor skip an ID, each covering size - 1 IDs, and the loop
              // ends once the lower bound exceeds m_max.
              int l_greater = l_range.m_min - 1; // exclusive lower bound
              int l_less = l_greater + l_batchSize; // exclusive upper bound

              while(l_greater <= l_range.m_max)
              {
                String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
                // The step ID embeds both bounds and the total, so a rerun skips a batch only if
                // it produces the same range text. Changing the batch size, or a different total,
                // yields new step IDs.
                String l_stepIDRange = l_stepID + "_batch" + l_rangeMsg;
                if(!l_upgrader.isStepCompleted(l_upgrader.getRestartTableName(), l_stepIDRange, l_con))
                {
                  l_getAliasesToProcessStmt.setInt(1, l_less);
                  l_getAliasesToProcessStmt.setInt(2, l_greater);
                  l_aliasesToProcessRset = l_getAliasesToProcessStmt.executeQuery();
                  while(l_aliasesToProcessRset.next())
                  {
                    String l_principalID = l_aliasesToProcessRset.getString(2);
                    int l_principalImplID = l_aliasesToProcessRset.getInt(3);
                    PrincipalManagerBase l_instance =
                        InstanceManager.getPrincipalManagerInstance(l_principalImplID);

                    // Only principals of a BlackboardPrincipalMgr instance are checked, and a null
                    // user from getBbUserFromPrincipalId is treated as an orphan.
                    if((l_instance instanceof BlackboardPrincipalMgr)
                        && (l_principalID.startsWith("BB:U:")))
                    {
                      User user = BlackboardUser.getBbUserFromPrincipalId(l_principalID);

                      if(null == user)
                      {
                        // cleanupUser works in its own admin context, commits independently and
                        // reports its failures as warnings, so one failing principal does not stop
                        // the batch.
                        cleanupUser(l_principalID, l_upgrader, l_stepIDRange);
                      }
                    }
                  }
                  l_aliasesToProcessRset.close();
                  l_aliasesToProcessRset = null;
                  // Each batch record is committed right after its scan, so an interrupted run
                  // resumes at the next unrecorded range.
                  l_upgrader.setStepCompleted(l_upgrader.getRestartTableName(), l_stepIDRange, l_con,
                      "BATCHED_UPDATE", new String[] { l_batchTable.getName() + l_rangeMsg });
                  l_con.commit();
                }
                l_greater = l_less - 1;
                l_less = l_greater + l_batchSize;
              }
            }
            // else this table is empty and we are done.
            l_upgrader.setStepCompleted(l_upgrader.getRestartTableName(), l_stepID, l_con,
                "BATCHED_UPDATE", new String[] { l_batchTable.getName() });
            l_con.commit();

            // The connection is closed here only when the step ran. When the step was already
            // complete, the finally block rolls back the untouched connection and closes it.
            l_con.close();
            l_con = null;
          }
        } // try
        finally
        {
          if( l_aliasesToProcessRset != null )
          {
            l_aliasesToProcessRset.close();
          }
          if( l_getAliasesToProcessStmt != null )
          {
            l_getAliasesToProcessStmt.close();
          }

          // release resources
          if( l_con != null )
          {
            l_con.rollback();
            l_con.close();
          }
        }
      }
      catch( SQLException sqe )
      {
        throw new InstallModelException("Could not delete orhpaned user.", sqe);
      }
      catch( PlugInException pe )
      {
        throw new InstallModelException("Could not delete orhpaned user.", pe);
      }
    }
  }

  /**
   * Links docstore subscriptions without a module to the Xythos web application module.
   *
   * @throws XythosException
   * @throws SQLException
   */
  private void seedSubscriptionModuleId() throws XythosException, SQLException
  {
    Connection l_con = null;
    try
    {
      // Uses its own docstore connection, committed after the single update; the finally block
      // rolls back and closes it if the update or commit failed.
      l_con = ((DatabaseInfoImpl) _dbInfo).createConnection();
      WebApplicationModuleBase l_xyApp =
          WebApplicationManager.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
      PreparedStatement l_stmt = null;
      int l_moduleID = l_xyApp.getId();
      // Only rows with MODULE_ID -1 are changed. Rows already linked keep their module, so running
      // this again touches no linked row.
      String l_updateSql = "UPDATE XYF_SUBSCRIPTIONS SET MODULE_ID = ? WHERE MODULE_ID = -1";
      try
      {
        l_stmt = l_con.prepareStatement(l_updateSql);
        l_stmt.setInt(1, l_moduleID);
        l_stmt.executeUpdate();
        l_con.commit();
        l_con.close();
        l_con = null;
      }
      finally
      {
        if( l_stmt != null )
        {
          l_stmt.close();
        }
      }
    }
    finally
    {
      if( l_con != null )
      {
        l_con.rollback();
        l_con.close();
      }
    }
  }

  /**
   * Links notifications without a module to the Xythos web application module.
   *
   * @throws SQLException
   * @throws XythosException
   */
  private void seedNotificationModuleId() throws SQLException, XythosException
  {
    Connection l_con = null;
    try
    {
      // Same pattern as seedSubscriptionModuleId, applied to XY_NOTIFICATIONS.
      l_con = ((DatabaseInfoImpl) _dbInfo).createConnection();
      WebApplicationModuleBase l_xyApp =
          WebApplicationManager.findWebApplicationModuleByName(XyWebAppModule.WEB_APP_MODULE_NAME);
      PreparedStatement l_stmt = null;
      int l_moduleID = l_xyApp.getId();
      String l_updateSql = "UPDATE XY_NOTIFICATIONS SET MODULE_ID = ? WHERE MODULE_ID = -1";
      try
      {
        l_stmt = l_con.prepareStatement(l_updateSql);
        l_stmt.setInt(1, l_moduleID);
        l_stmt.executeUpdate();
        l_con.commit();
        l_con.close();
        l_con = null;
      }
      finally
      {
        if( l_stmt != null )
        {
          l_stmt.close();
        }
      }
    }
    finally
    {
      if( l_con != null )
      {
        l_con.rollback();
        l_con.close();
      }
    }
  }

  /*
   *
   * Constructor and other local methods
   *
   */

  private ContentSystemModule(InstallModel p_model)
  {
    // The only constructor that sets _model; register uses it.
    _model = p_model;
  }

  /**
   * Returns the upgrader matching the schema type
   *
   * @param p_major int
   * @param p_minor int
   * @return Upgrader
   */
  private Upgrader getUpgrader(int p_major, int p_minor)
  {
    Upgrader l_upgrader;
    // The docstore type is tested before the global schema type. Any DatabaseInfo of neither type
    // raises IllegalArgumentException naming its class.
    if(_dbInfo instanceof DocstoreInfo)
    {
      l_upgrader = new ContentSystemDocstoreSchemaUpgrader((DocstoreInfo) _dbInfo, p_major, p_minor);
    }
    else if(_dbInfo instanceof GlobalSchemaInfo)
    {
      l_upgrader = new ContentSystemGlobalSchemaUpgrader((GlobalSchemaInfo) _dbInfo, p_major, p_minor);
    }
    else
    {
      throw new IllegalArgumentException("ContentSystemInstallableModule Unknown schema type " + _dbInfo.getClass().getName());
    }
    return l_upgrader;
  }

  /**
   * Saves the license with the model
   *
   * @throws InstallModelException
   */
  private void saveLicense() throws InstallModelException
  {
    try
    {
      // XythosExceptions other than InstallModelException are wrapped with code 201, so this
      // method only throws InstallModelException.
      _model.saveLicense();
    }
    catch( XythosException l_xe )
    {
      if( l_xe instanceof InstallModelException )
      {
        throw (InstallModelException) l_xe;
      }
      else
      {
        throw new InstallModelException("ContentSystemModule:201", l_xe);
      }
    } // catch
  }

  /**
   * Subclass giving a static accessor for the new-format guest principal ID, which replaces
   * "U:guest" during the 7.2 conversion.
   */
  private static class BlackboardPrincipalMgrHelper extends BlackboardPrincipalMgr {
    public static String getGuestPrincipalID()
    {
      return "BB:U:guest";
    }
  }

  /**
   * isGlobalSchemaAction
   *
   * @return boolean
   */
  private boolean isGlobalSchemaAction()
  {
    // False for a docstore and for a null _dbInfo, so callers take their non-global branch in both
    // cases.
    return _dbInfo instanceof GlobalSchemaInfo;
  }

  /**
   * isContentSystemDocstoreAction:
   *
   * Determines if the docstore being processed is the one configured for Content System.
   *
   * @return boolean
   */
  private boolean isContentSystemDocstoreAction() throws InstallModelException
  {
    if(_dbInfo instanceof DocstoreInfo)
    {
      try
      {
        // compare the configured Content System docstore name with this docstore's name
        String l_cmsDocStoreName = XythosData.getDocstoreName().trim();
        // The two names are compared after trimming and case-sensitively; a docstore whose name
        // differs from the configured CS docstore returns false.
        String l_thisDocStoreName = ((DocstoreInfo)_dbInfo).getDocstoreName().getValue().trim();
        if( l_cmsDocStoreName.equals(l_thisDocStoreName) )
        {
          return true;
        }
      }
      catch( XythosException l_xe )
      {
        if( l_xe instanceof InstallModelException )
        {
          throw (InstallModelException) l_xe;
        }
        else
        {
          throw new InstallModelException("ContentSystemModule:230", l_xe);
        }
      }
    }
    // Reached for non-docstores and for non-matching docstores, which print a message to standard
    // output before returning false.
    System.out.println("Returning False");
    return false;
  }

  /**
   * createWebAppModule()
   *
   * @throws XythosException
   */
  private void createWebAppModule() throws XythosException
  {
    Connection l_conn = null;
    try
    {
      try
      {
        l_conn = ((DatabaseInfoImpl) _dbInfo).createConnection();
        // true selects the install variant: CSAppModule together with its implementation class
        // name.
        createWebAppModuleSQL(l_conn, true);

        // Commits the sequence updates and every seeded row as one transaction; on any failure,
        // the finally block rolls them all back together.
        l_conn.commit();
        l_conn.close();
        l_conn = null;
      } // try
      finally
      {
        // release resources
        if( l_conn != null )
        {
          l_conn.rollback();
          l_conn.close();
        }
      }
    }
    catch( SQLException l_sqe )
    {
      throw new InstallModelException("ContentSystemModule:206", l_sqe );
    }
  }

  /** Converts the principalID of the guest user to the new namespaced version.
  *
  * @throws InstallModelException
  * @throws NoValueException
  */
 private void convertGuestPrincipalID() throws InstallModelException, NoValueException
 {
   // Version gate as in deleteOrphanedUsers: [7,1,x] does nothing, while [7,2,x] or any higher
   // major proceeds.
   int[] l_version = ((DatabaseInfoImpl) _dbInfo).getInstalledVersion( this );

   // Only schemas at version 7.2 or above have the upgrader used here.
   if( (l_version[0] == 7 && l_version[1] >= 2) || l_version[0] > 7 )
   {
     Upgrader upgrader = getUpgrader(7, 2);
     try
     {
       // Only schemas containing the restart table need the conversion.
       if( ((DatabaseInfoImpl) _dbInfo).doesSchemaContainTable(upgrader.getRestartTableName()) )
       {
         // getUpgrader returns one of these two CS upgrader types or throws, so this test holds
         // whenever it returns. A docstore gets the D-prefixed step IDs and a global schema the
         // G-prefixed ones.
         if( (upgrader instanceof ContentSystemGlobalSchemaUpgrader) ||
             (upgrader instanceof ContentSystemDocstoreSchemaUpgrader) )
         {
           postStepUpdateBbGuestPrincipal(upgrader);
         }
       }
     }
     catch(SQLException l_sqe)
     {
       throw new InstallModelException("ContentSystemModule:1002", l_sqe);
     }
   }
 }

  /**
   * Converts old "U:username" Blackboard principal IDs to the new principal ID format.
   *
   * @throws InstallModelException
   * @throws NoValueException
   */
  private void convertBbUserPrincipalIDs() throws InstallModelException, NoValueException
  {
    int[] l_version = ((DatabaseInfoImpl) _dbInfo).getInstalledVersion(this);

    // Only schemas at version 7.2 or above have the upgrader used here.
    if((l_version[0] == 7 && l_version[1] >= 2) || l_version[0] > 7)
    {
      Upgrader upgrader = getUpgrader(7, 2);
      try
      {
        // Only schemas containing the restart table need the conversion.
        if( ((DatabaseInfoImpl) _dbInfo).doesSchemaContainTable(upgrader.getRestartTableName()) )
        {
          if( (upgrader instanceof ContentSystemGlobalSchemaUpgrader) ||
              (upgrader instanceof ContentSystemDocstoreSchemaUpgrader) )
          {
            // Passes the same upgrader, so step records go to this schema's restart table through
            // this schema's connection.
            postStepUpdateBbPrincipalPrefixes(upgrader);
          }
        }
      }
      catch(SQLException l_sqe)
      {
        throw new InstallModelException("ContentSystemModule:1030", l_sqe);
      }
    }
  }


  /**
   * Converts old "U:username" Blackboard principal IDs in recycle bin properties
   * to the new principal ID format. This only runs for docstores.
   *
   * @throws InstallModelException
   * @throws NoValueException
   */
  private void convertBbUserPrincipalIDsForRecycleBins()
      throws InstallModelException, NoValueException
  {
    int[] l_version = ((DatabaseInfoImpl) _dbInfo).getInstalledVersion(this);

    // Only schemas at version 7.2 or above have the upgrader used here.
    if((l_version[0] == 7 && l_version[1] >= 2) || l_version[0] > 7)
    {
      Upgrader upgrader = getUpgrader(7, 2);
      try
      {
        // Only schemas containing the restart table need the conversion.
        if( ((DatabaseInfoImpl) _dbInfo).doesSchemaContainTable(upgrader.getRestartTableName()) )
        {
          // Recycle bin properties are converted only for docstores, so a global schema does
          // nothing here even when the restart table is present.
          if((_dbInfo instanceof DocstoreInfo) &&
              (upgrader instanceof ContentSystemDocstoreSchemaUpgrader))
          {
            postStepUpdateBbPrincipalIDsForRecycleBins(upgrader);
          }
        }
      }
      catch(SQLException l_sqe)
      {
        throw new InstallModelException("ContentSystemModule:1030", l_sqe);
      }
    }
  }

  /**
   * Converts the Blackboard principal IDs of the principal aliases and lookups in batches,
   * and in the global schema also the user match info.
   *
   * Each completed batch is recorded as a step and committed.
   */
  private final void batchUpdateSingleBbPrincipalIDs(
      SqlTable p_table, String p_idMessage, String p_stepID, int p_batchSize, IntColumn p_batchKey,
      Upgrader p_upgrader, Connection p_con, Connection p_bbCon) throws InstallModelException,
      NoValueException
  {
    try
    {
      PreparedStatement l_getAliasesToProcessStmt = null;
      PreparedStatement l_updateAliasStmt = null;
      PreparedStatement l_updateLookupStmt = null;
      PreparedStatement l_updateMatchInfoStmt = null;
      ResultSet l_aliasesToProcessRset = null;
      try
      {
        // Batch range over p_batchKey of p_table. A null range means the table is empty: nothing
        // is done, not even a per-batch record.
        Upgrader.BatchRange l_range = p_upgrader.getBatchRange(p_table, p_batchKey, p_con);
        if(l_range != null)
        {
          // All SQL comes from the util for this schema's type. The statements are prepared once
          // and reused for every batch; only the result set is closed per batch.
          ContentSystem72UpgraderUtil upgraderUtil = ContentSystem72UpgraderUtil.getContentSystemUpgraderUtil(
                                                p_upgrader.getDatabaseInfo());
          String l_sql = upgraderUtil.getAliasesToProcessSql();
          l_getAliasesToProcessStmt = p_con.prepareStatement(l_sql);

          String l_updateAliasSql = upgraderUtil.getUpdateAliasSql();
          l_updateAliasStmt = p_con.prepareStatement(l_updateAliasSql);

          String l_updateLookupSql = upgraderUtil.getUpdateLookupSql();
          l_updateLookupStmt = p_con.prepareStatement(l_updateLookupSql);

          String l_updateMatchInfoSql = upgraderUtil.getUpdateMatchInfoSql();
          l_updateMatchInfoStmt = p_con.prepareStatement(l_updateMatchInfoSql);

          int l_greater = l_range.m_min - 1; // exclusive lower bound
          int l_less = l_greater + p_batchSize; // exclusive upper bound

          while(l_greater <= l_range.m_max)
          {
            String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
            String l_stepID = p_stepID + "_batch" + l_rangeMsg;
            if(!p_upgrader.isStepCompleted(p_upgrader.getRestartTableName(), l_stepID, p_con))
            {
              // Parameter 1 takes the exclusive upper bound and parameter 2 the exclusive lower,
              // so each query sees IDs strictly between them.
              l_getAliasesToProcessStmt.setInt(1, l_less);
              l_getAliasesToProcessStmt.setInt(2, l_greater);
              l_aliasesToProcessRset = l_getAliasesToProcessStmt.executeQuery();
              boolean l_isBatchUpdateRequired = false;
              while( l_aliasesToProcessRset.next() )
              {
                // In the aliases query, column 2 is the principal ID and column 3 the principal
                // impl ID that selects the principal manager instance.
                String l_oldPrincipalID = l_aliasesToProcessRset.getString(2);
                int l_principalImplID = l_aliasesToProcessRset.getInt(3);
                PrincipalManagerBase l_instance =
                    InstanceManager.getPrincipalManagerInstance(l_principalImplID);
                // Rows of other principal managers, and IDs not starting with "U:", are skipped
                // without a warning.
                if((l_instance instanceof BlackboardPrincipalMgr)
                    && (l_oldPrincipalID.startsWith("U:")))
                {
                  String l_newPrincipalID = getNewPrincipalIDString(l_instance,
                      l_oldPrincipalID, p_bbCon);
                  if(l_newPrincipalID != null)
                  {
                    l_isBatchUpdateRequired = true;
                    // The alias and lookup updates both bind the new ID, then the old ID. In the
                    // global schema, match info also binds the impl ID as parameter 3.
                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateAliasStmt, 1, l_newPrincipalID);
                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateAliasStmt, 2, l_oldPrincipalID);
                    l_updateAliasStmt.addBatch();

                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateLookupStmt, 1, l_newPrincipalID);
                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateLookupStmt, 2, l_oldPrincipalID);
                    l_updateLookupStmt.addBatch();
                    if( p_upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo )
                    {
                      //update match info as well
                      p_upgrader.getDatabaseInfo().setUTF8String(l_updateMatchInfoStmt, 1, l_newPrincipalID);
                      p_upgrader.getDatabaseInfo().setUTF8String(l_updateMatchInfoStmt, 2, l_oldPrincipalID);
                      l_updateMatchInfoStmt.setInt(3, l_principalImplID);
                      l_updateMatchInfoStmt.addBatch();
                    }
                  }
                  else
                  {
                    // An unconvertible ID, such as a "U:" ID whose user is missing, only gets a
                    // warning. The batch is still recorded complete, so a rerun does not revisit
                    // it.
                    p_upgrader.getDatabaseInfo().getAnnouncer().announceShowWarning(
                        "Could not convert principalID: " +
                        l_oldPrincipalID + " to the new format.", l_stepID);
                  }
                }
              }
              // Batches run only when a row was queued, in the order alias updates, lookup
              // updates, match info updates. All of them share a transaction with the step record
              // committed below.
              if( l_isBatchUpdateRequired )
              {
                l_updateAliasStmt.executeBatch();
                l_updateLookupStmt.executeBatch();
                if( p_upgrader.getDatabaseInfo() instanceof GlobalSchemaInfo )
                {
                  l_updateMatchInfoStmt.executeBatch();
                }
              }
              l_aliasesToProcessRset.close();
              l_aliasesToProcessRset = null;
              p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_stepID, p_con,
                  "BATCHED_UPDATE", new String[] { p_table.getName() + " " + p_idMessage + " " + l_rangeMsg });
              p_con.commit();
            }
            // Advances the window: the new exclusive lower bound is the previous upper bound minus
            // one, so the next batch starts exactly at the old upper bound.
            l_greater = l_less - 1;
            l_less = l_greater + p_batchSize;
          }
        }
      }
      finally
      {
        if( l_aliasesToProcessRset != null )
        {
          l_aliasesToProcessRset.close();
        }
        if( l_updateAliasStmt != null )
        {
          l_updateAliasStmt.close();
        }
        if( l_updateLookupStmt != null )
        {
          l_updateLookupStmt.close();
        }
        if( l_updateMatchInfoStmt != null )
        {
          l_updateMatchInfoStmt.close();
        }
        if( l_getAliasesToProcessStmt != null )
        {
          l_getAliasesToProcessStmt.close();
        }
      }
    }
    catch(SQLException l_sqle)
    {
      // SQLExceptions are wrapped, while InstallModelException from getNewPrincipalIDString and
      // NoValueException propagate as thrown.
      throw new InstallModelException("SQLException occurred: ", l_sqle);
    }
  }

  /**
   * Converts old "U:" principal IDs in the user match info table. It uses the same ID-range
   * windowing, per-batch step records and commits as batchUpdateSingleBbPrincipalIDs, but touches
   * only match info rows.
   */
  private final void batchUpdateUserMatchBbPrincipalIDs(
      SqlTable p_table, String p_idMessage, String p_stepID, int p_batchSize, IntColumn p_batchKey,
      Upgrader p_upgrader, Connection p_con, Connection p_bbCon) throws InstallModelException,
      NoValueException
  {
    try
    {
      PreparedStatement l_getUserMatchInfosToProcessStmt = null;
      PreparedStatement l_updateMatchInfoStmt = null;
      ResultSet l_userMatchInfosToProcessRset = null;
      try
      {
        Upgrader.BatchRange l_range =
            p_upgrader.getBatchRange(p_table, p_batchKey, p_con);
        if(l_range != null)
        {
          ContentSystem72UpgraderUtil upgraderUtil =
              ContentSystem72UpgraderUtil.getContentSystemUpgraderUtil(
                  p_upgrader.getDatabaseInfo());
          String l_sql = upgraderUtil.getUserMatchInfosToProcessSql();
          l_getUserMatchInfosToProcessStmt = p_con.prepareStatement(l_sql);

          String l_updateMatchInfoSql = upgraderUtil.getUpdateMatchInfoSql();
          l_updateMatchInfoStmt = p_con.prepareStatement(l_updateMatchInfoSql);

          int l_greater = l_range.m_min - 1; // exclusive lower bound
          int l_less = l_greater + p_batchSize; // exclusive upper bound

          while( l_greater <= l_range.m_max )
          {
            String l_rangeMsg = "(" + l_greater + " - " + l_less + " / "
                + l_range.m_total + ")";
            String l_stepID = p_stepID + "_batch" + l_rangeMsg;
            if( !p_upgrader.isStepCompleted(
                p_upgrader.getRestartTableName(), l_stepID, p_con) )
            {
              l_getUserMatchInfosToProcessStmt.setInt(1, l_less);
              l_getUserMatchInfosToProcessStmt.setInt(2, l_greater);
              l_userMatchInfosToProcessRset = l_getUserMatchInfosToProcessStmt.executeQuery();
              boolean l_isBatchUpdateRequired = false;
              while( l_userMatchInfosToProcessRset.next() )
              {
                // principal ID, principal impl ID
                String l_oldPrincipalID = l_userMatchInfosToProcessRset.getString(1);
                int l_principalImplID = l_userMatchInfosToProcessRset.getInt(2);

                PrincipalManagerBase l_instance =
                    InstanceManager.getPrincipalManagerInstance(l_principalImplID);
                // Same filter and conversion as for aliases, except that each converted row adds a
                // single match info update bound with its impl ID.
                if( (l_instance instanceof BlackboardPrincipalMgr) &&
                    (l_oldPrincipalID.startsWith("U:")) )
                {
                  String l_newPrincipalID = getNewPrincipalIDString(l_instance, l_oldPrincipalID, p_bbCon);
                  if(l_newPrincipalID != null)
                  {
                    l_isBatchUpdateRequired = true;

                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateMatchInfoStmt, 1, l_newPrincipalID);
                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateMatchInfoStmt, 2, l_oldPrincipalID);
                    l_updateMatchInfoStmt.setInt(3, l_principalImplID);
                    l_updateMatchInfoStmt.addBatch();
                  }
                  else
                  {
                    p_upgrader.getDatabaseInfo().getAnnouncer().announceShowWarning(
                        "Could not convert principalID: " +
                        l_oldPrincipalID + " to the new format.", l_stepID);
                  }
                }
              }
              if( l_isBatchUpdateRequired )
              {
                l_updateMatchInfoStmt.executeBatch();
              }
              l_userMatchInfosToProcessRset.close();
              l_userMatchInfosToProcessRset = null;
              p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_stepID, p_con,
                  "BATCHED_UPDATE", new String[] { p_table.getName() + " " + p_idMessage + " " + l_rangeMsg });
              p_con.commit();
            }
            l_greater = l_less - 1;
            l_less = l_greater + p_batchSize;
          }
        }
      }
      finally
      {
        if( l_userMatchInfosToProcessRset != null )
        {
          l_userMatchInfosToProcessRset.close();
        }
        if( l_updateMatchInfoStmt != null )
        {
          l_updateMatchInfoStmt.close();
        }
        if( l_getUserMatchInfosToProcessStmt != null )
        {
          l_getUserMatchInfosToProcessStmt.close();
        }
      }
    }
    catch( SQLException l_sqle )
    {
      throw new InstallModelException("SQLException occurred: ", l_sqle);
    }
  }


  /**
   * Converts the Blackboard principal IDs held in string values of the given
   * property definitions in batches. Each completed batch is recorded as a step and committed.
   */
  private final void batchUpdateSinglePrincipalIDFileProps(
      SqlTable p_table, String p_idMessage, String p_stepID, int p_batchSize, IntColumn p_batchKey,
      IntHashMap p_propDefDatas, Upgrader p_upgrader, Connection p_con, Connection p_bbCon)
      throws InstallModelException, NoValueException
  {
    try
    {
      PreparedStatement l_filePropsToProcessStmt = null;
      PreparedStatement l_updateStringPropStmt = null;
      ResultSet l_filePropsToProcessRset = null;
      try
      {
        Upgrader.BatchRange l_range = p_upgrader.getBatchRange(p_table, p_batchKey, p_con);
        if(l_range != null)
        {
          ContentSystem72UpgraderUtil upgraderUtil =
            ContentSystem72UpgraderUtil.getContentSystemUpgraderUtil(
                p_upgrader.getDatabaseInfo());
          // The file property query's IN clause is sized to the number of prop defs, so the
          // statement is prepared once for that count.
          int l_size = p_propDefDatas.size();
          String l_sql = upgraderUtil.getFilePropsToProcessSql(l_size);
          l_filePropsToProcessStmt = p_con.prepareStatement(l_sql);

          String l_updateStringPropSql = upgraderUtil.getUpdateStringPropSql();
          l_updateStringPropStmt = p_con.prepareStatement(l_updateStringPropSql);

          int l_greater = l_range.m_min - 1; // exclusive lower bound
          int l_less = l_greater + p_batchSize; // exclusive upper bound

          // The Bb principal manager instance is resolved once through its registered impl ID,
          // since property rows carry no impl ID of their own; without that instance the pass
          // stops with an exception.
          BlackboardPrincipalMgr l_bbPrincMgrInstance = (BlackboardPrincipalMgr)
                                                          InstanceManager.getPrincipalManagerInstance(
                                                            ManagerCache.getPrincipalImplID(
                                                              BlackboardPrincipalMgr.class.getName() ));
          if( l_bbPrincMgrInstance == null )
          {
            throw new InstallModelException("ContentSystemDocstoreSchemaUpgrader:1013",
                      "Could not load BlackBoardPrincipalMgr instance.");
          }
          while(l_greater <= l_range.m_max)
          {
            String l_rangeMsg = "(" + l_greater + " - " + l_less + " / " + l_range.m_total + ")";
            String l_stepID = p_stepID + "_batch" + l_rangeMsg;
            if(!p_upgrader.isStepCompleted(p_upgrader.getRestartTableName(), l_stepID, p_con))
            {
              // first the prop def IDs for the IN () clause...
              IntEnumeration l_pddKeys = p_propDefDatas.keys();
              // Bind layout: the prop def IDs fill parameters 1..n in map key order, then n+1
              // takes the exclusive upper bound and n+2 the exclusive lower. With three prop defs,
              // the keys go to 1-3, the upper bound to 4 and the lower bound to 5.
              int l_counter = 1;
              while( l_pddKeys.hasMoreElements() )
              {
                int l_key = l_pddKeys.nextElement();
                l_filePropsToProcessStmt.setInt(l_counter, l_key);
                l_counter++;
              }
              // then upper and lower bounds...
              l_filePropsToProcessStmt.setInt(l_counter, l_less);
              l_counter++;
              l_filePropsToProcessStmt.setInt(l_counter, l_greater);

              l_filePropsToProcessRset = l_filePropsToProcessStmt.executeQuery();
              boolean l_isBatchUpdateRequired = false;
              while( l_filePropsToProcessRset.next() )
              {
                // Columns 1-5 identify one value row (owner type, owner ID, prop def ID, version,
                // value position) and column 6 holds its string value. All five key columns are
                // bound back to target exactly that row.
                int l_propOwnerType = l_filePropsToProcessRset.getInt(1);
                int l_propOwnerID = l_filePropsToProcessRset.getInt(2);
                int l_propDefID = l_filePropsToProcessRset.getInt(3);
                int l_version = l_filePropsToProcessRset.getInt(4);
                int l_valuePos = l_filePropsToProcessRset.getInt(5);
                String l_stringVal = l_filePropsToProcessRset.getString(6);
                PropDefData l_propDefData =
                    (PropDefData) p_propDefDatas.get(l_propDefID);
                // A prop def missing from the map, or one whose type is not 1 or 2 or that is not
                // case sensitive, stops the pass with an exception instead of skipping the row.
                if( l_propDefData == null )
                {
                  throw new InstallModelException("ContentSystemDocstoreSchemaUpgrader:1049",
                                                  "Unexpected exception - returned propDef doesn't match intialized values." );
                }

                // only case sensitive properties of data type 1 or 2 are expected here
                boolean l_isStringType = false;
                if( (l_propDefData.getDataType() == 1 || l_propDefData.getDataType() == 2) &&
                    (l_propDefData.isCaseSensitive()) )
                {
                  l_isStringType = true;
                }

                if(!l_isStringType)
                {
                   throw new InstallModelException("ContentSystemDocstoreSchemaUpgrader:1064",
                                                   "Unexpected datatupe for propDef "+l_propDefData.getName());
                }

                // otherwise, we've gotten a string as expected.
                String l_oldPrincipalID = l_stringVal;

                // Null values and values not starting with "U:" are left alone silently.
                if((l_oldPrincipalID != null) && (l_oldPrincipalID.startsWith("U:")))
                {
                  String l_newPrincipalID =
                      getNewPrincipalIDString(l_bbPrincMgrInstance, l_oldPrincipalID, p_bbCon);
                  if(l_newPrincipalID != null)
                  {
                    l_isBatchUpdateRequired = true;
                    // Parameter 1 is the new ID, and parameters 2 through 6 are the row's key
                    // columns in the order read above.
                    p_upgrader.getDatabaseInfo().setUTF8String(l_updateStringPropStmt, 1, l_newPrincipalID);
                    l_updateStringPropStmt.setInt(2, l_propOwnerType);
                    l_updateStringPropStmt.setInt(3, l_propOwnerID);
                    l_updateStringPropStmt.setInt(4, l_propDefID);
                    l_updateStringPropStmt.setInt(5, l_version);
                    l_updateStringPropStmt.setInt(6, l_valuePos);
                    l_updateStringPropStmt.addBatch();
                  }
                  else
                  {
                    p_upgrader.getDatabaseInfo().getAnnouncer().announceShowWarning(
                        "Could not convert principalID: " +
                        l_oldPrincipalID + " to the new format.", l_stepID);
                  }
                }
              }
              if( l_isBatchUpdateRequired )
              {
                l_updateStringPropStmt.executeBatch();
              }
              l_filePropsToProcessRset.close();
              l_filePropsToProcessRset = null;
              p_upgrader.setStepCompleted(p_upgrader.getRestartTableName(), l_stepID, p_con,
                  "BATCHED_UPDATE", new String[] { p_table.getName() + " " + p_idMessage + " " + l_rangeMsg });
              p_con.commit();
            }
            l_greater = l_less - 1;
            l_less = l_greater + p_batchSize;
          }
        }
      }
      finally
      {
        if( l_filePropsToProcessRset != null )
        {
          l_filePropsToProcessRset.close();
        }
        if( l_updateStringPropStmt != null )
        {
          l_updateStringPropStmt.close();
        }
        if( l_filePropsToProcessStmt != null )
        {
          l_filePropsToProcessStmt.close();
        }
      }
    }
    catch(SQLException l_sqle)
    {
      // InstallModelException and NoValueException are XythosException subtypes, so they are
      // caught ahead of the general XythosException clause and rethrown unchanged; remaining
      // XythosExceptions are wrapped.
      throw new InstallModelException("SQLException occurred: ", l_sqle);
    }
    catch(InstallModelException l_ime)
    {
      // rethrow installmodelexception unchanged
      throw l_ime;
    }
    catch(NoValueException l_nve)
    {
      // rethrow novalueexception unchanged
      throw l_nve;
    }
    catch(XythosException l_xe)
    {
      throw new InstallModelException("Unexpected XythosException", l_xe);
    }
  }

  /**
   * Loads the recycle bin property definitions that hold principal IDs from the global schema,
   * keyed by prop def ID.
   */
  private IntHashMap getPrincipalPropDefsToUpdate(Upgrader p_upgrader)
      throws SQLException, NoValueException, InstallModelException
  {
   // Maps prop def ID to PropDefData; the map stays empty if none of the named properties exist.
   IntHashMap l_return = new IntHashMap(0);
   Connection l_globalCon = null;
   PreparedStatement l_stmt = null;
   ResultSet l_rset = null;
   try
   {
     ContentSystem72UpgraderUtil upgraderUtil =
         ContentSystem72UpgraderUtil.getContentSystemUpgraderUtil(
                p_upgrader.getDatabaseInfo());

     // the property definitions are looked up in the global schema of this docstore
     DatabaseInfoImpl l_globalInfo =
         (DatabaseInfoImpl) ((DocstoreInfo)p_upgrader.getDatabaseInfo()).getGlobalSchemaInfo();
     // Prop defs live in the global schema, so this opens a separate connection from the
     // docstore's global schema info. The cast means this only works with a docstore upgrader.
     l_globalCon = l_globalInfo.createConnection();
     String l_propDefSQL = upgraderUtil.getPropDefSql();
     l_stmt = l_globalCon.prepareStatement(l_propDefSQL);

     // Binds the three recycle bin property names and the storage server namespace, in the
     // parameter order of the util's prop def SQL.
     l_globalInfo.setUTF8String(l_stmt, 1, XY_TRASH_ORGINAL_PERMISSION_USERS);
     l_globalInfo.setUTF8String(l_stmt, 2, XY_TRASH_ORIGINAL_OWNER);
     l_globalInfo.setUTF8String(l_stmt, 3, XY_TRASH_DELETED_BY);
     l_globalInfo.setUTF8String(l_stmt, 4, "http://www.xythos.com/namespaces/StorageServer");

     l_rset = l_stmt.executeQuery();
     while( l_rset.next() )
     {
       String l_propDefName = l_rset.getString(1);
       int l_propDefID = l_rset.getInt(2);
       int l_dataType = l_rset.getInt(3);
       // Case sensitivity is stored as 'Y'; any other value reads as false.
       boolean l_isCaseSensitive = l_rset
           .getString(4).equals("Y") ? true : false;
       PropDefData l_data = new PropDefData(l_propDefName, l_propDefID, l_dataType, l_isCaseSensitive);
       l_return.put(l_propDefID, l_data);
     }

     // release resources
     l_rset.close();
     l_rset = null;
     l_stmt.close();
     l_stmt = null;

     // cleanup, nothing was written
     l_globalCon.rollback();
     l_globalCon.close();
     l_globalCon = null;
   }
   finally
   {
     if( l_rset != null )
     {
       l_rset.close();
     }
     if( l_stmt != null )
     {
       l_stmt.close();
     }
     if( l_globalCon != null )
     {
       l_globalCon.rollback();
       l_globalCon.close();
     }
   }
   return l_return;
 }

  /**
   * Removes the lookup of an orphaned principal, and in the global schema the
   * user itself, in a new admin context. Failures are announced as warnings.
   *
   * @param p_principalID String
   *   the principal ID to be removed.
   * @param p_upgrader Upgrader
   *   used for the database info announcer.
   * @param p_stepID String
   *   the step in the batch process, used in the warning.
   */
  private void cleanupUser(
      String p_principalID, Upgrader p_upgrader, String p_stepID)
  {
    Context l_context = null;
    try
    {
      try
      {
        // Each cleanup uses its own admin context, committed or rolled back on its own, apart from
        // the batch's connection.
        l_context = AdminUtil.getContextForAdmin("Cleanup User");
        boolean l_isGlobalSchemaAction = isGlobalSchemaAction();
        // Global schema work uses the XYTHOS_POOL name and the context's base connection. A
        // docstore uses its trimmed name to get its own connection from the context.
        String l_docStoreName =
            l_isGlobalSchemaAction
              ? "XYTHOS_POOL" :
                ((DocstoreInfo)_dbInfo).getDocstoreName().getValue().trim();

        JDBCConnection l_con = null;
        if( l_isGlobalSchemaAction )
        {
          // global, the base DB connection
          l_con = ((ContextImpl)l_context).getBaseDBConnection();
        }
        else
        {
          // docstore connection
          l_con = ((ContextImpl)l_context).getDBConnection(l_docStoreName);
        }

        UserBaseSql l_userBaseSql = (UserBaseSql)
            l_con.sqlClassLookup( UserBase.class.getName() );

        // The internal ID is looked up without creating one. In the global schema the user row is
        // deleted and then the lookup is invalidated; in a docstore only the lookup is
        // invalidated.
        int l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoCreate(
            l_docStoreName, p_principalID, l_con);
        if( l_isGlobalSchemaAction )
        {
          l_userBaseSql.delete(l_con, l_internalPrincipalID);
        }
        l_userBaseSql.invalidateInternalLookup(l_con, p_principalID);

        l_context.commitContext();
        l_context = null;
      }
      finally
      {
        if( l_context != null )
        {
          // A failing rollback throws a XythosException of its own, which the catch below turns
          // into a warning.
          l_context.rollbackContext();
        }
      }
    }
    catch( XythosException l_xe )
    {
      // Non-fatal, announce a warning and continue.
      p_upgrader.getDatabaseInfo().getAnnouncer().announceShowWarning(
          "Could not cleanup user " + p_principalID + " " + l_xe.getMessage(), p_stepID);
    }
  }// cleanupUser(...)

  /**
   * Holds the name, ID, data type and case sensitivity of a property definition
   */
  private class PropDefData
  {
    /**
     * Set only by the constructor. Instances are the values of the IntHashMap keyed by prop def
     * ID.
     */
    private String m_propDefName;
    private int m_propDefID;
    private int m_propDefDataType;
    private boolean m_isCaseSensitive;

    public PropDefData(String p_propDefName, int p_propDefID, int p_propDefDataType, boolean p_isCaseSensitive)
    {
      m_propDefName = p_propDefName;
      m_propDefID = p_propDefID;
      m_propDefDataType = p_propDefDataType;
      m_isCaseSensitive = p_isCaseSensitive;
    }

    public String getName()
    {
      return m_propDefName;
    }

    public int getID()
    {
      return m_propDefID;
    }

    public int getDataType()
    {
      return m_propDefDataType;
    }

    public boolean isCaseSensitive()
    {
      return m_isCaseSensitive;
    }

    /**
     * Create a hashcode based on the ID so that we can test equality
     *
     * @return the hashcode
     */
    public int hashCode()
    {
      // The hash uses only the ID, matching equals, which compares IDs.
      return (new Integer(m_propDefID)).hashCode();
    }

    public boolean equals(Object p_obj)
    {
      // Compares only class and ID; the name, data type and case sensitivity play no part.
      boolean test = false;
      if(p_obj != null)
      {
        if(p_obj.getClass().equals(getClass()))
        {
          // an ID of -1 is never treated as equal
          if( ((PropDefData)p_obj).getID() == -1 )
          {
            return false;
          }
          test = (((PropDefData)p_obj).getID()==this.getID());
        }
      }
      else
      {
        return false;
      }

      return test;
    }
  }
}
