package blackboard.cms.xythos.module;

import blackboard.cms.xythos.impl.BlackboardPrincipalMgr;
import blackboard.cms.xythos.impl.BlackboardUser;
import blackboard.data.user.User;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

import com.xythos.common.api.ClassVersionCache;
import com.xythos.common.api.NoValueException;
import com.xythos.common.api.XythosException;
import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;
import com.xythos.installer.databases.TableHandler;
import com.xythos.installer.install.Installer;
import com.xythos.installer.upgrade.DocstoreSchemaUpgrader;
import com.xythos.installer.upgrade.Upgrader;
import com.xythos.installer.upgrade.upgradeSteps.NullUpgradeStep;
import com.xythos.installer.upgrade.upgradeSteps.UpgradeStep;
import com.xythos.security.api.PrincipalManagerBase;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.tables.XYF_ACTION_LOG;
import com.xythos.storageServer.tables.XYF_CACHED_PRINCIPALS;
import com.xythos.storageServer.tables.XYF_COMMENTS;
import com.xythos.storageServer.tables.XYF_DELETE_HISTORY;
import com.xythos.storageServer.tables.XYF_ENTRY_ACLS;
import com.xythos.storageServer.tables.XYF_FILES;
import com.xythos.storageServer.tables.XYF_FILE_VERSIONS;
import com.xythos.storageServer.tables.XYF_INDEXED_PROPERTIES;
import com.xythos.storageServer.tables.XYF_LOCKS;
import com.xythos.storageServer.tables.XYF_LOGS;
import com.xythos.storageServer.tables.XYF_PROPERTIES;
import com.xythos.storageServer.tables.XYF_PROPERTY_NAMESPACES;
import com.xythos.storageServer.tables.XYF_SUBSCRIPTIONS;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ContentSystemDocstoreSchemaUpgrader extends DocstoreSchemaUpgrader
{

  public UpgradeStep[] getUpgradeSteps() {
    UpgradeStep[] l_steps = {
      // new starting step that is same as the last docstore migrationStep
      new NullUpgradeStep(7, 2, 0),
      new UpgradeStep(7, 2, 26, "stepFixPropertyNamespaces", "FIX_CUSTOM_METADATA", "D7.2.26_0"),
      new UpgradeStep(7, 2, 27, "stepFixPortfolioGroupPrincipalIDs", "FIX_PROTFOLIO_GROUPS", "D7.2.27_0"),
      new UpgradeStep(7, 2, 28, "addTrashProperties", "", "D7.2.28_0"),
      new UpgradeStep(7, 2, 29, "stepMigrateComments", "Migration of comment permissions", "D7.2.29_0")
    };
    return l_steps;
  }

  public void stepMigrateComments() throws InstallModelException, NoValueException, SQLException {
    int l_commentSecurityProp = 0, l_bbNamespace = 0, l_oldProp = 0;

    // Namespace -1 holds the comment security property definition that values are moved onto; this
    // and the lookups below leave 0 in place when no row is found.
    PreparedStatement l_propSelect = getGlobalSchemaPreparedStatement("SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = -1 AND " +
                                                                      "PROPERTY_NAME = 'comments_sharedorprivate'");
    ResultSet l_propResult = l_propSelect.executeQuery();

    if (l_propResult.next()) {
      l_commentSecurityProp = l_propResult.getInt(1);
    }

    l_propResult.close();
    l_propSelect.close();

    l_propSelect = getGlobalSchemaPreparedStatement("SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = " +
                                                    "'blackboard.com'");
    l_propResult = l_propSelect.executeQuery();

    if (l_propResult.next()) {
      l_bbNamespace = l_propResult.getInt(1);
    }

    l_propResult.close();
    l_propSelect.close();

    // The old property definition is found by the same property name within the blackboard.com
    // namespace.
    l_propSelect = getGlobalSchemaPreparedStatement("SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE NAMESPACE_ID = ? AND " +
                                                    "PROPERTY_NAME = 'comments_sharedorprivate'");
    l_propSelect.setInt(1, l_bbNamespace);
    l_propResult = l_propSelect.executeQuery();

    if (l_propResult.next()) {
      l_oldProp = l_propResult.getInt(1);
    }
    l_propResult.close();
    l_propSelect.close();

//    old security values
//      "shared" - public shared comment - viewable by all users
//      "sharedAll" - shared comment - viewable by all users
//      "private" - course groups - viewable by the user's course/group members only
//      "privateAll" - private comment - viewable by only the author or an editor/admin

//    current security values
//      BbSecurityEnum.EVERYONE
//      BbSecurityEnum.ALL_USERS
//      BbSecurityEnum.PRIVATE
//      new SecurityEnum("PA", "PrivateAll")
    String[][] l_mapping = {{"private", "p"}, {"privateAll", "pa"}, {"shared", "s"}, {"sharedAll", "sa"}};

    // Each pair maps an old STRING_VALUE to its short code, for example "privateAll" becomes "pa".
    // The code goes into both short-string columns, STRING_VALUE is cleared, and the row is moved
    // onto the new definition. Matching on the old definition ID means a run that is repeated
    // finds no rows left to update.
    for (String[] l_map : l_mapping){
      String l_sql= String.format("UPDATE XYF_PROPERTIES SET SHORT_STRING_VALUE = ?, SHORT_STRING_DISPLAY = ?, PROPERTY_DEFINITION_ID = ?, STRING_VALUE = ? WHERE STRING_VALUE = ? AND PROPERTY_DEFINITION_ID = ?");
      PreparedStatement l_propUpdate =  getPreparedStatement(l_sql);
      l_propUpdate.setString(1, l_map[1]);
      l_propUpdate.setString(2, l_map[1]);
      l_propUpdate.setInt(3, l_commentSecurityProp);
      l_propUpdate.setNull(4, Types.VARCHAR);
      l_propUpdate.setString(5, l_map[0]);
      l_propUpdate.setInt(6, l_oldProp);
      l_propUpdate.executeUpdate();
      l_propUpdate.close();
      // Each mapping is committed on its own, so a failure partway through leaves the earlier
      // mappings applied.
      getConnection().commit();
    }
  }

  /**
   * Fix incorrect portfolio group principal ID's. The general form of the correct principal ID is:
   * G:PG:_courseId_groupId_1
   * Incorrect forms lack the surrounding underscores and trailing "_1",
   * and there is also a form where the courseId and groupId are missing.
   * When the incorrect form is found on a principal ID it means that its user principal IDs were born with 
   * an incorrect format, and before they can be fixed, that group ID must be updated
   */
  public void stepFixPortfolioGroupPrincipalIDs() throws NoValueException, InstallModelException, SQLException
  {
    PreparedStatement l_invalidPrincipals = null;
    ResultSet l_invalidSet = null;
    PreparedStatement l_findAssociatedPrincipal = null;
    ResultSet l_associatedSet = null;
    TableHandler l_handler = getDatabaseInfo().getTableHandler();
    try {
      l_invalidPrincipals = getPreparedStatement("SELECT PRINCIPAL_ID, INTERNAL_PRINCIPAL_ID FROM XYF_PRINCIPAL_LOOKUP_ALIASES " +
                                                 // sanity check - only find incorrectly formatted portfolio group principal IDs
                                                 "WHERE PRINCIPAL_ID LIKE 'G:PG:%' AND PRINCIPAL_ID NOT LIKE 'G:PG:$_%$_1' " + l_handler.getUTF8EscapeClause());
      l_findAssociatedPrincipal = getPreparedStatement("SELECT INTERNAL_PRINCIPAL_ID FROM XYF_PRINCIPAL_LOOKUP_ALIASES " +
                                                       "WHERE PRINCIPAL_ID=?");
      
      l_invalidSet = l_invalidPrincipals.executeQuery();
      while (l_invalidSet.next()) {    
        // holds the bad principal ID
        String l_invalidPrincipalID = l_invalidSet.getString(1);
        int l_internalPrincipalID = l_invalidSet.getInt(2);
        // A principal ID with nothing after the "G:PG:" prefix has no course or group part to
        // wrap, so it cannot be rebuilt into the "_..._1" form and is retired instead.
        if (NULL_PORTFOLIO_GROUP_ID.equals(l_invalidPrincipalID) || "G:PG:".equals(l_invalidPrincipalID)) {
          // principal IDs without any group id cannot be repaired, so they are removed
          deleteInternalPrincipalID(l_invalidPrincipalID);
          continue;
        }    
 
        // copy the principal ID and internal principal ID
        String l_validPrincipalID = "G:PG:" +
                                                        "_" +
                                                        l_invalidPrincipalID.substring("G:PG:".length()) +
                                                        "_" +
                                                        "1";
        
        // Check to see if the correctly formatted group principal ID already exists
        l_findAssociatedPrincipal.setString(1, l_validPrincipalID);
        l_associatedSet = l_findAssociatedPrincipal.executeQuery();
        
        // When the rebuilt ID is new, only the external string is renamed; when it already exists,
        // every reference to the bad internal ID is moved onto the existing one first, and only
        // then is the bad alias marked deleted.
        if (!l_associatedSet.next()) {
          // If it doesn't exist, just update the invalid user's principal ID  
          changeExternalPrincipalID(l_invalidPrincipalID, l_validPrincipalID);
        }
        else {
          // It exists, so migrate the invalid users principal to the associated one
          int l_associatedID = l_associatedSet.getInt(1);
          // The order matters: references are moved before the deletion marker is added, following
          // the rule stated on deleteInternalPrincipalID.
          updateInternalPrincipalID(l_associatedID, l_internalPrincipalID);
          deleteInternalPrincipalID(l_invalidPrincipalID);
        }
      }
    }
    finally {
      if (null != l_associatedSet)
      {
        l_associatedSet.close();
        l_associatedSet = null;
      }
      if (null != l_findAssociatedPrincipal)
      {
        l_findAssociatedPrincipal.close();
        l_findAssociatedPrincipal = null;
      }
      if (null != l_invalidSet)
      {
        l_invalidSet.close();
        l_invalidSet = null;
      }
      if (null != l_invalidPrincipals)
      {
        l_invalidPrincipals.close();
        l_invalidPrincipals = null;
      }
    }
  }

  /**
   * This step migrates data from namespaces that are not blackboard.com to the blackboard.com namespace. The step
   * takes into account that there may be both a blackboard.com and a non-blackboard.com property attached to an
   * object if this is the case the non-blackboard.com property is deleted and the object now points to an existing
   * blackboard.com property. This step also handles a special case in which tool implementers added custom metadata
   * without a namespace, these have been given to no namespace (the '-' namespace) and the same cleanup is done to
   * them.
   * @throws InstallModelException
   * @throws NoValueException
   * @throws SQLException
   */
  public void stepFixPropertyNamespaces() throws InstallModelException, NoValueException, SQLException {
    String CONCAT_OP = getDatabaseInfo().getTableHandler().getStringConcatOp();
    PreparedStatement l_getConflicting = getGlobalSchemaPreparedStatement("SELECT XPD1.ID, XPD2.ID " +
                                                                          "FROM XY_PROPERTY_DEFINITIONS XPD1, " +
                                                                          "XY_PROPERTY_DEFINITIONS XPD2 " +
                                                                          "WHERE XPD1.PROPERTY_NAME = XPD2.PROPERTY_NAME AND " +
                                                                          "(XPD1.NAMESPACE_ID IN (SELECT NAMESPACE_ID " +
                                                                          "from XY_NAMESPACES WHERE NAMESPACE_NAME != " +
                                                                          "'blackboard.com' AND NAMESPACE_NAME NOT LIKE " +
                                                                          "'http://%' ) OR XPD1.NAMESPACE_ID = -2) AND " +
                                                                          "XPD2.NAMESPACE_ID IN (SELECT NAMESPACE_ID FROM " +
                                                                          "XY_NAMESPACES WHERE NAMESPACE_NAME = 'blackboard.com')");
    // Owner type and owner id are concatenated with '-' so that the pair can be compared with IN
    // as one value. Rows on the conflicting definition are deleted when an object also has the
    // blackboard.com value at the same version and value position, which lets the blackboard.com
    // value win.
    PreparedStatement l_deleteConflicts = getPreparedStatement(new StringBuilder().append("DELETE FROM XYF_PROPERTIES WHERE PROPERTY_DEFINITION_ID = ? AND PROPERTY_OWNER_TYPE").append(CONCAT_OP).append("'-'").append(CONCAT_OP).append("PROPERTY_OWNER_ID ").append("IN ").append("(SELECT ").append("XY1.PROPERTY_OWNER_TYPE").append(CONCAT_OP).append("'-'").append(CONCAT_OP).append("XY2.PROPERTY_OWNER_ID ").append(" FROM XYF_PROPERTIES XY1,XYF_PROPERTIES XY2 ").append("WHERE XY1.PROPERTY_DEFINITION_ID=? ").append("AND XY2.PROPERTY_DEFINITION_ID=? ").append("AND XY1.PROPERTY_OWNER_ID=XY2.PROPERTY_OWNER_ID ").append("AND XY1.PROPERTY_OWNER_TYPE=XY2.PROPERTY_OWNER_TYPE ").append("AND XY1.VERSION_NUMBER=XY2.VERSION_NUMBER ").append("AND XY1.VALUE_POSITION=XY2.VALUE_POSITION)").toString());
    PreparedStatement l_updateProps = getPreparedStatement("UPDATE XYF_PROPERTIES SET PROPERTY_DEFINITION_ID=? WHERE PROPERTY_DEFINITION_ID=?");
    ResultSet l_conflictingSet = null;
    try {
      l_conflictingSet = l_getConflicting.executeQuery();
      while (l_conflictingSet.next()) {
        int l_conflictingID = l_conflictingSet.getInt(1);
        int l_destID = l_conflictingSet.getInt(2);
        //These conflicting properties are being migrated to the blackboard.com namespace, the value for the blackboard.com namespace should win.
        //Thus both conflicting properties are deleted and replaced by the blackboard.com equivalent.
        //remove any properties with identical xbObjectFrom property owner type dash property owner id values
        l_deleteConflicts.setInt(1, l_conflictingID);
        l_deleteConflicts.setInt(2, l_conflictingID);
        l_deleteConflicts.setInt(3, l_destID);
        // The delete must run before the update below; otherwise the moved rows would duplicate
        // the existing blackboard.com rows.
        l_deleteConflicts.executeUpdate();
        //Update all remaining properties with the destination property definition
        l_updateProps.setInt(1, l_destID);
        l_updateProps.setInt(2, l_conflictingID);
        l_updateProps.executeUpdate();
      }
    }
    finally {
      if (l_conflictingSet != null) {
        l_conflictingSet.close();
      }
      l_getConflicting.close();
      l_deleteConflicts.close();
      l_updateProps.close();
    }
  }

  //===============================
  // Overridden methods
  //===============================

  public String getUpgradePrefix() {
    // Example: versions 7 and 2 give the prefix "CS72_". The two numbers are appended directly
    // with no separator.
    return "CS" + _version1 + _version2 + "_";
  }

  public Installer getInstaller() {
    return null;
  }

  // SQL to look up a property definition ID in the StorageServer namespace
  private static final String GET_PROP_DEF_ID_SQL =
          "SELECT ID FROM XY_PROPERTY_DEFINITIONS WHERE PROPERTY_NAME = ? AND NAMESPACE_ID = " +
          "(SELECT NAMESPACE_ID FROM XY_NAMESPACES WHERE NAMESPACE_NAME = 'http://www.xythos.com/namespaces/StorageServer')";

  // number of entries to process for each loop
  private static final int TRASH_BATCH_COUNT = 20000;

  /**
   * Add default post upgrade steps to add additional metadata relating to the trash system to all files in the trash.
   * These steps relate to blackboard specific metadata, XBObjects
   * @throws XythosException
   */
  public void addTrashProperties() throws XythosException, SQLException {
    int l_greater;
    int l_less;
    String l_concatOp = getDatabaseInfo().getTableHandler().getStringConcatOp();
    // SQL to get the IDs of files in upgrade batches.  Trash files are those that have a prefix of the trash path.
    String l_getFileIDsSQL =
            new StringBuilder().append(
                    "SELECT XU.FILE_ID FROM XYF_URLS XU JOIN (SELECT XU.FULL_PATH, XU.VIRTUAL_SERVER ").append(
                    "FROM XYF_URLS XU, XYF_FILES XF ").append("WHERE XU.FILE_ID = XF.FILE_ID ").append(
                    "AND XF.MIME_TYPE = 'trash') TRASH ON XU.FULL_PATH LIKE TRASH.FULL_PATH ").append(
                    l_concatOp).append(" '/%' ").append("AND XU.VIRTUAL_SERVER = TRASH.VIRTUAL_SERVER ").append(
                    "WHERE XU.FILE_ID < ? AND XU.FILE_ID > ?").toString();

    // SQL to get the IDs of files in an upgrade batch and to insert the original owner metadata.
    String l_insertUserSQL =
            new StringBuilder().append(
                    "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, ").append(
                    "PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE) ").append("SELECT 0, XU.FILE_ID, 1, ?, 0, '' ").append(
                    "FROM XYF_URLS XU, ").append("(SELECT XU2.FULL_PATH, XU2.VIRTUAL_SERVER ").append(
                    "FROM XYF_URLS XU2, XYF_FILES XF ").append("WHERE XU2.FILE_ID = XF.FILE_ID ").append(
                    "AND XF.MIME_TYPE = 'trash') TRASH ").append("WHERE XU.FULL_PATH LIKE TRASH.FULL_PATH ").append(
                    l_concatOp).append(" '/%' AND ").append("XU.VIRTUAL_SERVER = TRASH.VIRTUAL_SERVER AND ").append(
                    "XU.FILE_ID < ? AND XU.FILE_ID > ? AND ").append(
                    "NOT EXISTS (SELECT XP.PROPERTY_OWNER_ID, XP.PROPERTY_DEFINITION_ID FROM XYF_PROPERTIES XP ").append(
                    "WHERE XP.PROPERTY_DEFINITION_ID = ? AND XU.FILE_ID = XP.PROPERTY_OWNER_ID)").toString();

    // SQL to get the IDs of files in an upgrade batch and to insert the trash date metadata.
    String l_insertTrashDateSQL =
            new StringBuilder().append(
                    "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, VERSION_NUMBER, ").append(
                    "PROPERTY_DEFINITION_ID, VALUE_POSITION, DATE_VALUE) ").append("SELECT 0, XU.FILE_ID, 1, ?, 0, ? ").append(
                    "FROM XYF_URLS XU, ").append("(SELECT XU2.FULL_PATH, XU2.VIRTUAL_SERVER ").append(
                    "FROM XYF_URLS XU2, XYF_FILES XF ").append("WHERE XU2.FILE_ID = XF.FILE_ID ").append(
                    "AND XF.MIME_TYPE = 'trash') TRASH ").append("WHERE XU.FULL_PATH LIKE TRASH.FULL_PATH ").append(
                    l_concatOp).append(" '/%' AND ").append("XU.VIRTUAL_SERVER = TRASH.VIRTUAL_SERVER AND ").append(
                    "XU.FILE_ID < ? AND XU.FILE_ID > ? AND ").append(
                    "NOT EXISTS (SELECT XP.PROPERTY_OWNER_ID, XP.PROPERTY_DEFINITION_ID FROM XYF_PROPERTIES XP ").append(
                    "WHERE XP.PROPERTY_DEFINITION_ID = ? AND XU.FILE_ID = XP.PROPERTY_OWNER_ID)")
            .toString();

    // SQL to get the IDs of files in an upgrade batch and to insert the original permission metadata.
    String l_getPermissionsSQL =
            new StringBuilder().append(
                    "SELECT PRINCIPALS.PRINCIPAL_ID, ACLS.READ_FLAG ").append(l_concatOp).append(
                    " ACLS.WRITE_FLAG ").append(l_concatOp).append(" ACLS.DELETE_FLAG ").append(l_concatOp).append(
                    " ACLS.PERMISSION_FLAG ").append("FROM XYF_PRINCIPAL_LOOKUPS PRINCIPALS, XYF_ENTRY_ACLS ACLS, ").append(
                    "XYF_FILES FILES ").append("WHERE ACLS.FILE_ID = ? ").append("AND FILES.FILE_ID = ? ").append(
                    "AND FILES.FILE_TYPE_CODE = 'F' ").append("AND PRINCIPALS.INTERNAL_PRINCIPAL_ID = ACLS.PRINCIPAL_ID AND ").append(
                    "(NOT EXISTS (SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES ").append(
                    "WHERE PROPERTY_DEFINITION_ID = ? AND PROPERTY_OWNER_ID = ?) OR ").append(
                    "NOT EXISTS (SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES ").append(
                    "WHERE PROPERTY_DEFINITION_ID = ? AND PROPERTY_OWNER_ID = ?)) ").append("UNION ALL ").append(
                    "SELECT PRINCIPALS.PRINCIPAL_ID, ACLS.READ_FLAG ").append(l_concatOp).append(
                    " ACLS.WRITE_FLAG ").append(l_concatOp).append(" ACLS.DELETE_FLAG ").append(l_concatOp).append(
                    " ACLS.PERMISSION_FLAG ").append(l_concatOp).append(" ACLS.CHILD_INHERIT_READ_FLAG ").append(
                    l_concatOp).append(" ACLS.CHILD_INHERIT_WRITE_FLAG ").append(l_concatOp).append(
                    " ACLS.CHILD_INHERIT_DELETE_FLAG ").append(l_concatOp).append(
                    " ACLS.CHILD_INHERIT_PERMISSION_FLAG ").append(
                    "FROM XYF_PRINCIPAL_LOOKUPS PRINCIPALS, XYF_ENTRY_ACLS ACLS, ").append("XYF_FILES FILES ").append(
                    "WHERE ACLS.FILE_ID = ? ").append("AND FILES.FILE_ID = ? ").append(
                    "AND FILES.FILE_TYPE_CODE = 'D' ").append(
                    "AND PRINCIPALS.INTERNAL_PRINCIPAL_ID = ACLS.PRINCIPAL_ID AND ").append(
                    "(NOT EXISTS (SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES ").append(
                    "WHERE PROPERTY_DEFINITION_ID = ? AND PROPERTY_OWNER_ID = ?) OR ").append(
                    "NOT EXISTS (SELECT PROPERTY_OWNER_ID FROM XYF_PROPERTIES ").append(
                    "WHERE PROPERTY_DEFINITION_ID = ? AND PROPERTY_OWNER_ID = ?))").toString();

    String l_insertPermissionsPrincipalSQL =
            "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, " +
            "VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, STRING_VALUE) VALUES (0, ?, 1, ?, ?, ?)";

    String
            l_insertPermissionsSQL =
            "INSERT INTO XYF_PROPERTIES (PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, " +
            "VERSION_NUMBER, PROPERTY_DEFINITION_ID, VALUE_POSITION, SHORT_STRING_VALUE, SHORT_STRING_DISPLAY) VALUES (0, ?, 1, ?, ?, ?, ?)";

    // SQL to update the has dead properties metadata for the file
    String l_updateHasDeadPropertiesSQL = "UPDATE XYF_FILES SET HAS_DEAD_PROPERTIES = 'Y' " + "WHERE FILE_ID = ?";

    // objects used in the insert loops
    PreparedStatement l_stmt = null;
    PreparedStatement l_getPermissions = null;
    PreparedStatement l_insertPermissionsPrincipal = null;
    PreparedStatement l_insertPermissions = null;
    PreparedStatement l_updateHasDeadProperties = null;
    ResultSet l_rset = null;
    ResultSet l_getPermissionsRset = null;

    // used to get IDs of trashed files in batches (so that transactions aren't too large)
    Upgrader.BatchRange l_batchRange = getBatchRange(XYF_FILES.getInstance(), XYF_FILES.FILE_ID);
    int l_min = l_batchRange.m_min;
    int l_max = l_batchRange.m_max;
    // Both bounds are exclusive. With min 1, the first batch covers IDs 1 to 19999; the next lower
    // bound is 19999, so the next batch starts at 20000 with no ID skipped. The loop ends once the
    // lower bound passes the max.
    l_greater = l_min - 1;
    l_less = l_greater + TRASH_BATCH_COUNT;

    try {
      // get metadata IDs
      int l_originalOwnerPropDefID = getPropDefID("XY_TRASH_ORIGINAL_OWNER");
      int l_deletedByPropDefID = getPropDefID("XY_TRASH_DELETED_BY");
      int l_trashDatePropDefID = getPropDefID("XY_TRASH_DATE");
      int l_permissionsPropDefID = getPropDefID("XY_TRASH_ORGINAL_PERMISSIONS");
      int l_permissionsUsersPropDefID = getPropDefID("XY_TRASH_ORGINAL_PERMISSION_USERS");

      // insert all the necessary trash metadata
      l_stmt = getPreparedStatement(l_insertUserSQL);
      l_stmt.setInt(1, l_originalOwnerPropDefID);
      l_stmt.setInt(4, l_originalOwnerPropDefID);
      // This loop and the two after it each reset the range and commit every batch, so a failure
      // keeps the batches already committed. The NOT EXISTS guard makes a rerun safe.
      while (l_greater <= l_max) {
        l_stmt.setInt(2, l_less);
        l_stmt.setInt(3, l_greater);
        l_stmt.execute();
        l_greater = l_less - 1;
        l_less = l_greater + TRASH_BATCH_COUNT;
        // Commit after each batch to prevent large transaction
        getConnection().commit();
      }
      l_stmt.close();
      l_stmt = null;

      l_greater = l_min - 1;
      l_less = l_greater + TRASH_BATCH_COUNT;
      l_stmt = getPreparedStatement(l_insertUserSQL);
      l_stmt.setInt(1, l_deletedByPropDefID);
      l_stmt.setInt(4, l_deletedByPropDefID);
      while (l_greater <= l_max) {
        l_stmt.setInt(2, l_less);
        l_stmt.setInt(3, l_greater);
        l_stmt.execute();
        l_greater = l_less - 1;
        l_less = l_greater + TRASH_BATCH_COUNT;
        // Commit after each batch to prevent large transaction
        getConnection().commit();
      }
      l_stmt.close();
      l_stmt = null;

      l_greater = l_min - 1;
      l_less = l_greater + TRASH_BATCH_COUNT;
      l_stmt = getPreparedStatement(l_insertTrashDateSQL);
      l_stmt.setInt(1, l_trashDatePropDefID);
      // Every trashed file gets the date of the upgrade run as its trash date.
      l_stmt.setDate(2, new Date(System.currentTimeMillis()));
      l_stmt.setInt(5, l_trashDatePropDefID);
      while (l_greater <= l_max) {
        l_stmt.setInt(3, l_less);
        l_stmt.setInt(4, l_greater);
        l_stmt.execute();
        l_greater = l_less - 1;
        l_less = l_greater + TRASH_BATCH_COUNT;
        // Commit after each batch to prevent large transaction
        getConnection().commit();
      }
      l_stmt.close();
      l_stmt = null;

      // reset "current" id range number
      l_greater = l_min - 1;
      l_less = l_greater + TRASH_BATCH_COUNT;
      l_stmt = getPreparedStatement(l_getFileIDsSQL);
      l_getPermissions = getPreparedStatement(l_getPermissionsSQL);
      l_insertPermissionsPrincipal = getPreparedStatement(l_insertPermissionsPrincipalSQL);
      l_insertPermissions = getPreparedStatement(l_insertPermissionsSQL);
      l_updateHasDeadProperties = getPreparedStatement(l_updateHasDeadPropertiesSQL);
      // Unlike the insert loops above, this loop never commits itself.
      while (l_greater <= l_max) {
        l_stmt.setInt(1, l_less);
        l_stmt.setInt(2, l_greater);
        l_rset = l_stmt.executeQuery();
        while (l_rset.next()) {
          int l_fileID = l_rset.getInt(1);

          // insert permissions
          l_getPermissions.setInt(1, l_fileID);
          l_getPermissions.setInt(2, l_fileID);
          l_getPermissions.setInt(3, l_permissionsUsersPropDefID);
          l_getPermissions.setInt(4, l_fileID);
          l_getPermissions.setInt(5, l_permissionsPropDefID);
          l_getPermissions.setInt(6, l_fileID);
          l_getPermissions.setInt(7, l_fileID);
          l_getPermissions.setInt(8, l_fileID);
          l_getPermissions.setInt(9, l_permissionsUsersPropDefID);
          l_getPermissions.setInt(10, l_fileID);
          l_getPermissions.setInt(11, l_permissionsPropDefID);
          l_getPermissions.setInt(12, l_fileID);

          l_getPermissionsRset = l_getPermissions.executeQuery();
          // The counter gives the principal row and the flag row of the same ACL entry the same
          // VALUE_POSITION; this is what pairs a user with its permissions.
          int l_permissionsCounter = 0;
          while (l_getPermissionsRset.next()) {
            l_insertPermissionsPrincipal.setInt(1, l_fileID);
            l_insertPermissionsPrincipal.setInt(2, l_permissionsUsersPropDefID);
            l_insertPermissionsPrincipal.setInt(3, l_permissionsCounter);
            l_insertPermissionsPrincipal.setString(4, l_getPermissionsRset.getString(1));
            l_insertPermissionsPrincipal.execute();

            l_insertPermissions.setInt(1, l_fileID);
            l_insertPermissions.setInt(2, l_permissionsPropDefID);
            l_insertPermissions.setInt(3, l_permissionsCounter);
            // The flags are stored lowercase as the value and uppercase as the display text.
            l_insertPermissions.setString(4, l_getPermissionsRset.getString(2).toLowerCase());
            l_insertPermissions.setString(5, l_getPermissionsRset.getString(2).toUpperCase());
            l_insertPermissions.execute();

            l_permissionsCounter++;
          }

          // update has dead properties flag
          l_updateHasDeadProperties.setInt(1, l_fileID);
          l_updateHasDeadProperties.execute();
        }

        l_greater = l_less - 1;
        l_less = l_greater + TRASH_BATCH_COUNT;
      }
    }
    finally {
      // Result sets opened in earlier loop iterations are not closed before they are replaced;
      // only the last ones are closed here.
      if (l_rset != null) {
        l_rset.close();
        l_rset = null;
      }
      if (l_getPermissionsRset != null) {
        l_getPermissionsRset.close();
        l_getPermissionsRset = null;
      }
      if (l_stmt != null) {
        l_stmt.close();
        l_stmt = null;
      }
      if (l_getPermissions != null) {
        l_getPermissions.close();
        l_getPermissions = null;
      }
      if (l_insertPermissionsPrincipal != null) {
        l_insertPermissionsPrincipal.close();
        l_insertPermissionsPrincipal = null;
      }
      if (l_insertPermissions != null) {
        l_insertPermissions.close();
        l_insertPermissions = null;
      }
      if (l_updateHasDeadProperties != null) {
        l_updateHasDeadProperties.close();
        l_updateHasDeadProperties = null;
      }
    }
  }

  /**
   * Constructor. This instantiates a new ContentSystemDocstoreSchemaUpgrader.
   * @param p_dbInfo A DocstoreInfo object which identifies the database we're
   *         upgrading.
   */
  protected ContentSystemDocstoreSchemaUpgrader(DocstoreInfo p_dbInfo,
                                                int p_version1, int p_version2) {
    super(p_dbInfo);
    //keep track of trailing version
    _version1 = p_version1;
    _version2 = p_version2;
  }

  private final int _version1;
  private final int _version2;

  /**
   * This function will update all internal principal id all the tables referencing either multiple users or groups,
   * to replace old id with the new one
   * @param p_newID the new internal principal value
   * @param p_oldID the old internal principal value
   * @throws SQLException
   */
  protected void updateInternalPrincipalID(int p_newID,
                                           int p_oldID) throws InstallModelException, NoValueException, SQLException {
    // Every listed column holding the old internal ID is rewritten. Entries that have a batch
    // column go through restartable batched updates keyed by table, column and old ID, and the
    // rest use a single UPDATE.
    for (Translate l_translate : m_v7_2_27_internalPrincipalIDColumns) {
      String l_tableName = l_translate.getTable().getName();
      String l_columnName = l_translate.getColumn().getName();
      String l_updateSQL = new StringBuilder().
              append("UPDATE ").append(l_tableName).append(" SET ").append(l_columnName).append(" = ? ").
              append("WHERE ").append(l_columnName).append(" = ? ").append(
              l_translate.getWhereCondition() != null ? "AND " + l_translate.getWhereCondition() : "")

              .toString();
      // If table isn't in our batch list, just run an update statement
      if (l_translate.getBatchColumn() == null) {
        // Replace old user principal id with the new one
        PreparedStatement l_stmtUpdate = null;
        try {
          l_stmtUpdate = getConnection().prepareStatement(l_updateSQL);
          l_stmtUpdate.setInt(1, p_newID);
          l_stmtUpdate.setInt(2, p_oldID);
          l_stmtUpdate.execute();
        }
        finally {
          if (l_stmtUpdate != null) {
            l_stmtUpdate.close();
            l_stmtUpdate = null;
          }
        }
      }
      else { // If table is in the list, run the update statement as a batch
        batchUpdate(l_updateSQL,
                    new Object[] {Integer.valueOf(p_newID), Integer.valueOf(p_oldID)},
                    null, l_translate.getTable(), "UPDATE_PRINCIPAL_BATCH",
                    getRestartTableName(), "MigratePrinc" + l_tableName + l_columnName + p_oldID,
                    BATCH_SIZE, l_translate.getBatchColumn());
      }
    }
  }

  private static final int BATCH_SIZE = 10000;

  /**
   * Change the external principal Ids in the principal lookup and principal alias lookup tables.
   * @param p_oldID
   * @param p_newID
   * @throws SQLException
   */
  protected void changeExternalPrincipalID(String p_oldID, String p_newID) throws InstallModelException, SQLException, NoValueException {
    String l_sql = null;
    // Change the id in the PRINCIPAL_LOOKUP table
    PreparedStatement l_stmtUpdate = null;
    try {
      l_sql = "UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID=? WHERE PRINCIPAL_ID = ?";
      l_stmtUpdate = getPreparedStatement(l_sql);
      getDatabaseInfo().setUTF8String(l_stmtUpdate, 1, p_newID);
      getDatabaseInfo().setUTF8String(l_stmtUpdate, 2, p_oldID);
      l_stmtUpdate.execute();
      l_stmtUpdate.close();
      l_stmtUpdate = null;

      // Also change the id in the aliases lookup table
      l_sql = "UPDATE XYF_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_ID=? WHERE PRINCIPAL_ID = ?";
      l_stmtUpdate = getPreparedStatement(l_sql);
      getDatabaseInfo().setUTF8String(l_stmtUpdate, 1, p_newID);
      getDatabaseInfo().setUTF8String(l_stmtUpdate, 2, p_oldID);
      l_stmtUpdate.execute();

    }
    finally {
      if (l_stmtUpdate != null) {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  /**
   * This function will prepend "_DELETED_" on the given principal id, all other columns referencing this value would
   * need to be updated before this is called...
   * @param p_principalID the principal value that is being deleted
   * @throws SQLException thrown when a database error occurs
   */
  protected void deleteInternalPrincipalID(String p_principalID) throws NoValueException, InstallModelException, SQLException {
    TableHandler
            l_handler = getDatabaseInfo().getTableHandler();
    // Change the id in the PRINCIPAL_LOOKUP table
    String
            l_sql = null;
    PreparedStatement l_stmtUpdate = null;
    try {
      // The old ID is kept with the '_DELETED_' prefix added rather than removing the row, so that
      // it no longer matches its original string.
      l_sql = "UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = '_DELETED_' " +
              l_handler.getStringConcatOp() + "PRINCIPAL_ID WHERE PRINCIPAL_ID = ?";
      l_stmtUpdate = getPreparedStatement(l_sql);
      getDatabaseInfo().setUTF8String(l_stmtUpdate, 1, p_principalID);
      l_stmtUpdate.execute();
      l_stmtUpdate.close();
      l_stmtUpdate = null;

      l_sql = "UPDATE XYF_PRINCIPAL_LOOKUP_ALIASES SET PRINCIPAL_ID = '_DELETED_' " +
              l_handler.getStringConcatOp() + "PRINCIPAL_ID WHERE PRINCIPAL_ID = ?";
      l_stmtUpdate = getPreparedStatement(l_sql);
      getDatabaseInfo().setUTF8String(l_stmtUpdate, 1, p_principalID);
      l_stmtUpdate.execute();
    }
    finally {
      if (l_stmtUpdate != null) {
        l_stmtUpdate.close();
        l_stmtUpdate = null;
      }
    }
  }

  private static final String NULL_PORTFOLIO_GROUP_ID = "G:PG:NULL";

  /**
   * Gets the metadata property definition with the specified name
   * @param p_propName the name of the metadata
   * @return the database ID
   * @throws SQLException
   * @throws XythosException
   */
  private int getPropDefID(String p_propName) throws SQLException, XythosException {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try {
      l_stmt = getGlobalSchemaConnection().prepareStatement(GET_PROP_DEF_ID_SQL);
      l_stmt.setString(1, p_propName);
      l_rset = l_stmt.executeQuery();
      // This assumes the definition exists; if there is no row, getInt fails with an SQLException.
      l_rset.next();
      return l_rset.getInt(1);
    }
    finally {
      if (l_rset != null) {
        l_rset.close();
        l_rset = null;
      }
      if (l_stmt != null) {
        l_stmt.close();
        l_stmt = null;
      }
    }
  }

  // Maps an old Blackboard user principal ID to the new user-id based principal ID
  protected String getNewPrincipalIDString(PrincipalManagerBase p_oldPrincipalManager,
                                           String p_oldPrincipalID, String p_parentStepID) throws InstallModelException {
    String
            l_returnPrincipalID = null;
    // A result is produced only for the Blackboard principal manager and for "U:" IDs other than
    // guest; every other case returns null.
    if (p_oldPrincipalManager instanceof BlackboardPrincipalMgr) {
      if (p_oldPrincipalID.startsWith("U:") &&
          !p_oldPrincipalID.equals("U:guest"))
      {
        String
                username = BlackboardUser.xythosUserOldPrincipalIDToUserName(p_oldPrincipalID);
        //first look this user up.
        try {
          User
                  user = UserDbLoader.Default.getInstance().loadByUserName(username);
          if (user != null) {
            l_returnPrincipalID = BlackboardUser.bbUserIdToXythosPrincipalID(user.getId());
          }
        }
        catch (KeyNotFoundException knfe) {
          // not found, set a warning
          getDatabaseInfo().getAnnouncer().
                  announceShowWarning("Cannot find user for name '" + username +
                                      "'", p_parentStepID);
        }
        catch (PersistenceException pe) {
          // A user that cannot be found only raises a warning and returns null, while other
          // persistence failures stop the step.
          throw new InstallModelException("ContentSystemGlobalSchemaUpgrader:510", pe);
        }

      }
    }
    return l_returnPrincipalID;
  }

  // Tables and columns referencing internal principal IDs; a new referencing table must be added here
  private static Translate[] m_v7_2_27_internalPrincipalIDColumns =
          {new Translate(XYF_ACTION_LOG.getInstance(), XYF_ACTION_LOG.PRINCIPAL_ID, XYF_ACTION_LOG.ACTION_ID),
           new Translate(XYF_CACHED_PRINCIPALS.getInstance(), XYF_CACHED_PRINCIPALS.ALT_PRINCIPAL_ID,
                         XYF_CACHED_PRINCIPALS.PRINCIPAL_ID),
           new Translate(XYF_CACHED_PRINCIPALS.getInstance(), XYF_CACHED_PRINCIPALS.PRINCIPAL_ID, null),
           new Translate(XYF_COMMENTS.getInstance(), XYF_COMMENTS.AUTHOR_ID, XYF_COMMENTS.COMMENT_ID),
           new Translate(XYF_DELETE_HISTORY.getInstance(), XYF_DELETE_HISTORY.DELETING_PRINCIPAL_ID,
                         XYF_DELETE_HISTORY.FILE_ID),
           new Translate(XYF_ENTRY_ACLS.getInstance(), XYF_ENTRY_ACLS.PRINCIPAL_ID, XYF_ENTRY_ACLS.FILE_ID),
           new Translate(XYF_FILE_VERSIONS.getInstance(), XYF_FILE_VERSIONS.CREATED_BY, XYF_FILE_VERSIONS.FILE_ID),
           new Translate(XYF_FILES.getInstance(), XYF_FILES.CREATED_BY, XYF_FILES.FILE_ID),
           new Translate(XYF_FILES.getInstance(), XYF_FILES.LAST_UPDATED_BY, XYF_FILES.FILE_ID),
           new Translate(XYF_FILES.getInstance(), XYF_FILES.OWNER_PRINCIPAL_ID, XYF_FILES.FILE_ID),
           new Translate(XYF_INDEXED_PROPERTIES.getInstance(), XYF_INDEXED_PROPERTIES.PROPERTY_OWNER_ID,
                         XYF_INDEXED_PROPERTIES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 1"),
           new Translate(XYF_LOCKS.getInstance(), XYF_LOCKS.LOCK_PRINCIPAL_ID, XYF_LOCKS.LOCK_ID),
           new Translate(XYF_LOGS.getInstance(), XYF_LOGS.ACCESSING_PRINCIPAL_ID, XYF_LOGS.FILE_ID),
           new Translate(XYF_LOGS.getInstance(), XYF_LOGS.OWNER_PRINCIPAL_ID, XYF_LOGS.FILE_ID),
           new Translate(XYF_PROPERTIES.getInstance(), XYF_PROPERTIES.PROPERTY_OWNER_ID,
                         XYF_PROPERTIES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 1"),
           new Translate(XYF_PROPERTY_NAMESPACES.getInstance(), XYF_PROPERTY_NAMESPACES.PROPERTY_OWNER_ID,
                         XYF_PROPERTY_NAMESPACES.PROPERTY_OWNER_ID, "PROPERTY_OWNER_TYPE = 1"),
           new Translate(XYF_SUBSCRIPTIONS.getInstance(), XYF_SUBSCRIPTIONS.SUBSCRIBER, XYF_SUBSCRIPTIONS.SUBSCRIPTION_ID)
          };

  private static class Translate
  {
    private final SqlTable _table;
    private final Column _column;
    private final IntColumn _batchColumn;
    private String _whereCondition;

    public Translate(SqlTable p_table, Column p_column, IntColumn p_batchColumn) {
      _column = p_column;
      _table = p_table;
      _batchColumn = p_batchColumn;
    }

    public Translate(SqlTable p_table, Column p_column, IntColumn p_batchColumn,
                     String p_whereCondition) {
      _column = p_column;
      _table = p_table;
      _batchColumn = p_batchColumn;
      _whereCondition = p_whereCondition;
    }

    public SqlTable getTable() {
      return _table;
    }

    public Column getColumn() {
      return _column;
    }

    public IntColumn getBatchColumn() {
      return _batchColumn;
    }

    public String getWhereCondition() {
      return _whereCondition;
    }
  }

  //=============================
  // Initialize class version cache
  //=============================
  static {
    ClassVersionCache.addClass("$Id: //LS/mainline/projects/apis/bbxythos-install/src/blackboard/cms/xythos/module/ContentSystemDocstoreSchemaUpgrader.java#15 $");
  }
}
