/*
 * Builds the SQL text for an upgrade that rewrites principal IDs beginning with 'U:' in the alias,
 * lookup, user match info and file property tables. Each instance keeps the DatabaseInfo it was
 * created with. The alias and lookup statements pick the XY_ tables when that info is a
 * GlobalSchemaInfo and the XYF_ tables otherwise. The SELECT statements take an exclusive upper
 * bound followed by an exclusive lower bound on the row ID, so callers can walk a table in ID
 * ranges.
 */
package blackboard.cms.xythos.module;

import com.xythos.common.api.ClassVersionCache;
import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;

public class ContentSystem72UpgraderUtil {
    private DatabaseInfo _dbinfo;

    static {
        ClassVersionCache.addClass("$Id: //LS/mainline/projects/apis/bbxythos-install/src/blackboard/cms/xythos/module/ContentSystem72UpgraderUtil.java#2 $");
    }
    /**
     * Static factory and the only way to get an instance, because the constructor is private.
     */
    public static ContentSystem72UpgraderUtil getContentSystemUpgraderUtil(DatabaseInfo dbInfo) {
        return new ContentSystem72UpgraderUtil(dbInfo);
    }

    public String getAliasesToProcessSql() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT INTERNAL_PRINCIPAL_ID, PRINCIPAL_ID, PRINCIPAL_IMPL_ID ");
        buffer.append("FROM ");
        // An instanceof test decides the table prefix, so a null DatabaseInfo falls through to the
        // XYF_ table.
        if (_dbinfo instanceof GlobalSchemaInfo) {
            buffer.append("XY_PRINCIPAL_LOOKUP_ALIASES ");
        } else {
            buffer.append("XYF_PRINCIPAL_LOOKUP_ALIASES ");
        }
        // The first parameter is the exclusive upper ID bound and the second the exclusive lower
        // one; bounds 100 and 0 cover IDs 1 to 99.
        buffer.append("WHERE INTERNAL_PRINCIPAL_ID < ? ");
        buffer.append("AND INTERNAL_PRINCIPAL_ID > ? ");
        buffer.append("AND PRINCIPAL_ID LIKE 'U:%' ");
        return buffer.toString();
    }

    public String getUpdateAliasSql() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("UPDATE ");
        if (_dbinfo instanceof GlobalSchemaInfo) {
            buffer.append("XY_PRINCIPAL_LOOKUP_ALIASES ");
        } else {
            buffer.append("XYF_PRINCIPAL_LOOKUP_ALIASES ");
        }
        buffer.append("SET PRINCIPAL_ID = ? ");
        buffer.append("WHERE PRINCIPAL_ID = ? ");
        return buffer.toString();
    }

    public String getUpdateLookupSql() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("UPDATE ");
        if (_dbinfo instanceof GlobalSchemaInfo) {
            buffer.append("XY_PRINCIPAL_LOOKUPS ");
        } else {
            buffer.append("XYF_PRINCIPAL_LOOKUPS ");
        }
        buffer.append("SET PRINCIPAL_ID = ? ");
        buffer.append("WHERE PRINCIPAL_ID = ? ");
        return buffer.toString();
    }

    /**
     * Parameters bind in order: the new principal ID, the old principal ID, then the principal
     * implementation ID.
     */
    public String getUpdateMatchInfoSql() {
        return "UPDATE XY_USER_MATCH_INFO SET PRINCIPAL_ID = ? WHERE PRINCIPAL_ID = ? AND PRINCIPAL_IMPL_ID = ? ";
    }

    /**
     * Parameters bind in order: the new principal ID, the match type, then the old principal ID.
     */
    public String getUpdateMatchInfoForGuestSql() {
        return "UPDATE XY_USER_MATCH_INFO SET PRINCIPAL_ID = ?,     MATCH_TYPE = ? WHERE PRINCIPAL_ID = ? ";
    }

    public String getUserMatchInfosToProcessSql() {
        return "SELECT PRINCIPAL_ID, PRINCIPAL_IMPL_ID FROM XY_USER_MATCH_INFO WHERE USER_MATCH_ID < ? AND USER_MATCH_ID > ? AND PRINCIPAL_ID LIKE 'U:%' ";
    }

    /**
     * The first three parameters are property names and the fourth is the namespace name the
     * definitions must belong to.
     */
    public String getPropDefSql() {
        return "SELECT XPD.PROPERTY_NAME, XPD.ID, XPD.DATATYPE, XPD.CASE_SENSITIVE FROM XY_NAMESPACES XN,      XY_PROPERTY_DEFINITIONS XPD WHERE XPD.PROPERTY_NAME IN (?, ?, ?) AND XN.NAMESPACE_NAME = ?  AND XN.NAMESPACE_ID = XPD.NAMESPACE_ID ";
    }

    /**
     * p_size sets how many definition-ID placeholders go inside IN; the owner-ID upper and lower
     * bounds follow them as the last two parameters.
     */
    public String getFilePropsToProcessSql(int p_size) {
        StringBuilder l_sql = new StringBuilder();
        l_sql.append("SELECT PROPERTY_OWNER_TYPE, PROPERTY_OWNER_ID, PROPERTY_DEFINITION_ID, ");
        l_sql.append("       VERSION_NUMBER, VALUE_POSITION, ");
        l_sql.append("       STRING_VALUE ");
        l_sql.append("FROM XYF_PROPERTIES ");
        l_sql.append("WHERE PROPERTY_DEFINITION_ID IN ( ");
        for (int i = 0; i < p_size; i++) {
            // Every placeholder but the last gets a trailing comma; p_size 3 yields " ?,  ?,  ? ".
            if (i < p_size - 1) {
                l_sql.append(" ?, ");
            } else {
                l_sql.append(" ? ");
            }
        }
        l_sql.append(" ) ");
        l_sql.append("AND PROPERTY_OWNER_TYPE = 0 ");
        l_sql.append("AND PROPERTY_OWNER_ID < ? ");
        l_sql.append("AND PROPERTY_OWNER_ID > ? ");
        l_sql.append("AND STRING_VALUE LIKE 'U:%' ");
        return l_sql.toString();
    }

    /**
     * The key columns in the WHERE clause identify a single property value row, so the new string
     * value goes only to that row.
     */
    public String getUpdateStringPropSql() {
        return "UPDATE XYF_PROPERTIES SET STRING_VALUE = ? WHERE PROPERTY_OWNER_TYPE = ? AND PROPERTY_OWNER_ID = ? AND PROPERTY_DEFINITION_ID = ? AND VERSION_NUMBER = ? AND VALUE_POSITION = ? ";
    }

    private ContentSystem72UpgraderUtil(DatabaseInfo p_dbInfo) {
        _dbinfo = p_dbInfo;
    }
}
