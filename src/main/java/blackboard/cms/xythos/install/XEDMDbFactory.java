package blackboard.cms.xythos.install;

import blackboard.util.PlatformUtil;

import com.xythos.common.api.XythosException;
import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.installer.requirements.NeedsBLOBFilegroups;
import com.xythos.storageServer.api.installer.requirements.NeedsBLOBTablespace;
import com.xythos.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.xythos.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.xythos.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.xythos.storageServer.api.installer.requirements.NeedsStandardTablespaces;

import java.sql.SQLException;
import java.util.Properties;

/**
 * System is using an existing XEDM database for content-management.
 *
 * During {@link #getGlobalSchema(InstallModel)},
 * load global schemainfo based on settings loaded from configuration files.
 *
 * During {@link #getKnownDocumentStores(InstallModel)}, load docstore info based on
 * settings loaded from configuration files.
 *
 */
public class XEDMDbFactory implements XythosDbFactory
{

  private final Properties _props;
  private static final String MSSQL_JDBC_DRIVER_NAME = "com.inet.tds.TdsDriver";

  /**
   * Constructor
   *
   * @param p_props properties structure from BbConfig
   */
  public XEDMDbFactory(Properties p_props)
  {
    _props = p_props;
  }

  /**
   * Obtain our global schema definition and seed it with the configured
   * connection settings.
   *
   * @param p_model Installation Model returned from the model factory.
   * @return GlobalSchemaInfo The set and possibly populated global schema info.
   * @throws XythosException
   *
   */
  public GlobalSchemaInfo getGlobalSchema(InstallModel p_model)
    throws XythosException
  {
    // Global schema type 2 on Windows, type 1 elsewhere.
    if (PlatformUtil.osIsWindows())
    {
      // The schema type must be set before getGlobalSchema() below, because the returned info
      // object depends on the type selected in the model.
      p_model.setGlobalSchemaType(2);
    }
    else
    {
      p_model.setGlobalSchemaType(1);
    }

    GlobalSchemaInfo l_info = p_model.getGlobalSchema();

    if (PlatformUtil.osIsWindows())
    {
      // The MSSQL driver class is set before the general seeding; seedGlobalInfo does not touch
      // the driver class, so this value stays in place.
      seedMssqlInfo(l_info);
    }

    seedGlobalInfo(l_info);

    return l_info;
  }

  /**
   * Access all known docstores associated with our installation model and
   * pick the one named by the configured existing docstore name.  It is then
   * seeded with the configured docstore settings.  An installation which
   * does not know about the existing docstore cannot properly upgrade
   * Xythos.
   *
   * @param p_model Installation Model returned from the model factory.
   * @return DocstoreInfo[] Array of docstores the current installation manages
   * @throws XythosException General API error
   * @throws InstallModelException
   *          when the docstore references via nonexistent name.
   */
  public DocstoreInfo[] getKnownDocumentStores(InstallModel p_model)
    throws XythosException
  {
    DocstoreInfo[] l_docStores = p_model.getDocumentStores();
    String l_existingName = _props.getProperty("bbconfig.cs.existing.docstore.name");

    for (DocstoreInfo l_docStore : l_docStores)
    {
      // The stored name is the receiver, so a missing property (null) matches no docstore and
      // leads to the exception below instead of a NullPointerException.
      if (l_docStore.getDocstoreName().getValue().equals(l_existingName))
      {
        seedDocstoreInfo(l_docStore);
        // A one-element array is returned, so callers only ever install, upgrade or reconfigure
        // this single docstore.
        return new DocstoreInfo[] {l_docStore};
      }
    }

    // Reached when the model has no docstores or none has the configured name; the message then
    // includes the configured name, or "null" when the property is unset.
    throw new InstallModelException("XEDMDbFactory:70",
                                    "Invalid or nonexistent docstore name " +
                                    l_existingName + " specified.");
  }


  /**
   * Dropping databases is not allowed by the XEDMDbFactory.
   *
   * @throws XythosException
   * @throws SQLException
   */
  public void dropDatabases()
    throws XythosException, SQLException
  {
    // Intentionally a no-op: an existing database is shared with another installation, so
    // uninstall() leaves it in place.
    return;
  }

  /**
   * Special overrides required for MSSQL on windows.  Tie the Driver Class Name.
   *
   * @param p_info database info to seed
   */
  protected void seedMssqlInfo(DatabaseInfo p_info)
  {
    ((NeedsDriverClassName)p_info).getSettableDriverClassName().setValue(MSSQL_JDBC_DRIVER_NAME);
  }

  /**
   * Seed information from bbConfig files and environment.  Global schemainfo requires user/passwords
   *
   * Additionally, options for tablespace/filegroup are available in case
   * they provision space to different directory paths.
   *
   * @param p_info database info to seed
   */
  protected void seedGlobalInfo(DatabaseInfo p_info)
  {
    // The owner may differ from the basic runtime authentication.
    if ( p_info instanceof NeedsDatabaseOwnerInfo )
    {
      NeedsDatabaseOwnerInfo l_ownerInfo = (NeedsDatabaseOwnerInfo)p_info;
      l_ownerInfo.getDatabaseOwnerUsername().setValue(_props.getProperty("bbconfig.cs.existing.global.privilegeduser"));
      l_ownerInfo.getDatabaseOwnerPassword().setValue(_props.getProperty("bbconfig.cs.existing.global.privilegeduser.pass"));
    }

    if (p_info instanceof NeedsJDBCURL)
    {
      NeedsJDBCURL l_jdbcInfo = (NeedsJDBCURL)p_info;
      l_jdbcInfo.getEnteredJDBCURL().setValue(_props.getProperty("bbconfig.cs.existing.global.jdbcurl"));
    }

    // Username and password are set on every database type; an unset property passes null to
    // setValue.
    p_info.getUsername().setValue(_props.getProperty("bbconfig.cs.existing.global.user"));
    p_info.getPassword().setValue(_props.getProperty("bbconfig.cs.existing.global.user.pass"));

    if (p_info instanceof NeedsStandardTablespaces)
    {
      NeedsStandardTablespaces l_tableSpace = (NeedsStandardTablespaces)p_info;
      l_tableSpace.getTableTablespace().setValue(_props.getProperty("bbconfig.cs.existing.global.tablespace.table"));
      l_tableSpace.getIndexTablespace().setValue(_props.getProperty("bbconfig.cs.existing.global.tablespace.index"));
    }

    if (p_info instanceof NeedsStandardFilegroups)
    {
      NeedsStandardFilegroups l_FileGroup = (NeedsStandardFilegroups)p_info;
      l_FileGroup.getTableFilegroup().setValue(_props.getProperty("bbconfig.cs.existing.global.filegroup.table"));
      l_FileGroup.getIndexFilegroup().setValue(_props.getProperty("bbconfig.cs.existing.global.filegroup.index"));
    }
  }


  /**
   * Seed information from bbConfig files and environment.  Docstore
   * information requires owner user/passwords and tablespaces/filegroups
   * for tables, indexes and BLOBs.
   *
   * Additionally, options for tablespace/filegroup are available in case
   * they provision space to different directory paths.
   *
   * @param p_info database info to seed
   */
  protected void seedDocstoreInfo(DatabaseInfo p_info)
  {
    // The owner may differ from the basic runtime authentication.
    if ( p_info instanceof NeedsDatabaseOwnerInfo )
    {
      NeedsDatabaseOwnerInfo l_ownerInfo = (NeedsDatabaseOwnerInfo)p_info;
      l_ownerInfo.getDatabaseOwnerUsername().setValue(_props.getProperty("bbconfig.cs.existing.docstore.privilegeduser"));
      l_ownerInfo.getDatabaseOwnerPassword().setValue(_props.getProperty("bbconfig.cs.existing.docstore.privilegeduser.pass"));
    }

    if (p_info instanceof NeedsStandardTablespaces)
    {
      NeedsStandardTablespaces l_tableSpace = (NeedsStandardTablespaces)p_info;
      l_tableSpace.getTableTablespace().setValue(_props.getProperty("bbconfig.cs.existing.docstore.tablespace.table"));
      l_tableSpace.getIndexTablespace().setValue(_props.getProperty("bbconfig.cs.existing.docstore.tablespace.index"));
    }

    if (p_info instanceof NeedsBLOBTablespace)
    {
      NeedsBLOBTablespace l_tableSpace = (NeedsBLOBTablespace)p_info;
      l_tableSpace.getBLOBTablespace().setValue(_props.getProperty("bbconfig.cs.existing.docstore.tablespace.blob"));
    }

    if (p_info instanceof NeedsStandardFilegroups)
    {
      NeedsStandardFilegroups l_FileGroup = (NeedsStandardFilegroups)p_info;
      l_FileGroup.getTableFilegroup().setValue(_props.getProperty("bbconfig.cs.existing.docstore.filegroup.table"));
      l_FileGroup.getIndexFilegroup().setValue(_props.getProperty("bbconfig.cs.existing.docstore.filegroup.index"));
    }

    if (p_info instanceof NeedsBLOBFilegroups)
    {
      NeedsBLOBFilegroups l_FileGroup = (NeedsBLOBFilegroups)p_info;
      l_FileGroup.getBLOBFilegroup().setValue(_props.getProperty("bbconfig.cs.existing.docstore.filegroup.blob"));
    }
  }

}
