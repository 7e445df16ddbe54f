/*
 * Holds global schema upgrade steps for the content system, each a public method that
 * getUpgradeSteps names together with the 7.2.x release it belongs to. The steps change the
 * database through prepared statements from the base class and close them in finally blocks.
 * Server parameters are read and written through two private helpers that work on
 * XY_SERVER_GROUP_PARAMETERS. Several steps first call isCSOnlyInstall and return early when it is
 * false.
 */
package blackboard.cms.xythos.module;

import blackboard.cms.xythos.impl.BlackboardPrincipalMgr;
import blackboard.cms.xythos.impl.XythosData;
import blackboard.cms.xythos.install.PostInstallConfig;
import blackboard.platform.config.ConfigurationServiceFactory;

import com.xythos.common.api.ClassVersionCache;
import com.xythos.common.api.NoValueException;
import com.xythos.common.api.XythosException;
import com.xythos.installer.engine.InstallableModuleRegistry;
import com.xythos.installer.install.Installer;
import com.xythos.installer.upgrade.GlobalSchemaUpgrader;
import com.xythos.installer.upgrade.upgradeSteps.UpgradeStep;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

public class ContentSystemGlobalSchemaUpgrader extends GlobalSchemaUpgrader {

    /**
     * The two version parts form the upgrade prefix; they are set once in the constructor.
     */
    private final int _version1;
    private final int _version2;

    static {
        ClassVersionCache.addClass(
                "$Id: //LS/mainline/projects/apis/bbxythos-install/src/blackboard/cms/xythos/module/ContentSystemGlobalSchemaUpgrader.java#36 $");
    }

    @Override
    public UpgradeStep[] getUpgradeSteps()
    {
        // Each entry holds a three-part release number, the name of a method in this class, a
        // second string that is empty for some entries, and an identifier built from the release
        // number.
        UpgradeStep[] l_steps =
                new UpgradeStep[] { new UpgradeStep(7, 2, 17, "removeContentParsersStep",
                        "XM_REMOVE_CONTENT_PARSERS", "G7.2.17_0"),
                        new UpgradeStep(7, 2, 22, "createContentSystemWebAppStep", "", "G7.2.22_0"),
                        new UpgradeStep(7, 2, 26, "stepFixPropertyNamespaces", "FIX_CUSTOM_METADATA",
                                "G7.2.26_0"),
                        new UpgradeStep(7, 2, 28, "removeTrashListeners", "", "G7.2.28_0"),
                        new UpgradeStep(7, 2, 29, "stepSetCommentSharing", "", "G7.2.29_0"),
                        new UpgradeStep(7, 2, 31, "stepUpdateCSNameAndImplClass", "", "G7.2.31_0"),
                        new UpgradeStep(7, 2, 33, "stepUpdateEventBasedIndexingParameterValue",
                                "REMOVE_USER_SPECIFIED_LUCENE_EVENT_LISTENER", "G7.2.33_0"),
                        new UpgradeStep(7, 2, 36, "stepResetWebuiParam", "RECONFIG_WEBUI",
                                "G7.2.36_0"),
                        new UpgradeStep(7, 2, 39, "stepEnableMetadataIndexing", "", "G7.2.39_0"),
                        new UpgradeStep(7, 2, 41, "stepPopulateUsersTable", "", "G7.2.41_0") };
        return l_steps;
    }

    public void stepSetCommentSharing() throws InstallModelException, NoValueException
    {
        // Hands the work to ContentSystemModule, using this upgrader's database info.
        ContentSystemModule.setCommentsSharedIfUnset(getDatabaseInfo());
    }

    public void stepUpdateCSNameAndImplClass() throws InstallModelException, NoValueException, SQLException
    {
        // Renames the web application module row named after the configured content system module
        // to the fixed name and implementation class; if no row matches, nothing changes.
        String l_update =
                "UPDATE XY_WEB_APPLICATION_MODULES "
                        + " SET MODULE_NAME = ?, MODULE_IMPL_CLASS_NAME = ? "
                        + " WHERE MODULE_NAME = ?";
        PreparedStatement l_stmt = null;

        try
        {
            l_stmt = getPreparedStatement(l_update);
            l_stmt.setString(1, "CSAppModule");
            l_stmt.setString(2, "blackboard.cms.xythos.module.CSWebAppModule");
            l_stmt.setString(3, PostInstallConfig.getContentSystemModuleName());
            l_stmt.executeUpdate();
        }
        finally
        {
            if (l_stmt != null)
            {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    /**
     * Removes the Blackboard content parser from the xy_search_parser_factories table
     */
    public void removeContentParsersStep() throws NoValueException, InstallModelException, SQLException
    {

        final String l_delete =
                "DELETE XY_SEARCH_PARSER_FACTORIES WHERE PARSER_FACTORY_CLASS = ?";
        PreparedStatement l_stmt = null;

        try
        {
            // The only bound parameter is the parser factory class name, so every row naming that
            // class is deleted.
            l_stmt = getPreparedStatement(l_delete);
            l_stmt.setString(1, "blackboard.cms.fulltext.extraction.BbContentParserFactory");
            l_stmt.execute();
        }
        finally
        {
            l_stmt.close();
            l_stmt = null;
        }

    }

    /**
     * Creates content system web app module in the database
     */
    public void createContentSystemWebAppStep() throws NoValueException, InstallModelException
    {
        Connection l_conn = getConnection();
        // The false flag is passed as it stands to the module's web app creation.
        ContentSystemModule.createWebAppModuleSQL(l_conn, false);
    }

    /**
     * Changes namespace IDs on property definition rows to be the same as the
     * blackboard.com namespace, where no property of the same name exists there yet.
     */
    public void stepFixPropertyNamespaces() throws InstallModelException, NoValueException, SQLException
    {
        // Does nothing unless isCSOnlyInstall holds.
        if (!isCSOnlyInstall())
        {
            return;
        }
        PreparedStatement l_getBlackboardNamespace =
                getPreparedStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME='blackboard.com'");
        PreparedStatement l_updateNonConflicting =
                getPreparedStatement("UPDATE XY_PROPERTY_DEFINITIONS SET NAMESPACE_ID=? WHERE (NAMESPACE_ID IN (SELECT NAMESPACE_ID from XY_NAMESPACES where NAMESPACE_NAME != 'blackboard.com' and NAMESPACE_NAME not like 'http://%' ) OR NAMESPACE_ID = -2) AND PROPERTY_NAME NOT IN (SELECT PROPERTY_NAME FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID=?)");
        ResultSet l_bbNamespaceSet = null;
        try
        {
            l_bbNamespaceSet = l_getBlackboardNamespace.executeQuery();
            // When the namespace row is absent the update never runs, so no definitions move.
            if (l_bbNamespaceSet.next())
            {
                int l_bbNamespace = l_bbNamespaceSet.getInt(1);
                l_updateNonConflicting.setInt(1, l_bbNamespace);
                l_updateNonConflicting.setInt(2, l_bbNamespace);
                l_updateNonConflicting.execute();
            }

        }
        finally
        {
            if (l_bbNamespaceSet != null)
            {
                l_bbNamespaceSet.close();
            }
            l_getBlackboardNamespace.close();
            l_updateNonConflicting.close();
        }
    }

    /**
     * Rebuilds the async and sync listener class lists, dropping the named listener classes and
     * keeping every other trimmed entry in its original order.
     */
    public void removeTrashListeners() throws XythosException, SQLException
    {
        StringTokenizer l_st = null;
        StringBuilder l_sb = null;
        String l_classes = null;

        l_classes = this.getParameterValue("Xythos.Internal.AsyncEventListenerClasses");

        // A null value means no parameter row was found, so that parameter is left untouched.
        if (null != l_classes)
        {
            l_st = new StringTokenizer(l_classes, ",");
            l_sb = new StringBuilder();

            while (l_st.hasMoreTokens())
            {
                String l_token = l_st.nextToken().trim();
                if (!"blackboard.cms.events.recyclebin.FileSystemEntryMovedAsyncListenerImpl".equals(l_token)
                        && !"blackboard.cms.events.recyclebin.FileSystemEntryCreatedAsyncListenerImpl".equals(l_token))
                {
                    l_sb.append(l_token + ",");
                }
            }

            this.updateParameterValue("Xythos.Internal.AsyncEventListenerClasses",
                    l_sb.length() > 0 ? l_sb.substring(0, l_sb.length() - 1) : "");

        }

        l_classes = this.getParameterValue("Xythos.Internal.SyncEventListenerClasses");

        if (null != l_classes)
        {
            l_st = new StringTokenizer(l_classes, ",");
            l_sb = new StringBuilder();

            while (l_st.hasMoreTokens())
            {
                String l_token = l_st.nextToken().trim();
                if (!"blackboard.cms.events.recyclebin.FileSystemEntryMovedImmediateListenerImpl".equals(l_token))
                {
                    l_sb.append(l_token + ",");
                }
            }

            this.updateParameterValue("Xythos.Internal.SyncEventListenerClasses", l_sb.toString());
        }

    }
    
    public void stepUpdateEventBasedIndexingParameterValue() throws Exception
    {
      // No upgrade needed if CS has not been installed
      if (!isCSOnlyInstall())
      {
        return;
      }
      String LUCENE_LISTENER_42 = "com.xythos.plugins.lucene.LuceneEventListener";
      String l_value = this.getParameterValue("Xythos.Internal.AsyncEventListenerClasses");
     
      // Edits only when the listener name appears somewhere in the value; splitting on commas then
      // keeps every entry that differs from it, so
      // "A,com.xythos.plugins.lucene.LuceneEventListener" becomes "A".
      if ((l_value != null) && (l_value.indexOf(LUCENE_LISTENER_42) != -1))
      {
        String[] l_classes = l_value.split(",");
        StringBuilder  l_newValue = new StringBuilder();
        for (String l_class : l_classes)
        {
          if (!LUCENE_LISTENER_42.equals(l_class))
          {
            l_newValue.append(l_class).append(",");
          }
        }
        this.updateParameterValue("Xythos.Internal.AsyncEventListenerClasses",
                l_newValue.length() > 0 ? l_newValue.substring(0, l_newValue.length() - 1) : "");
        
        // Updating the event based indexing parameter to True.
        this.updateParameterValue("Xythos.Search.EventBasedIndexingEnabled", "TRUE");
      }
    }

    public void stepResetWebuiParam() throws XythosException, SQLException
    {
        // Reads the registered modules through the regular connection, not the global schema
        // connection that isCSOnlyInstall uses.
        List<InstallableModuleRegistry.InstallableModuleState> l_modules =
                InstallableModuleRegistry.getInstallableModules(getDatabaseInfo(),
                        getConnection());
        if (l_modules.size() <= 2)
        {
            // With at most two installable modules registered, the web UI is turned off
            updateParameterValue("Xythos.WebUI.WebUIEnabled", "FALSE");
        }
    }

    /**
     * Enables metadata indexing in fulltext search for the properties of the
     * blackboard.com namespace, except bb.placeholder.
     */
    public void stepEnableMetadataIndexing() throws InstallModelException, NoValueException, SQLException
    {
        // The subquery picks every namespace with that name, so all of its property definitions
        // except the excluded name are marked for full text indexing.
        final String l_updatePropertyDefinitionsSQL =
            "UPDATE XY_PROPERTY_DEFINITIONS SET IS_FULL_TEXT_INDEXED = 'Y' WHERE NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = 'blackboard.com') AND PROPERTY_NAME <> 'bb.placeholder'";
        PreparedStatement l_stmt = null;
        try
        {
            l_stmt = getPreparedStatement(l_updatePropertyDefinitionsSQL);
            l_stmt.executeUpdate();
        } finally {
            if (l_stmt != null)
            {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    public void stepPopulateUsersTable() throws SQLException, InstallModelException, NoValueException
    {
        // Selects 'U:' aliases handled by the principal manager class whose internal ID has no
        // IDG_USERS row yet, so running the step again inserts only the users still missing.
        final String l_selectUsersSQL =
                "SELECT XPLA.PRINCIPAL_ID, XPLA.INTERNAL_PRINCIPAL_ID " +
                "FROM XY_PRINCIPAL_LOOKUP_ALIASES XPLA, XY_PRINCIPAL_MANAGER_IMPLS XPMI " +
                "WHERE XPLA.PRINCIPAL_ID LIKE 'U:%' " +
                "AND XPLA.PRINCIPAL_IMPL_ID = XPMI.PRINCIPAL_IMPL_ID " +
                "AND XPMI.PRINCIPAL_IMPL_CLASS_NAME = ? " +
                "AND NOT EXISTS (SELECT 1 FROM IDG_USERS IU WHERE IU.PRINCIPAL_ID = XPLA.INTERNAL_PRINCIPAL_ID)";
        final String l_updateUsersSQL =
                "INSERT INTO IDG_USERS (PRINCIPAL_ID, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER) VALUES (?, ?, ?)";
        PreparedStatement l_selectUsersStmt = null;
        PreparedStatement l_updateUsersStmt = null;
        ResultSet l_selectUsersRset = null;
        try
        {
            l_selectUsersStmt = getPreparedStatement(l_selectUsersSQL);
            l_selectUsersStmt.setString(1, BlackboardPrincipalMgr.class.getName());
            l_selectUsersRset = l_selectUsersStmt.executeQuery();
            l_updateUsersStmt = getPreparedStatement(l_updateUsersSQL);
            // The virtual server ID is bound once, and the same value is reused by each insert in
            // the loop, because a prepared statement keeps its parameters between executions.
            l_updateUsersStmt.setInt(3, getVirtualServerID());
            while (l_selectUsersRset.next())
            {
                String l_principalID = l_selectUsersRset.getString(1);
                int l_internalPrincipalID = l_selectUsersRset.getInt(2);

                l_updateUsersStmt.setInt(1, l_internalPrincipalID);
                // home directory is the users top-level directory plus the principal ID without its "U:" prefix
                l_updateUsersStmt.setString(2,
                        XythosData.Users.getTLDName() + "/" + l_principalID.substring(2, l_principalID.length()));

                l_updateUsersStmt.executeUpdate();
            }
        }
        finally
        {
            // Closes the result set first, then the select statement, then the insert statement.
            if (l_selectUsersRset != null)
            {
                l_selectUsersRset.close();
                l_selectUsersRset = null;
            }
            if (l_selectUsersStmt != null)
            {
                l_selectUsersStmt.close();
                l_selectUsersStmt = null;
            }
            if (l_updateUsersStmt != null)
            {
                l_updateUsersStmt.close();
                l_updateUsersStmt = null;
            }
        }
    }

    @Override
    public String getUpgradePrefix()
    {
        // Joins the two version parts with no separator; versions 7 and 2 give "CS72_".
        return "CS" + _version1 + _version2 + "_";
    }

    @Override
    public Installer getInstaller()
    {
        // Returns null.
        return null;
    }

    protected ContentSystemGlobalSchemaUpgrader(GlobalSchemaInfo p_dbInfo, int p_version1, int p_version2)
    {
        // The base class receives the global schema info; the two version parts are kept only for
        // the prefix.
        super(p_dbInfo);
        _version1 = p_version1;
        _version2 = p_version2;
    }

    /**
     * Returns true if CS is enabled and exactly two modules are registered in the
     * InstallableModuleRegistry, or if CS is not enabled and the Blackboard principal
     * manager is configured as the user lifecycle class.
     */
    protected boolean isCSOnlyInstall() throws InstallModelException, NoValueException, SQLException
    {
        // Counts registered modules through the global schema connection.
        List<InstallableModuleRegistry.InstallableModuleState> l_modules =
              InstallableModuleRegistry.getInstallableModules(getDatabaseInfo(),
                      getGlobalSchemaConnection());
        // Boolean.valueOf is true only for "true" in any letter case; a missing parameter (null)
        // or any other text counts as disabled.
        boolean l_csEnabled =
            Boolean.valueOf(getParameterValue("Xythos.ContentSystem.Enabled"));
        String l_principalManager = getParameterValue("Xythos.Security.UserLifecycleClass");

        // With the content system enabled, exactly two registered modules are needed; otherwise
        // the user lifecycle class must be the principal manager class named here.
        return ((l_csEnabled && 2 == l_modules.size()) ||
                (!l_csEnabled && "blackboard.cms.xythos.impl.BlackboardPrincipalMgr".equals(l_principalManager)));
    }

    /**
     * Returns the value of the named parameter in the 'default' group, taken from the first row
     * returned, or null when no row matches.
     */
    private String getParameterValue(String p_parameterName) throws InstallModelException, NoValueException, SQLException
    {
        String l_selectParamValueSql =
                " SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS " + "WHERE PARAMETER_NAME = ? "
                        + "AND GROUP_NAME= 'default' ";

        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = getPreparedStatement(l_selectParamValueSql);
            l_stmt.setString(1, p_parameterName);
            l_rset = l_stmt.executeQuery();
            if (l_rset.next())
            {
                return l_rset.getString(1);
            }
            return null;

        }
        finally
        {
            if (l_rset != null)
            {
                l_rset.close();
                l_rset = null;
            }
            if (l_stmt != null)
            {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }

    private void updateParameterValue(String p_parameterName, String p_newValue) throws InstallModelException,
            NoValueException, SQLException
    {
        // Matches on the parameter name only, so every group's row with that name receives the new
        // value, and no row is added when none matches.
        String l_update =
                "UPDATE XY_SERVER_GROUP_PARAMETERS " + "SET PARAMETER_VALUE = ? " + "WHERE PARAMETER_NAME =  ? ";

        PreparedStatement l_updateStmt = null;
        try
        {
            l_updateStmt = getPreparedStatement(l_update);
            l_updateStmt.setString(1, p_newValue);
            l_updateStmt.setString(2, p_parameterName);
            l_updateStmt.executeUpdate();
        }
        finally
        {
            if (l_updateStmt != null)
            {
                l_updateStmt.close();
            }
        }
    }

    /**
     * Looks up the ID of the virtual server named by the bbconfig.cs.virtual.server.name property,
     * which defaults to "bbcms", and returns the ID from the first row.
     */
    private int getVirtualServerID() throws InstallModelException, NoValueException, SQLException
    {
        String l_sql = "SELECT ID FROM XY_VIRTUAL_SERVERS WHERE NAME = ?";
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = getPreparedStatement(l_sql);
            l_stmt.setString(1,
                    ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.virtual.server.name", "bbcms"));
            l_rset = l_stmt.executeQuery();
            l_rset.next();
            return l_rset.getInt(1);
        }
        finally
        {
            if (l_rset != null)
            {
                l_rset.close();
                l_rset = null;
            }
            if (l_stmt != null)
            {
                l_stmt.close();
                l_stmt = null;
            }
        }
    }
}
