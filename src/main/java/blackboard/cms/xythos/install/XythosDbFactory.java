package blackboard.cms.xythos.install;

import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;

import java.sql.SQLException;

/**
 *
 * Provides database connection information management for the Xythos
 * install model.
 *
 */
public interface XythosDbFactory
{

  /**
   * Produce a global schema management which is appropriate for the current
   * Xythos connection context.
   *
   * @param p_model Installation model which we will conditionally enhance
   * @return GlobalSchemaInfo which represents our global schema
   * @throws XythosException API error
   * @throws SQLException Database error
   *
   */
  public GlobalSchemaInfo
    getGlobalSchema(InstallModel p_model)
    throws XythosException, SQLException;


  /**
   * Produce an array of DocstoreInfo known to exist in the system. This
   * is often used simply to set the runtime connection information.
   * For example, if we were loaded with credentials for an existing docstore,
   * we would seed the existing docstore connection with these.
   *
   * @param p_model generated models to which we seed with existing information
   * @return array of docstoreInfos that will be upgraded.  Typically
   *         length=1, but maybe more in some odd cases.
   * @throws XythosException General API error
   * @throws SQLException Database error
   */
  public DocstoreInfo[]
    getKnownDocumentStores(InstallModel p_model)
    throws XythosException, SQLException;

  /**
   * Drop all known databases associated with this. Global schema and
   * all known docstores.
   *
   * @throws XythosException API error
   * @throws SQLException Database error
   */
  public void
    dropDatabases() throws XythosException, SQLException;
}
