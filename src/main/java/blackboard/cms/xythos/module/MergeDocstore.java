package blackboard.cms.xythos.module;

import com.xythos.Version;
import com.xythos.common.api.NoValueException;
import com.xythos.common.api.XythosException;
import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;
import com.xythos.common.dbAbstract.XythosBlobColumn;
import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.installer.databases.DocstoreSchemaInfoInternal;
import com.xythos.installer.install.Installer;
import com.xythos.installer.install.MSSQLCoreDocstoreSchemaInstaller;
import com.xythos.installer.install.OracleCoreDocstoreSchemaInstaller;
import com.xythos.installer.upgrade.DocstoreSchemaUpgrader;
import com.xythos.installer.upgrade.upgradeSteps.UpgradeStep;
import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.installer.MSSQLDocstoreInfo;
import com.xythos.storageServer.api.installer.OracleDocstoreInfo;
import com.xythos.storageServer.tables.XYF_ACTION_LOG;
import com.xythos.storageServer.tables.XYF_ACTION_LOG_PARAMS;
import com.xythos.storageServer.tables.XYF_BANDWIDTH_USAGE;
import com.xythos.storageServer.tables.XYF_BLOBS;
import com.xythos.storageServer.tables.XYF_COMMENTS;
import com.xythos.storageServer.tables.XYF_DELETE_HISTORY;
import com.xythos.storageServer.tables.XYF_ENTRY_ACLS;
import com.xythos.storageServer.tables.XYF_FILES;
import com.xythos.storageServer.tables.XYF_FILE_LOCKS;
import com.xythos.storageServer.tables.XYF_FILE_VERSIONS;
import com.xythos.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.xythos.storageServer.tables.XYF_LOCKS;
import com.xythos.storageServer.tables.XYF_LOGS;
import com.xythos.storageServer.tables.XYF_PRINCIPAL_LOOKUPS;
import com.xythos.storageServer.tables.XYF_PRINCIPAL_LOOKUP_ALIASES;
import com.xythos.storageServer.tables.XYF_PROPERTIES;
import com.xythos.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.xythos.storageServer.tables.XYF_SIZE_OFFSET;
import com.xythos.storageServer.tables.XYF_SIZE_OFFSET_COMMITTED;
import com.xythos.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.xythos.storageServer.tables.XYF_URLS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Perform the merging of two docstores into a single docstore.
 */
public class MergeDocstore extends DocstoreSchemaUpgrader
{
  /** The destination docstore information. */
  private final DocstoreSchemaInfoInternal _toDocStore;

  /**
   * Constructor.
   *
   * @param p_remove a DocstoreInfo item that will be merged into another
   * @param p_destination the DocstoreInfo item to merge p_remove into
   */
  public MergeDocstore(DocstoreInfo p_remove, DocstoreInfo p_destination)
  {
    super(p_remove);
    _toDocStore = (DocstoreSchemaInfoInternal)p_destination;
  }

  /**
   * Merge the given docstores.
   */
  public void merge()
    throws InstallModelException, XythosException
  {
    // get schema version
    int[] l_version = getDatabaseInfo().getInstalledVersion();

    // check for supported database version
    if ((Math.abs(l_version[0]) != SUPPORTED_VERSION[0])
        || (Math.abs(l_version[1]) != SUPPORTED_VERSION[1])
        || (Math.abs(l_version[2]) != SUPPORTED_VERSION[2]))
    {
      // The check uses absolute values because the invalidate steps multiply every version number
      // by -1; a merge restarted after stepInvalidateDB has already run still sees the negated
      // source version and must pass. For example, a stored -7, -2, -70 is accepted as 7.2.70.
      throw new InstallModelException("MergeDocstore:36",
        "Unsupported database version: " + l_version[0] + "." + l_version[1]
          + "." + l_version[2]);
    }

    // Every merge step is registered under version 0.0.0 in getUpgradeSteps, so upgrading from
    // 0.0.0 runs the whole list in its declared order.
    upgrade(0, 0, 0);
  }

  /**
   * @see com.xythos.installer.upgrade.DocstoreSchemaUpgrader#getInstaller()
   */
  public Installer getInstaller()
  {
    // Both the engine type and the returned installer follow the source docstore, not the
    // destination.
    DatabaseInfoImpl l_info = getDatabaseInfo();

    // install the correct DocstoreSchemaInstaller
    if(l_info instanceof OracleDocstoreInfo)
    {
      return new OracleCoreDocstoreSchemaInstaller((DocstoreInfo) l_info);
    }
    else if(l_info instanceof MSSQLDocstoreInfo)
    {
      return new MSSQLCoreDocstoreSchemaInstaller((DocstoreInfo) l_info);
    }

    // should never occur
    throw new RuntimeException("MergeDocstore:72 - Unsupported database " +
    "type.");
  }

  /**
   * @see com.xythos.installer.upgrade.DocstoreSchemaUpgrader#getUpgradePrefix()
   */
  public String getUpgradePrefix()
  {
    // Step names carry this prefix, which keeps the merge's progress records apart from those of a
    // normal schema upgrade.
    return "MERGE_DOC_";
  }

  /**
   * @see com.xythos.installer.upgrade.UpgradeModule#getUpgradeSteps()
   */
  public UpgradeStep[] getUpgradeSteps()
  {
    // The order matters. Verification makes no changes, so it must come before either database is
    // flagged invalid. Aliases are rewritten to destination principal IDs before internal IDs are
    // reconciled, because the reconciling queries join on PRINCIPAL_ID. The root bandwidth row is
    // made identical in both schemas before the data copy, so the copy's row-equality test skips
    // it. The destination is only marked valid again after all data and file locations have moved.
    return new UpgradeStep[]
    {
      new UpgradeStep(0, 0, 0, "stepVerifyMerge", "VERIFY_MERGE", "D0.0.0_0"),
      new UpgradeStep(0, 0, 0, "stepInvalidateDB", "INVALIDATE_DB",
        "D0.0.0_1"),
      new UpgradeStep(0, 0, 0, "stepInvalidateDestinationDB",
        "INVALIDATE_DB", "D0.0.0_2"),
      new UpgradeStep(0, 0, 0, "stepMigrateAliases", "MIGRATE_PRINCIPALS",
        "D0.0.0_3"),
      new UpgradeStep(0, 0, 0, "stepMigrateInternalPrincipalIDs",
        "MIGRATE_PRINCIPALS", "D0.0.0_4"),
      new UpgradeStep(0, 0, 0, "stepMigrateBandwidthRoot", "MIGRATE_ROOT",
        "D0.0.0_5"),
      new UpgradeStep(0, 0, 0, "stepClearPrincipalCache",
        "CLEAR_PRINCIPAL_CACHE", "D0.0.0_6"),
      new UpgradeStep(0, 0, 0, "stepMigrateDocstoreData",
        "MIGRATE_DOCSTORE_DATA", "D0.0.0_7"),
      new UpgradeStep(0, 0, 0, "stepUpdateTLDLocations",
        "UPDATE_FILE_LOCATIONS", "D0.0.0_8"),
      new UpgradeStep(0, 0, 0, "stepMarkDestinationDBValid",
        "MARK_DB_VALID", "D0.0.0_9"),
      new UpgradeStep(0, 0, 0, "stepRemoveDocStore", "REMOVE_DOCSTORE",
        "D0.0.0_10")
    };
  }

  /**
   * Step that performs validation on the databases to be merged. No changes
   * are made to the database state.
   *
   * @throws XythosException if an error occurs
   */
  public void stepVerifyMerge()
    throws XythosException
  {
    try
    {
      // The global connection is passed into the two checks that read global tables. The other
      // checks open their own connections.
      Connection l_connGlobal = getGlobalSchemaConnection();

      // verify state of destination database (not flagged as invalid)
      verifyDestinationValid();

      // verify all installable modules are core
      verifyLinkedInstance();

      // verify external storage
      verifyExternalStorage(l_connGlobal);

      // verify workflows are disabled
      verifyWorkflowDisabled(l_connGlobal);

      // verify possible root directory configuration settings
      verifyRootConfiguration();

      // verify alias mappings are not out of sync
      verifyAliasMappings();

      // verify principal manager implementation conflicts
      verifyPrincipalMgrImplConflicts();

      // check that primary principal ID values are unique
      verifyPrimaryPrincipalAliases();
    }
    catch (Exception l_ex)
    {
      // Any failure here is wrapped into one InstallModelException. Nothing before this point has
      // written to either database.
      throw new InstallModelException("MergeDocstore:83", "An exception " +
        "occurred while validating the database state. The database state " +
        "has not been changed.", l_ex);
    }
  }

  /**
   * Step which marks the source database as invalid.
   *
   * @throws InstallModelException if an error occurs
   * @throws SQLException if an error occurs
   * @throws NoValueException if an error occurs
   */
  public void stepInvalidateDB()
    throws InstallModelException, SQLException, NoValueException
  {
    PreparedStatement l_stmtUpdate = null;

    try
    {
      // Negating the version numbers and clearing the post-run flags marks the source as invalid.
      // verifyDestinationValid treats a negative version or a flag other than 'Y' as a merge in
      // progress. The unqualified table name resolves in the source schema through
      // getPreparedStatement.
      l_stmtUpdate = getPreparedStatement("UPDATE XYTHOS_VERSION SET " +
        "VERSION1 = -1 * VERSION1, VERSION2 = -1 * VERSION2, " +
        "VERSION3 = -1 * VERSION3, POST_ADD_RUN = 'N', " +
        "POST_UPGRADE_RUN = 'N'");
      l_stmtUpdate.executeUpdate();
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * Step which marks the destination database as temporarily invalid.
   *
   * @throws InstallModelException if an error occurs
   * @throws SQLException if an error occurs
   * @throws NoValueException if an error occurs
   */
  public void stepInvalidateDestinationDB()
    throws InstallModelException, SQLException, NoValueException
  {
    PreparedStatement l_stmtUpdate = null;

    try
    {
      // The owner connection can reach both schemas through qualified table names, which is how
      // this step writes to the destination.
      Connection l_conn = getOwnerConnection();

      // update the valid flag in the version table
      l_stmtUpdate = l_conn.prepareStatement("UPDATE " +
        getQualifiedTableName(_toDocStore, "XYTHOS_VERSION") + " SET " +
        "VERSION1 = -1 * VERSION1, VERSION2 = -1 * VERSION2, " +
        "VERSION3 = -1 * VERSION3, POST_ADD_RUN = 'N', " +
        "POST_UPGRADE_RUN = 'N'");
      // A second negation would restore the original sign, so this must run exactly once per
      // merge. stepMarkDestinationDBValid reverses it and sets both flags back to 'Y'.
      l_stmtUpdate.executeUpdate();
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * Step that performs migration of aliases from source to destination
   * database.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  public void stepMigrateAliases()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    PreparedStatement l_stmtLookupMatch = null;
    PreparedStatement l_stmtUpdatePrimaryPrincipal = null;
    ResultSet l_setQuery = null;
    ResultSet l_setMatch = null;

    try
    {
      // PRINCIPAL_ID values bound against global-schema statements are encoded with the global
      // schema's UTF-8 rules, while the source update uses the source's rules.
      DatabaseInfoImpl l_globalInfo = (DatabaseInfoImpl)getDatabaseInfo()
        .getInstallModel().getGlobalSchema();
      Connection l_globalCon = getGlobalSchemaConnection();
      // The source-and-destination query below uses qualified names, so it runs on the owner
      // connection, not on the plain source connection.
      Connection l_con = getOwnerConnection();

      // initialize lookup between match table to get id in alias table
      l_stmtLookupMatch = l_globalCon.prepareStatement(
        "SELECT XUMI.PRINCIPAL_ID FROM XY_USER_MATCH_INFO XUMI, " +
        "XY_USER_MATCH_INFO XUMI2 " + "WHERE " + "XUMI.MATCH_TYPE = " +
        "XUMI2.MATCH_TYPE " + "AND XUMI.MATCH_VALUE = XUMI2.MATCH_VALUE " +
        "AND XUMI2.PRINCIPAL_ID = ?");

      // initialize update of the primary principal in the source docstore
      l_stmtUpdatePrimaryPrincipal = l_con.prepareStatement("UPDATE " +
        getQualifiedTableName(getDatabaseInfo(), "XYF_PRINCIPAL_LOOKUPS")
        + " SET PRINCIPAL_ID = ? WHERE PRINCIPAL_ID = ? ");

      // find source principals missing in the destination docstore, along
      // with the destination primary principal of a matching alias
      l_stmtQuery = l_con.prepareStatement("SELECT " +
        "LXPL.INTERNAL_PRINCIPAL_ID, LXPL.PRINCIPAL_ID, RXPL.PRINCIPAL_ID" +
        " FROM " +
        getQualifiedTableName(getDatabaseInfo(), "XYF_PRINCIPAL_LOOKUPS") +
        " LXPL " + "LEFT OUTER JOIN " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUP_ALIASES") +
        " RXPLA " + "ON RXPLA.PRINCIPAL_ID = LXPL.PRINCIPAL_ID " +
        "LEFT OUTER JOIN " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") +
        " RXPL " +
        "ON RXPLA.INTERNAL_PRINCIPAL_ID = RXPL.INTERNAL_PRINCIPAL_ID " +
        "WHERE " + "LXPL.INTERNAL_PRINCIPAL_ID > " +
        MAX_SYS_INTERNAL_PRINCIPAL_ID + " " + "AND NOT EXISTS (" +
        "SELECT 1 FROM " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") +
        " RXPL2 " + "WHERE LXPL.PRINCIPAL_ID = RXPL2.PRINCIPAL_ID" +
        ") ");
      // Each row is a non-system source principal (internal ID above
      // MAX_SYS_INTERNAL_PRINCIPAL_ID) whose PRINCIPAL_ID is not a primary in the destination.
      // Column 3 is the destination primary reached through the destination alias table, or null
      // when no alias row matches.
      l_setQuery = l_stmtQuery.executeQuery();

      while(l_setQuery.next())
      {
        // get system wide Xythos principal ID
        String l_localPrincipalID = l_setQuery.getString(2);

        // When the principal is only an alias in the destination, this is the destination's
        // primary principal for it.
        String l_remotePrincipalID = l_setQuery.getString(3);

        // With no destination alias, the global user match info is tried instead. Any principal
        // sharing a match type and value with this one can supply the destination primary.
        if(null == l_remotePrincipalID)
        {
          // check for alias based on match information
          l_globalInfo.setUTF8String(l_stmtLookupMatch, 1,
            l_localPrincipalID);
          // getAliasPrimiaryPrincipal consumes this result set. It is closed here at once so the
          // prepared lookup can be reused on the next row.
          l_setMatch = l_stmtLookupMatch.executeQuery();
          l_remotePrincipalID = getAliasPrimiaryPrincipal(l_setMatch);
          l_setMatch.close();
          l_setMatch = null;
        }

        System.out.println("Update principal ID: "
          + l_localPrincipalID + " " + l_remotePrincipalID);

        // update the primary principal ID
        if(null != l_remotePrincipalID)
        {
          getDatabaseInfo().setUTF8String(l_stmtUpdatePrimaryPrincipal, 1,
            l_remotePrincipalID);
          getDatabaseInfo().setUTF8String(l_stmtUpdatePrimaryPrincipal, 2,
            l_localPrincipalID);
          // Renaming the source primary to the destination's ID lets
          // stepMigrateInternalPrincipalIDs find the pair by PRINCIPAL_ID equality.
          l_stmtUpdatePrimaryPrincipal.executeUpdate();
        }
      }
    }
    finally
    {
      if(l_setMatch != null)
        l_setMatch.close();

      if(l_setQuery != null)
        l_setQuery.close();

      if(l_stmtUpdatePrimaryPrincipal != null)
        l_stmtUpdatePrimaryPrincipal.close();

      if(l_stmtLookupMatch != null)
        l_stmtLookupMatch.close();

      if(l_stmtQuery != null)
        l_stmtQuery.close();
    }
  }

  /**
   * Step that updates any values based on the internal principal IDs. An
   * internal Principal ID may have to be updated as a result of a conflict
   * between the source and destination databases.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  public void stepMigrateInternalPrincipalIDs()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    ResultSet l_setQuery = null;

    try
    {
      Connection l_con = getOwnerConnection();
      int l_oldID;
      int l_newID;

      // find points of update
      l_stmtQuery = l_con.prepareStatement("SELECT " +
        "LXPL.INTERNAL_PRINCIPAL_ID, RXPL2.INTERNAL_PRINCIPAL_ID, " +
        "LXPL.PRINCIPAL_ID FROM " +
        getQualifiedTableName(getDatabaseInfo(), "XYF_PRINCIPAL_LOOKUPS") +
        " LXPL, " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") +
        " RXPL, " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") +
        " RXPL2 " + "WHERE " +
        "LXPL.PRINCIPAL_ID = RXPL2.PRINCIPAL_ID " +
        "AND ((LXPL.INTERNAL_PRINCIPAL_ID = RXPL.INTERNAL_PRINCIPAL_ID" +
          " AND LXPL.PRINCIPAL_ID <> RXPL.PRINCIPAL_ID) " +
        "OR " +
        "(LXPL.PRINCIPAL_ID = RXPL.PRINCIPAL_ID" +
          " AND LXPL.INTERNAL_PRINCIPAL_ID <> RXPL.INTERNAL_PRINCIPAL_ID))");
      // Each row pairs a source principal with the destination internal ID of the same
      // PRINCIPAL_ID. The OR keeps only pairs where the IDs differ or where the source ID collides
      // with another destination principal. Source rows adopt the destination's internal ID.
      l_setQuery = l_stmtQuery.executeQuery();

      while(l_setQuery.next())
      {
        l_oldID = l_setQuery.getInt(1);
        l_newID = l_setQuery.getInt(2);
        // This rewrites every referencing column in the source, so later rows see IDs already
        // changed by earlier ones.
        updateInternalPrincipalID(l_oldID, l_newID);
      }

      l_setQuery.close();
      l_setQuery = null;
      l_stmtQuery.close();
      l_stmtQuery = null;

      // Get Principal Lookups whose internal ID is used by a different
      // principal in the destination and renumber them
      l_stmtQuery = l_con.prepareStatement("SELECT " +
        "LXPL.INTERNAL_PRINCIPAL_ID FROM " +
        getQualifiedTableName(getDatabaseInfo(), "XYF_PRINCIPAL_LOOKUPS") +
        " LXPL, " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") +
        " RXPL "
        + "WHERE "
        + "LXPL.INTERNAL_PRINCIPAL_ID = " +
          "RXPL.INTERNAL_PRINCIPAL_ID " +
          "AND LXPL.PRINCIPAL_ID <> " +
          "RXPL.PRINCIPAL_ID " + "AND NOT " +
        "EXISTS (" + "SELECT 1 FROM " +
          getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") +
          " RXPL2 " + "WHERE LXPL.PRINCIPAL_ID = RXPL2.PRINCIPAL_ID)");
      // These are source principals absent from the destination whose internal ID is already taken
      // there. They get a new ID from the sequence, so the copy cannot merge them into another
      // user.
      l_setQuery = l_stmtQuery.executeQuery();

      while(l_setQuery.next())
      {
        l_oldID = l_setQuery.getInt(1);
        // Each call reserves one value by advancing XY_SEQUENCES, so every renumbered principal
        // gets a distinct ID.
        l_newID = getNextSequenceValue("xy_principal_lookups");
        updateInternalPrincipalID(l_oldID, l_newID);
      }
    }
    finally
    {
      if(l_setQuery != null)
      {
        l_setQuery.close();
        l_setQuery = null;
      }

      if(l_stmtQuery != null)
      {
        l_stmtQuery.close();
        l_stmtQuery = null;
      }
    }
  }

  /**
   * Step that will migrate the root directory bandwidth settings.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  public void stepMigrateBandwidthRoot()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    PreparedStatement l_stmtUpdate = null;
    ResultSet l_setQuery = null;

    try
    {
      Connection l_con = getOwnerConnection();

      // find the root's current values
      l_stmtQuery = l_con.prepareStatement("SELECT CASE WHEN (XYS.PERIOD_START < " +
        "XYD.PERIOD_START) THEN XYD.PERIOD_START ELSE XYS.PERIOD_START END, " +
        "XYS.BYTES_THIS_PERIOD + XYD.BYTES_THIS_PERIOD, " +
        "CASE WHEN (XYS.TOTAL_START < XYD.TOTAL_START) THEN " +
        "XYD.TOTAL_START ELSE XYS.TOTAL_START END, " +
        "XYS.BYTES_TOTAL + XYD.BYTES_TOTAL, CASE WHEN " +
        "(XYS.BANDWIDTH_QUOTA < XYD.BANDWIDTH_QUOTA) THEN " +
        "XYD.BANDWIDTH_QUOTA ELSE XYS.BANDWIDTH_QUOTA END " +
        "FROM " + getQualifiedTableName(getDatabaseInfo(),
          "XYF_BANDWIDTH_USAGE") + " XYS, " +
        getQualifiedTableName(_toDocStore, "XYF_BANDWIDTH_USAGE") +
        " XYD " + "WHERE " + "XYS.DIRECTORY = XYD.DIRECTORY " +
        "AND XYS.DIRECTORY = '/'");
      l_setQuery = l_stmtQuery.executeQuery();

      if(l_setQuery.next())
      {
        // get new values
        Timestamp l_periodStart = l_setQuery.getTimestamp(1);
        long l_bytesThisPeriod = l_setQuery.getLong(2);
        Timestamp l_totalStart = l_setQuery.getTimestamp(3);
        long l_bytesTotal = l_setQuery.getLong(4);
        long l_bandwidthQuota = l_setQuery.getLong(5);

        // update the root settings in both databases
        DatabaseInfo[] l_schemas = {getDatabaseInfo(), _toDocStore};

        for(DatabaseInfo l_schema : l_schemas)
        {
          // update the root
          l_stmtUpdate = l_con.prepareStatement("UPDATE " +
            getQualifiedTableName(l_schema, "XYF_BANDWIDTH_USAGE") +
            " " + "SET " + "PERIOD_START = ?, " +
            "BYTES_THIS_PERIOD = ?, " +
            "TOTAL_START = ?, " +
            "BYTES_TOTAL = ?, " +
            "BANDWIDTH_QUOTA = ? " +
            "WHERE DIRECTORY = '/'");

          l_stmtUpdate.setTimestamp(1, l_periodStart);
          l_stmtUpdate.setLong(2, l_bytesThisPeriod);
          l_stmtUpdate.setTimestamp(3, l_totalStart);
          l_stmtUpdate.setLong(4, l_bytesTotal);
          l_stmtUpdate.setLong(5, l_bandwidthQuota);
          l_stmtUpdate.executeUpdate();
          l_stmtUpdate.close();
          l_stmtUpdate = null;
        }
      }
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }

      if(l_setQuery != null)
      {
        l_setQuery.close();
        l_setQuery = null;
      }

      if(l_stmtQuery != null)
      {
        l_stmtQuery.close();
        l_stmtQuery = null;
      }
    }
  }

  /**
   * Clear the principal cache in the destination docstore.
   *
   * @throws InstallModelException if an error occurs
   * @throws SQLException if an error occurs
   * @throws NoValueException if an error occurs
   */
  public void stepClearPrincipalCache()
    throws InstallModelException, SQLException, NoValueException
  {
    PreparedStatement l_stmtUpdate = null;

    try
    {
      Connection l_conn = getOwnerConnection();

      // clear the principal cache
      l_stmtUpdate = l_conn.prepareStatement("DELETE FROM " +
        getQualifiedTableName(_toDocStore, "XYF_CACHED_PRINCIPALS"));
      l_stmtUpdate.executeUpdate();
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * Performs the migration of docstore data from the source database to the
   * destination database.
   *
   * @throws XythosException if an error occurs
   */
  public void stepMigrateDocstoreData()
    throws XythosException
  {
    Connection l_con = getOwnerConnection();

    // Tables are copied in the array's order. Tables listed twice are copied again, and NOT EXISTS
    // skips rows already present.
    for(BatchList l_translate : m_migrateTables)
    {
      SqlTable l_table = l_translate.getTable();

      // only migrate table if applicable to this database version
      if( l_table.getVersion().existsInVersion(Version.getV1(),
        Version.getV2(), Version.getV3()))
      {
        String l_tableName = l_table.getName();
        // Source rows are compared to destination rows on every non-BLOB column. A source row is
        // copied only when no destination row is equal in all of them.
        String l_columnCondition = generateWhereCondition(l_table);

        // statement to migrate the documents
        String l_batchSql = "INSERT INTO " +
          getQualifiedTableName(_toDocStore, l_tableName) + " (" +
          generateColumnList(l_table, false) + ") " + "SELECT " +
          generateColumnList(l_table, true) + " FROM " +
          getQualifiedTableName(getDatabaseInfo(), l_tableName) + " XYS " +
          "WHERE NOT EXISTS (SELECT 1 FROM " +
          getQualifiedTableName(_toDocStore, l_tableName) + " XYD " +
          "WHERE " + l_columnCondition;

        // perform the batch update
        batchUpdate(l_con, l_batchSql, ")", new Object[] { }, null,
          l_table, "MIGRATE_DATA", getRestartTableName(),
          "MERGE_MIGRATE_BATCH" + l_table.getName(), BATCH_SIZE,
          l_translate.getBatchColumn());
      }
    }
  }

  /**
   * Point the top level directories of the source docstore to the
   * destination docstore.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  public void stepUpdateTLDLocations()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtUpdate = null;

    try
    {
      Connection l_con = getGlobalSchemaConnection();

      // Top-level directories stored in the source docstore now point at the destination. Their
      // data was copied in the previous step.
      l_stmtUpdate = l_con.prepareStatement("UPDATE XY_ROOT_DIRECTORIES " +
        "SET FILE_LOCATION = ? WHERE FILE_LOCATION = ?");
      // The destination ID is bound first because it is the new FILE_LOCATION.
      l_stmtUpdate.setString(1, _toDocStore.getDocstoreId().getValue());
      l_stmtUpdate.setString(2,
        ((DocstoreSchemaInfoInternal)getDatabaseInfo()).getDocstoreId()
          .getValue());
      l_stmtUpdate.executeUpdate();
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * Step which marks the destination database as valid.
   *
   * @throws InstallModelException if an error occurs
   * @throws SQLException if an error occurs
   * @throws NoValueException if an error occurs
   */
  public void stepMarkDestinationDBValid()
    throws InstallModelException, SQLException, NoValueException
  {
    PreparedStatement l_stmtUpdate = null;

    try
    {
      Connection l_conn = getOwnerConnection();

      // The negation restores the positive version numbers set negative in
      // stepInvalidateDestinationDB. With both flags set to 'Y', the destination passes
      // verifyDestinationValid again.
      l_stmtUpdate = l_conn.prepareStatement("UPDATE " +
        getQualifiedTableName(_toDocStore, "XYTHOS_VERSION") + " SET " +
        "VERSION1 = -1 * VERSION1, VERSION2 = -1 * VERSION2, " +
        "VERSION3 = -1 * VERSION3, POST_ADD_RUN = 'Y', " +
        "POST_UPGRADE_RUN = 'Y'");
      l_stmtUpdate.executeUpdate();
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * Cleanup of the remaining docstore information.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  public void stepRemoveDocStore()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtUpdate = null;

    try
    {
      Connection l_con = getGlobalSchemaConnection();

      // New users that were assigned to the source docstore are assigned to the destination
      // instead. A value naming any other docstore is left alone.
      l_stmtUpdate = l_con.prepareStatement("UPDATE XY_SERVER_GROUP_PARAMETERS " +
        "SET PARAMETER_VALUE = ? " +
        "WHERE PARAMETER_NAME = 'Xythos.Security.NewUserDocumentStore' " +
        "AND PARAMETER_VALUE = ? ");
      l_stmtUpdate.setString(1, _toDocStore.getDocstoreId().getValue());
      l_stmtUpdate.setString(2,
        ((DocstoreSchemaInfoInternal)getDatabaseInfo()).getDocstoreId()
          .getValue());
      l_stmtUpdate.executeUpdate();
      l_stmtUpdate.close();
      l_stmtUpdate = null;

      // The source's file-system entry is removed from the global schema last, after every
      // reference to it has been redirected.
      l_stmtUpdate = l_con.prepareStatement("DELETE FROM XY_FILE_SYSTEMS " +
        "WHERE NAME = ?");
      l_stmtUpdate.setString(1,
        ((DocstoreSchemaInfoInternal)getDatabaseInfo()).getDocstoreId()
          .getValue());
      l_stmtUpdate.executeUpdate();
    }
    finally
    {
      if(l_stmtUpdate != null)
      {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * Get the primary principal for the alias.
   *
   * @param p_matchSet a {@link ResultSet} of Principal IDs to look up in the
   * destination docstore
   * @return the primary principal
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected String getAliasPrimiaryPrincipal(
    ResultSet p_matchSet)
    throws XythosException, SQLException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_set = null;

    // The first next() both tests for emptiness and positions the cursor on the first match, which
    // is why the loop below is a do-while.
    if(!p_matchSet.next())
    {
      // match information didn't return any values
      return null;
    }

    try
    {
      // build the sql to perform the alias lookup
      StringBuilder l_build = new StringBuilder("SELECT " +
        "RXPL.PRINCIPAL_ID FROM " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUPS") + " " +
        "RXPL " + "WHERE RXPL.PRINCIPAL_ID IN (");
      List<String> l_binds = new ArrayList<String>();

      do
      {
        l_build.append("?,");
        l_binds.add(p_matchSet.getString(1));
      }
      while(p_matchSet.next());

      // This removes the trailing comma from the last "?,".
      l_build.deleteCharAt(l_build.length() - 1);
      l_build.append(")");
      l_stmt = getOwnerConnection().prepareStatement(l_build.toString());

      // set the binds and execute the query
      for(int i = 0; i < l_binds.size(); i++)
        ((DatabaseInfoImpl)_toDocStore).setUTF8String(l_stmt, i + 1,
          l_binds.get(i));

      l_set = l_stmt.executeQuery();

      // Only the first matching destination primary is used. No match in the destination gives
      // null, and the principal is then left as is.
      return l_set.next() ? l_set.getString(1) : null;
    }
    finally
    {
      if(l_set != null)
        l_set.close();

      if(l_stmt != null)
        l_stmt.close();
    }
  }

  /**
   * Update the internal principal ID across the database.
   *
   * @param p_localID the old principal ID
   * @param p_remoteID the new principal ID
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void updateInternalPrincipalID(
    int p_localID,
    int p_remoteID)
    throws XythosException, SQLException
  {
    // Equal IDs would make the updates no-ops, so they are skipped.
    if(p_localID == p_remoteID)
    {
      return;
    }

    // remove all usage of id
    for(ColumnList l_translate : m_internalPrincipalIDColumns)
    {
      String l_tableName = l_translate.getTable().getName();
      String l_columnName = l_translate.getColumn().getName();

      String l_updateSQL = "UPDATE " + l_tableName + " SET " + l_columnName +
        " = ? " + "WHERE " + l_columnName + " = ? " +
        (l_translate.getWhereCondition() != null ? "AND " +
        l_translate.getWhereCondition() : "");
      PreparedStatement l_stmtUpdate = null;

      try
      {
        l_stmtUpdate = getConnection().prepareStatement(l_updateSQL);

        l_stmtUpdate.setInt(1, p_remoteID);
        l_stmtUpdate.setInt(2, p_localID);
        l_stmtUpdate.execute();
        // Each column's update is committed by itself, so a failure partway leaves earlier columns
        // already renumbered.
        getConnection().commit();
      }
      finally
      {
        if(l_stmtUpdate != null)
        {
          l_stmtUpdate.close();
          l_stmtUpdate = null;
        }
      }
    }
  }

  /**
   * Verify that the destination database is not flagged as invalid.
   *
   * @throws InstallModelException if an error occurs
   * @throws SQLException if an error occurs
   * @throws NoValueException if an error occurs
   */
  protected void verifyDestinationValid()
    throws InstallModelException, SQLException, NoValueException
  {
    PreparedStatement l_stmtQuery = null;
    ResultSet l_setQuery = null;

    try
    {
      // destination database should not be flagged as invalid
      Connection l_conn = getOwnerConnection();
      // A negative version or a post-run flag other than 'Y' is exactly the state the invalidate
      // steps leave behind. Finding it means another merge has not finished.
      String l_sql = "SELECT 1 FROM " +
        getQualifiedTableName(_toDocStore, "XYTHOS_VERSION") + " " +
        "WHERE VERSION1 < 0 OR VERSION2 < 0 OR VERSION3 < 0 OR " +
        "POST_ADD_RUN <> 'Y' OR POST_UPGRADE_RUN <> 'Y'";

      l_stmtQuery = l_conn.prepareStatement(l_sql);
      l_setQuery = l_stmtQuery.executeQuery();

      if(l_setQuery.next())
      {
        throw new InstallModelException("MergeDocstore:454",
          "Can not merge while another merge is in progress.");
      }
    }
    finally
    {
      if(l_setQuery != null)
        l_setQuery.close();

      if(l_stmtQuery != null)
      {
        l_stmtQuery.close();
        l_stmtQuery = null;
      }
    }
  }

  /**
   * Verify that all installable modules for source are Core only.
   *
   * @throws InstallModelException if the source database has a non-core
   * installable module registered
   * @throws NoValueException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyLinkedInstance()
    throws InstallModelException, NoValueException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    ResultSet l_setQuery = null;

    try
    {
      // The source must be registered only for the core and content-system modules. Any other
      // module name blocks the merge.
      l_stmtQuery = getPreparedStatement("SELECT 1 FROM XYTHOS_VERSION " +
        " WHERE INSTALLABLE_MOD NOT IN " +
        "('com.xythos.installer.application.CoreModule', " +
        "'blackboard.cms.xythos.module.ContentSystemModule')");
      l_setQuery = l_stmtQuery.executeQuery();

      if(l_setQuery.next())
      {
        throw new InstallModelException("MergeDocstore:344",
          "Can not merge linked instances.");
      }
    }
    finally
    {
      if(l_setQuery != null)
        l_setQuery.close();

      if(l_stmtQuery != null)
        l_stmtQuery.close();
    }
  }

  /**
   * Verify that both source and destination use extern storage.
   *
   * @param p_globalCon a {@link Connection} to the global schema
   * @throws XythosException if storage location is not EXTERN or an error
   * occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyExternalStorage(
    Connection p_globalCon)
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    ResultSet l_setQuery = null;

    try
    {
      // check that both source and destination use extern storage
      l_stmtQuery = p_globalCon.prepareStatement("SELECT 1 FROM " +
        "XY_FILE_SYSTEMS WHERE " + "STORAGE_LOCATION = 0 AND NAME IN (?, ?)");
      // The destination ID is bound first, but the order does not matter for an IN list.
      l_stmtQuery.setString(1, _toDocStore.getDocstoreId().getValue());
      l_stmtQuery.setString(2,
        ((DocstoreSchemaInfoInternal)getDatabaseInfo()).getDocstoreId()
          .getValue());
      l_setQuery = l_stmtQuery.executeQuery();

      if(l_setQuery.next())
      {
        throw new InstallModelException("MergeDocstore:325",
          "All merged docstores must use external storage.");
      }

      l_setQuery.close();
      l_setQuery = null;
      l_stmtQuery.close();
      l_stmtQuery = null;

      // check to see if source database is storing data on disk
      l_stmtQuery = getPreparedStatement("SELECT 1 FROM XYF_BLOBS WHERE " +
        "STORAGE_LOCATION = 0 OR TEMPORARY_STORAGE_LOCATION = 0");
      l_setQuery = l_stmtQuery.executeQuery();

      if(l_setQuery.next())
      {
        throw new InstallModelException("MergeDocstore:405",
          "All merged docstores must use external storage.");
      }
    }
    finally
    {
      if(l_setQuery != null)
      {
        l_setQuery.close();
        l_setQuery = null;
      }

      if(l_stmtQuery != null)
      {
        l_stmtQuery.close();
        l_stmtQuery = null;
      }
    }
  }

  /**
   * Verify that workflow is not enabled in the server group parameters.
   *
   * @param p_globalCon a {@link Connection} to the global schema
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyWorkflowDisabled(
    Connection p_globalCon)
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    ResultSet l_setQuery = null;

    try
    {
      // Only the exact value 'TRUE' is treated as enabled.
      l_stmtQuery = p_globalCon.prepareStatement("SELECT 1 FROM " +
        "XY_SERVER_GROUP_PARAMETERS " + "WHERE PARAMETER_NAME = " +
        "'Xythos.Workflow.Enabled' AND " +
        "PARAMETER_VALUE = 'TRUE'");
      l_setQuery = l_stmtQuery.executeQuery();

      if(l_setQuery.next())
      {
        throw new InstallModelException("MergeDocstore:344",
          "Can not merge instances that have workflow enabled.");
      }
    }
    finally
    {
      if(l_setQuery != null)
        l_setQuery.close();

      if(l_stmtQuery != null)
      {
        l_stmtQuery.close();
        l_stmtQuery = null;
      }
    }
  }

  /**
   * Verify that no table configured to the root exists for both the source
   * and destination database.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyRootConfiguration()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtQuery = null;
    ResultSet l_setQuery = null;

    try
    {
      Connection l_con = getOwnerConnection();

      for(ColumnList l_translate : m_verifyRootConfigColumns)
      {
        String l_tableName = l_translate.getTable().getName();
        String l_columnName = l_translate.getColumn().getName();

        // A value of 0 in these columns marks an entry tied to the root. When both schemas have
        // such rows in a table, the merge stops because the copy would put two root entries in one
        // table. Any extra condition is appended to the outer query only, so it filters the
        // destination rows.
        l_stmtQuery = l_con.prepareStatement("SELECT 1 FROM " +
          getQualifiedTableName(_toDocStore, l_tableName) + " XDEST " +
          "WHERE XDEST." + l_columnName + " = 0 AND " +
          "EXISTS (SELECT 1 FROM " +
          getQualifiedTableName(getDatabaseInfo(), l_tableName) +
          " XSRC WHERE XSRC." + l_columnName + " = 0) " +
          (l_translate.getWhereCondition() != null ? "AND " +
          l_translate.getWhereCondition() : ""));
        l_setQuery = l_stmtQuery.executeQuery();

        if(l_setQuery.next())
        {
          throw new InstallModelException("MergeDocstore:382",
          "Unable to merge docstores due to conflicting entries in " +
          l_tableName);
        }
        l_setQuery.close();
        l_stmtQuery.close();
      }
    }
    finally
    {
      if(l_setQuery != null)
      {
        l_setQuery.close();
        l_setQuery = null;
      }

      if(l_stmtQuery != null)
      {
        l_stmtQuery.close();
        l_stmtQuery = null;
      }
    }
  }

  /**
   * Verify that every local alias mapping is backed by matching information
   * in the user match table.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyAliasMappings()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtAliases = null;
    ResultSet l_setAliases = null;
    PreparedStatement l_stmtVerify = null;
    ResultSet l_setVerify = null;

    try
    {
      Connection l_con = getConnection();
      Connection l_globalCon = getGlobalSchemaConnection();
      DatabaseInfoImpl l_globalInfo = (DatabaseInfoImpl)getDatabaseInfo()
        .getInstallModel().getGlobalSchema();

      // get all aliases that don't have themselves as the primary principal
      l_stmtAliases = l_con.prepareStatement("SELECT " +
        "XPL.PRINCIPAL_ID, XPLA.PRINCIPAL_ID " +
        "FROM XYF_PRINCIPAL_LOOKUPS XPL, " +
        "XYF_PRINCIPAL_LOOKUP_ALIASES XPLA " +
        "WHERE " +
        "XPL.INTERNAL_PRINCIPAL_ID = XPLA.INTERNAL_PRINCIPAL_ID " +
        "AND " +
        "XPL.PRINCIPAL_ID != XPLA.PRINCIPAL_ID " +
        "AND " +
        "XPL.INTERNAL_PRINCIPAL_ID > " + MAX_SYS_INTERNAL_PRINCIPAL_ID);
      // initialize verification statement
      l_stmtVerify = l_globalCon.prepareStatement("SELECT 1 FROM " +
        "XY_USER_MATCH_INFO " + "XUMI1, XY_USER_MATCH_INFO XUMI2 " +
        "WHERE " + "XUMI1.MATCH_TYPE = XUMI2.MATCH_TYPE AND " +
        "XUMI1.MATCH_VALUE = XUMI2.MATCH_VALUE AND " +
        "XUMI1.PRINCIPAL_ID = ? AND XUMI2.PRINCIPAL_ID = ?");
      l_setAliases = l_stmtAliases.executeQuery();

      while(l_setAliases.next())
      {
        String l_defaultPrincipal = l_setAliases.getString(1);
        String l_aliasPrincipal = l_setAliases.getString(2);

        // verify principal alias
        l_globalInfo.setUTF8String(l_stmtVerify, 1, l_defaultPrincipal);
        l_globalInfo.setUTF8String(l_stmtVerify, 2, l_aliasPrincipal);
        l_setVerify = l_stmtVerify.executeQuery();

        // Every source alias needs a shared match type and value with its primary in the global
        // match info. Otherwise the merge stops before anything is changed.
        boolean l_isValid = l_setVerify.next();

        l_setVerify.close();
        l_setVerify = null;

        if(!l_isValid)
        {
          throw new InstallModelException("MergeDocstore:353",
            "Principal Alias for " + l_defaultPrincipal + " and " +
            l_aliasPrincipal + " was not expected.");
        }
      }
    }
    finally
    {
      if(l_setAliases != null)
      {
        l_setAliases.close();
        l_setAliases = null;
      }

      if(l_stmtAliases != null)
      {
        l_stmtAliases.close();
        l_stmtAliases = null;
      }

      if(l_setVerify != null)
      {
        l_setVerify.close();
        l_setVerify = null;
      }

      if(l_stmtVerify != null)
      {
        l_stmtVerify.close();
        l_stmtVerify = null;
      }
    }
  }

  /**
   * Verify that no primary principal ID is matched to another primary
   * principal ID through the matching information.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyPrimaryPrincipalAliases()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmtPrimaryPrincipals = null;
    ResultSet l_setPrimary = null;
    PreparedStatement l_stmtVerify = null;
    ResultSet l_setVerify = null;

    try
    {
      Connection l_con = getConnection();
      Connection l_globalCon = getGlobalSchemaConnection();
      DatabaseInfoImpl l_globalInfo = (DatabaseInfoImpl)getDatabaseInfo()
        .getInstallModel().getGlobalSchema();

      // get all primary principal IDs
      l_stmtPrimaryPrincipals = l_con.prepareStatement("SELECT " +
        "XPL.PRINCIPAL_ID " + "FROM XYF_PRINCIPAL_LOOKUPS XPL");
      // initialize verification statement
      l_stmtVerify = l_globalCon.prepareStatement("SELECT " +
        "XUMI.PRINCIPAL_ID " + "FROM " +
        "XY_USER_MATCH_INFO XUMI, XY_USER_MATCH_INFO XUMI2 " +
        "WHERE " + "XUMI.MATCH_TYPE = XUMI2.MATCH_TYPE AND " +
        "XUMI.MATCH_VALUE = XUMI2.MATCH_VALUE AND " +
        "XUMI2.PRINCIPAL_ID = ?");
      l_setPrimary = l_stmtPrimaryPrincipals.executeQuery();

      while(l_setPrimary.next())
      {
        String l_primaryPrincipal = l_setPrimary.getString(1);

        // check there are no aliases that match this primary principal
        l_globalInfo.setUTF8String(l_stmtVerify, 1, l_primaryPrincipal);

        l_setVerify = l_stmtVerify.executeQuery();
        // verifyPrimaryPrincipalUnique consumes and reads the match set. It is reassigned on each
        // loop pass, and only the last one is closed in the finally block.
        verifyPrimaryPrincipalUnique(l_primaryPrincipal, l_setVerify);
      }
    }
    finally
    {
      if(l_setPrimary != null)
      {
        l_setPrimary.close();
        l_setPrimary = null;
      }

      if(l_stmtPrimaryPrincipals != null)
      {
        l_stmtPrimaryPrincipals.close();
        l_stmtPrimaryPrincipals = null;
      }

      if(l_setVerify != null)
      {
        l_setVerify.close();
        l_setVerify = null;
      }

      if(l_stmtVerify != null)
      {
        l_stmtVerify.close();
        l_stmtVerify = null;
      }
    }
  }

  /**
   * Verify that the Primary Principal ID is unique.
   *
   * @param p_primary the primary principal ID
   * @param p_matchSet a {@link ResultSet} of Principal IDs to look up in the
   * source docstore
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyPrimaryPrincipalUnique(
    String p_primary,
    ResultSet p_matchSet)
    throws XythosException, SQLException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_set = null;

    // The first next() positions the cursor on the first match. An empty match set means there is
    // nothing to conflict with.
    if(!p_matchSet.next())
    {
      // no information to verify against
      return;
    }

    try
    {
      StringBuilder l_build = new StringBuilder("SELECT " +
        "XPL.PRINCIPAL_ID " + "FROM XYF_PRINCIPAL_LOOKUPS XPL " +
        "WHERE " + "XPL.PRINCIPAL_ID IN (");
      List<String> l_binds = new ArrayList<String>();

      do
      {
        l_build.append("?,");
        l_binds.add(p_matchSet.getString(1));
      }
      while(p_matchSet.next());

      l_build.deleteCharAt(l_build.length() - 1);
      // The primary itself always matches its own match info, so it is excluded. Any other source
      // primary left in the match list is a conflict.
      l_build.append(") " + "AND XPL.PRINCIPAL_ID <> ? ");
      l_stmt = getPreparedStatement(l_build.toString());

      // set binds
      for(int i = 0; i < l_binds.size(); i++)
        getDatabaseInfo().setUTF8String(l_stmt, i + 1, l_binds.get(i));

      // add primary ID to check for conflict
      getDatabaseInfo().setUTF8String(l_stmt, l_binds.size() + 1, p_primary);

      l_set = l_stmt.executeQuery();

      if(l_set.next())
      {
        throw new InstallModelException("MergeDocstore:572",
        "Conflicting primary principal IDs: " + p_primary + "  " +
        l_set.getString(1));
      }
    }
    finally
    {
      if(l_set != null)
        l_set.close();

      if(l_stmt != null)
        l_stmt.close();
    }
  }

  /**
   * Verify that there are no conflicts between the principal aliases in the
   * source and destination databases due to a non-matching principal
   * manager implementation identifier.
   *
   * @throws XythosException if an error occurs
   * @throws SQLException if an error occurs
   */
  protected void verifyPrincipalMgrImplConflicts()
    throws XythosException, SQLException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_set = null;

    try
    {
      Connection l_con = getOwnerConnection();

      // The same alias PRINCIPAL_ID under different implementation IDs in the two schemas cannot
      // be merged into one alias row.
      l_stmt = l_con.prepareStatement("SELECT 1 FROM " +
        getQualifiedTableName(getDatabaseInfo(),
          "XYF_PRINCIPAL_LOOKUP_ALIASES") + " LXPLA, " +
        getQualifiedTableName(_toDocStore, "XYF_PRINCIPAL_LOOKUP_ALIASES") +
        " RXPLA " + "WHERE " +
        "LXPLA.PRINCIPAL_ID = RXPLA.PRINCIPAL_ID " + "AND " +
        "LXPLA.PRINCIPAL_IMPL_ID <> RXPLA.PRINCIPAL_IMPL_ID");
      l_set = l_stmt.executeQuery();

      if(l_set.next())
      {
        throw new InstallModelException("MergeDocsotre:552",
          "Principals exist whose principal manager implementation does " +
          "not match.");
      }
    }
    finally
    {
      if(l_set != null)
      {
        l_set.close();
        l_set = null;
      }

      if(l_stmt != null)
      {
        l_stmt.close();
        l_stmt = null;
      }
    }
  }

  /**
   * Generate the column list.
   *
   * @param p_table the table that contains the columns included within
   * the list
   * @param p_isSource <code>true</code> to format as a source,
   * <code>false</code> to format as the destination
   * @return the column list
   */
  protected String generateColumnList(
    SqlTable p_table,
    boolean p_isSource)
  {
    StringBuilder l_buffer = new StringBuilder();
    Column[] l_columns = p_table.getColumns();

    for(Column l_column : l_columns)
    {
      // For an Oracle source, BLOB columns are selected as EMPTY_BLOB(), so copied rows get an
      // empty blob rather than the source content.
      if(p_isSource && l_column instanceof XythosBlobColumn &&
        getDatabaseInfo() instanceof OracleDocstoreInfo)
      {
        // need to check if blob and just set it to empty blob() for now
        l_buffer.append("EMPTY_BLOB()");
      }
      else
      {
        l_buffer.append(l_column.getName());
      }

      l_buffer.append(", ");
    }

    // This drops the final ", ". For columns A and B the result is "A, B".
    return l_buffer.substring(0, (l_buffer.length() - 2));
  }

  /**
   * Generate the where condition to compare the source and destination
   * values for <code>p_table</code>.
   *
   * @param p_table the table to which the where condition is generated for
   * @return the where condition, or an empty string if there is no
   * generated condition
   */
  protected String generateWhereCondition(
    SqlTable p_table)
  {
    StringBuilder l_buffer = new StringBuilder();
    Column[] l_columns = p_table.getColumns();

    for(Column l_column : l_columns)
    {
      // skip over BLOB columns
      if(l_column instanceof XythosBlobColumn)
        continue;

      String l_colName = l_column.getName();

      // For a nullable column, two NULLs count as equal. Without this, "=" alone would never match
      // NULL, and such rows would be copied again on every run. For a nullable column C the text
      // is "((XYD.C IS NULL AND XYS.C IS NULL) OR XYD.C = XYS.C)".
      if(l_column.canBeNull())
      {
        l_buffer.append("((");
        l_buffer.append("XYD.");
        l_buffer.append(l_colName);
        l_buffer.append(" IS NULL AND ");
        l_buffer.append("XYS.");
        l_buffer.append(l_colName);
        l_buffer.append(" IS NULL) OR ");
      }

      l_buffer.append("XYD.");
      l_buffer.append(l_colName);
      l_buffer.append(" = ");
      l_buffer.append("XYS.");
      l_buffer.append(l_colName);

      if(l_column.canBeNull())
        l_buffer.append(")");

      l_buffer.append(" AND ");
    }

    // This removes the last " AND ", which is 5 characters.
    return l_buffer.substring(0, (l_buffer.length() - " AND ".length()));
  }

  /**
   * Get the next value for sequence <code>p_sequenceName</code>.
   *
   * @param p_sequenceName the name of the sequence
   * @returns the next value
   * @throws SQLException if an error occurs
   * @throws InstallModelException if an error occurs
   * @throws NoValueException if an error occurs
   */
  protected int getNextSequenceValue(
    String p_sequenceName)
    throws SQLException, InstallModelException, NoValueException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rs = null;

    try
    {
      String l_updateSequenceSql = "UPDATE " +
        "XY_SEQUENCES SET NEXT_VALUE = ? " + "WHERE SEQUENCE_NAME = ? ";
      String l_nextValSql = "SELECT NEXT_VALUE FROM XY_SEQUENCES " +
        "WHERE SEQUENCE_NAME = ? ";
      int l_nextVal = -1;

      // The current NEXT_VALUE is returned, and the stored value is advanced by one. A stored 500
      // returns 500 and leaves 501.
      l_stmt = getPreparedStatement(l_nextValSql);
      l_stmt.setString(1, p_sequenceName);
      l_rs = l_stmt.executeQuery();

      // rs should only contain at most 1 row
      if(l_rs.next())
      {
        l_nextVal = l_rs.getInt(1);
      }
      else
      {
        throw new InstallModelException("MergeDocstore:694",
          "Could not get a nextval from the sequence " + p_sequenceName);
      }

      l_rs.close();
      l_rs = null;
      l_stmt.close();
      l_stmt = null;

      l_stmt = getPreparedStatement(l_updateSequenceSql);
      l_stmt.setInt(1, (l_nextVal + 1));
      l_stmt.setString(2, p_sequenceName);
      l_stmt.executeUpdate();
      l_stmt.close();
      l_stmt = null;

      return l_nextVal;
    }
    finally
    {
      if(l_rs != null)
      {
        l_rs.close();
        l_rs = null;
      }

      if(l_stmt != null)
      {
        l_stmt.close();
        l_stmt = null;
      }
    }
  }

  /**
   * Created a fully qualified table name based on the docstore engine type.
   *
   * @param p_container the container which houses the table
   * @param p_table the name of the table
   * @return the qualified table name
   * @throws NoValueException if an error occurs
   */
  protected String getQualifiedTableName(
    DatabaseInfo p_container,
    String p_table)
    throws NoValueException
  {
    // The engine is decided by the source docstore, while the name comes from p_container. On SQL
    // Server the form is database.dbo.table; otherwise it is username.table.
    if(getDatabaseInfo() instanceof MSSQLDocstoreInfo)
      return ((DocstoreInfo)p_container).getDocstoreName().getValue() +
        ".dbo." + p_table;

    return p_container.getUsername().getValue() + "." + p_table;
  }

  /** Columns that contain values that should be updated with migration. */
  private static ColumnList[] m_internalPrincipalIDColumns =
  {
    new ColumnList(XYF_ACTION_LOG.getInstance(),
      XYF_ACTION_LOG.PRINCIPAL_ID),
    new ColumnList(XYF_COMMENTS.getInstance(), XYF_COMMENTS.AUTHOR_ID),
    new ColumnList(XYF_DELETE_HISTORY.getInstance(),
      XYF_DELETE_HISTORY.DELETING_PRINCIPAL_ID),
    new ColumnList(XYF_ENTRY_ACLS.getInstance(),
      XYF_ENTRY_ACLS.PRINCIPAL_ID),
    new ColumnList(XYF_FILE_VERSIONS.getInstance(),
      XYF_FILE_VERSIONS.CREATED_BY),
    new ColumnList(XYF_FILES.getInstance(), XYF_FILES.CREATED_BY),
    new ColumnList(XYF_FILES.getInstance(), XYF_FILES.LAST_UPDATED_BY),
    new ColumnList(XYF_FILES.getInstance(), XYF_FILES.OWNER_PRINCIPAL_ID),
    new ColumnList(XYF_INDEXED_PROPERTIES.getInstance(),
      XYF_INDEXED_PROPERTIES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 1"),
    new ColumnList(XYF_LOCKS.getInstance(), XYF_LOCKS.LOCK_PRINCIPAL_ID),
    new ColumnList(XYF_LOGS.getInstance(),
      XYF_LOGS.ACCESSING_PRINCIPAL_ID),
    new ColumnList(XYF_LOGS.getInstance(), XYF_LOGS.OWNER_PRINCIPAL_ID),
    new ColumnList(XYF_PROPERTIES.getInstance(),
      XYF_PROPERTIES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 1"),
    new ColumnList(XYF_PROPERTY_NAMESPACES.getInstance(),
      XYF_PROPERTY_NAMESPACES.PROPERTY_OWNER_ID,
      "PROPERTY_OWNER_TYPE = 1"),
    new ColumnList(XYF_SUBSCRIPTIONS.getInstance(),
      XYF_SUBSCRIPTIONS.SUBSCRIBER),
    new ColumnList(XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(),
      XYF_PRINCIPAL_LOOKUP_ALIASES.INTERNAL_PRINCIPAL_ID),
    new ColumnList(XYF_PRINCIPAL_LOOKUPS.getInstance(),
      XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID)
  };

  /** Columns checked for conflicting root directory entries. */
  private static ColumnList[] m_verifyRootConfigColumns =
  {
    new ColumnList(XYF_ACTION_LOG.getInstance(),
      XYF_ACTION_LOG.ENTRY_ID),
    new ColumnList(XYF_COMMENTS.getInstance(), XYF_COMMENTS.FILE_ID),
    new ColumnList(XYF_ENTRY_ACLS.getInstance(),
      XYF_ENTRY_ACLS.FILE_ID),
    new ColumnList(XYF_FILE_LOCKS.getInstance(),
      XYF_FILE_LOCKS.FILE_ID),
    new ColumnList(XYF_INDEXED_PROPERTIES.getInstance(),
      XYF_INDEXED_PROPERTIES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 0"),
    new ColumnList(XYF_LOGS.getInstance(), XYF_LOGS.FILE_ID),
    new ColumnList(XYF_PROPERTIES.getInstance(),
      XYF_PROPERTIES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 0"),
    new ColumnList(XYF_PROPERTY_NAMESPACES.getInstance(),
      XYF_PROPERTY_NAMESPACES.PROPERTY_OWNER_ID,
      "PROPERTY_OWNER_TYPE = 0"),
    new ColumnList(XYF_SIZE_OFFSET_COMMITTED.getInstance(),
      XYF_SIZE_OFFSET_COMMITTED.FILE_ID),
    new ColumnList(XYF_SIZE_OFFSET.getInstance(),
      XYF_SIZE_OFFSET.FILE_ID),
    new ColumnList(XYF_SUBSCRIPTIONS.getInstance(),
      XYF_SUBSCRIPTIONS.FILE_ID)
  };

  /**
   * Inner class containing a {@link SqlTable} and column.
   */
  private static class ColumnList
  {
    /** Column associated to the <code>_table</code>. */
    private final Column _column;

    /** Where condition if the table has additional filter criteria. */
    private String _whereCondition;

    /** The table that contains <code>_column</code>. */
    private final SqlTable _table;

    /**
     * Constructor.
     *
     * @param p_table the table that contains <code>p_column</code>
     * @param p_column the column associated with <code>p_table</code>
     */
    public ColumnList(
      SqlTable p_table,
      Column p_column)
    {
      _table = p_table;
      _column = p_column;
    }

    /**
     * Constructor.
     *
     * @param p_table the table that contains <code>p_column</code>
     * @param p_column the column associated with <code>p_table</code>
     * @param p_whereCondition the where condition needed for the column
     */
    public ColumnList(
      SqlTable p_table,
      Column p_column,
      String p_whereCondition)
    {
      // The two-argument constructor leaves _whereCondition null, and the callers then add no
      // extra filter.
      _column = p_column;
      _table = p_table;
      _whereCondition = p_whereCondition;
    }

    /**
     * Returns the _table.
     *
     * @return Returns the _table.
     */
    public SqlTable getTable()
    {
      return _table;
    }

    /**
     * Returns the _column.
     *
     * @return Returns the _column.
     */
    public Column getColumn()
    {
      return _column;
    }

    /**
     * Returns the _whereCondition.
     *
     * @return Returns the _whereCondition.
     */
    public String getWhereCondition()
    {
      return _whereCondition;
    }
  }

  /** Holds all tables in the correct order for the merge action. */
  private static BatchList[] m_migrateTables =
  {
    new BatchList(XYF_FILES.getInstance(), XYF_FILES.FILE_ID),
    new BatchList(XYF_URLS.getInstance(), XYF_URLS.PATH_ID),
    new BatchList(XYF_PROPERTIES.getInstance(),
      XYF_PROPERTIES.PROPERTY_OWNER_ID),
    new BatchList(XYF_PROPERTY_NAMESPACES.getInstance(),
      XYF_PROPERTIES.PROPERTY_OWNER_ID),
    new BatchList(XYF_INDEXED_PROPERTIES.getInstance(),
      XYF_INDEXED_PROPERTIES.PROPERTY_OWNER_ID),
    new BatchList(XYF_FILE_VERSIONS.getInstance(),
      XYF_FILE_VERSIONS.FILE_VERSION_ID),
    new BatchList(XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(),
      XYF_PRINCIPAL_LOOKUP_ALIASES.INTERNAL_PRINCIPAL_ID),
    new BatchList(XYF_PRINCIPAL_LOOKUPS.getInstance(),
      XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID),
    new BatchList(XYF_ENTRY_ACLS.getInstance(), XYF_ENTRY_ACLS.FILE_ID),
    new BatchList(XYF_LOCKS.getInstance(), XYF_LOCKS.LOCK_ID),
    new BatchList(XYF_FILE_LOCKS.getInstance(), XYF_FILE_LOCKS.LOCK_ID),
    new BatchList(XYF_LOGS.getInstance(), XYF_LOGS.FILE_ID),
    new BatchList(XYF_BANDWIDTH_USAGE.getInstance(),
      XYF_BANDWIDTH_USAGE.DIRECTORY_VIRTUAL_SERVER),
    new BatchList(XYF_DELETE_HISTORY.getInstance(),
      XYF_DELETE_HISTORY.FILE_ID),
    new BatchList(XYF_BLOBS.getInstance(), XYF_BLOBS.BLOB_ID),
    new BatchList(XYF_COMMENTS.getInstance(), XYF_COMMENTS.COMMENT_ID),
    new BatchList(XYF_SIZE_OFFSET.getInstance(),
      XYF_SIZE_OFFSET.OFFSET_ID),
    new BatchList(XYF_SIZE_OFFSET_COMMITTED.getInstance(),
      XYF_SIZE_OFFSET_COMMITTED.OFFSET_ID),
    new BatchList(XYF_SUBSCRIPTIONS.getInstance(),
      XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID),
    new BatchList(XYF_ACTION_LOG.getInstance(),
      XYF_ACTION_LOG.ACTION_ID),
    new BatchList(XYF_ACTION_LOG_PARAMS.getInstance(),
      XYF_ACTION_LOG_PARAMS.ACTION_ID),
    new BatchList(XYF_PRINCIPAL_LOOKUP_ALIASES.getInstance(),
      XYF_PRINCIPAL_LOOKUP_ALIASES.INTERNAL_PRINCIPAL_ID),
    new BatchList(XYF_PRINCIPAL_LOOKUPS.getInstance(),
      XYF_PRINCIPAL_LOOKUPS.INTERNAL_PRINCIPAL_ID)
  };

  /**
   * Inner class containing a {@link ColumnList} and an integer based column.
   */
  private static class BatchList
    extends ColumnList
  {
    /**
     * Constructor.
     *
     * @param p_table the table that contains <code>p_column</code>
     * @param p_column the column associated to <code>p_table</code>
     */
    public BatchList(
      SqlTable p_table,
      IntColumn p_column)
    {
      super(p_table, p_column);
    }

    /**
     * Returns the batch column to be used for batch processing.
     *
     * @return the batch column to be used for batch processing
     */
    public IntColumn getBatchColumn()
    {
      // The cast always succeeds, because the only constructor accepts an IntColumn.
      return (IntColumn)getColumn();
    }
  }

  /** The highest internal principal ID reserved for system principals. */
  private static final int MAX_SYS_INTERNAL_PRINCIPAL_ID = 9;

  /** The number of records to include within a batch. */
  private static final int BATCH_SIZE = 10000;

  /** The only database schema version supported by the merge. */
  private static final int[] SUPPORTED_VERSION = { 7, 2, 70 };
}
