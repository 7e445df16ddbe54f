package blackboard.cms.xythos.install;

import blackboard.cms.xythos.XythosContextUtil;
import blackboard.cms.xythos.impl.BlackboardSystemRoleGroup;
import blackboard.cms.xythos.impl.XythosData;
import blackboard.cms.xythos.impl.XythosSetup;
import blackboard.cms.xythos.module.ContentSystemModule;
import blackboard.data.user.User;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.FileUtil;
import blackboard.util.PlatformUtil;

import com.xythos.common.api.ExternalStorageLocation;
import com.xythos.common.api.StorageLocation;
import com.xythos.common.api.VirtualServer;
import com.xythos.common.api.XythosException;
import com.xythos.security.api.Context;
import com.xythos.storageServer.admin.api.DocumentStore;
import com.xythos.storageServer.api.FileSystem;
import com.xythos.storageServer.api.FileSystemDirectory;
import com.xythos.storageServer.api.installer.AdminServerInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.permissions.api.DirectoryAccessControlEntry;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Installs or upgrades the Xythos databases used by the content system:
 * the global schema and the known document stores.  It also writes
 * xythos.properties, configures document store storage locations and
 * sets permissions on the system directories.
 */
public class XythosDbInstaller
  extends XythosDbConnection
{
  private final PrintStream _out;

  /**
   * Get an instance of the XythosDbInstaller using the most basic of properties.
   *
   * @return XythosDbInstaller
   */
  public static  XythosDbInstaller getInstance()
  {
    return new XythosDbInstaller();
  }



  /**
   * Constructor.
   */
  public XythosDbInstaller()
  {
    this(null);
  }


  /**
   * Constructor.
   *
   * @param out
   *          the output to display information about the installation
   */
  public XythosDbInstaller(PrintStream out)
  {
    super(ConfigurationServiceFactory.getInstance().getBbProperties());
    _out = out;
  }

  /**
   * Perform removal of all local and global schemas associated with this object.
   *
   * @throws Exception General model failure.
   */
  public void uninstall() throws Exception
  {
    // The Xythos run mode must be "application" before the factory touches the databases.
    Properties sysProps = System.getProperties();
    sysProps.put("Xythos.RunMode", "application");

    getFactory().dropDatabases();
  }


  /**
   * Check if CS is installed or not. Check
   * the installed version with CS schemas to determine if we should
   * update the schema or not.
   *
   * @see com.xythos.storageServer.api.installer.GlobalSchemaInfo#getInstalledVersion()
   * @throws Exception Any error trying to install database or update the local system.
   *
   */
  public void installOrUpdate() throws Exception
  {
    // Always set to be application mode by xythos installer
    Properties sysProps = System.getProperties();
    sysProps.put("Xythos.RunMode", "application");

    // Starts as true, so if reading the installed version throws, a missing schema is assumed and
    // a fresh install is attempted.
    boolean bUninstalled = true; // assume that CS is NOT installed

    // Get the Xythos schema to determine if CS schema is already installed
    GlobalSchemaInfo globalSchemaInfo = getGlobalSchema();

    try
    {
      bUninstalled = (globalSchemaInfo.getInstalledVersion() == null);
    }
    catch (Exception exc)
    {
      // Just ignore and continue
    }

    // Only existing installations are checked; a fresh install has no older docstores to verify.
    if (!bUninstalled)
    {
      // Multiple docstores must be at a supported state before upgrading.
      checkDocstoreVersions();
    }

    // Add the Content System app module
    ContentSystemModule.register(getInstallModel());

    // Now can get the default web app module that is launching CS.
    getDefaultWebAppModule().getWebAppModuleName().setValue("CSAppModule");

    // Always set the location of xythos.properties to apps/xythos
    File bbDir = ConfigurationServiceFactory.getInstance().getBlackboardDir();
    File xythosDir = new File(new File(bbDir, "apps"), "xythos");
    if (!xythosDir.exists() && !xythosDir.mkdirs())
      throw new IOException("Unable to create directory " + xythosDir);

    File xythosPropFile = new File(xythosDir, "xythos.properties");

    // The backup is overwritten on each run, so it only ever holds the previous generation of the
    // file.
    if (xythosPropFile.exists())
    {
      // Save the existing file as xythos.properties.backup
      File xythosPropBackupFile = new File(xythosDir, "xythos.properties.backup");

      FileUtil.copyFile(xythosPropFile, xythosPropBackupFile);
    }

    // Admin server settings come from the bb properties
    AdminServerInfo adminInfo = getInstallModel().getAdminServerInfo();
    String serverGroupName =
      ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.xythosremoteadmin.xythos.servergroup");
    String localIPAddress =
      ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.xythosremoteadmin.local.ip.adddress");

    // Friendly name of server
    adminInfo.getServerGroup().setValue(serverGroupName);
    // Hostname or IP address
    adminInfo.getServerIPAddress().setValue(localIPAddress);

    // Generate xythos.properties
    getInstallModel().generateXythosPropertiesFile(xythosPropFile.getAbsolutePath());

    // Always put a copy of xythos.properties in the deployed apps/tomcat/lib folder
    File tomcatDir = new File(new File(new File(bbDir, "apps"), "tomcat"), "lib");
    if (!tomcatDir.exists() && !tomcatDir.mkdirs())
      throw new IOException("Unable to create directory " + tomcatDir);

    File deployedXythosPropFile = new File(tomcatDir, "xythos.properties");

    getInstallModel().generateXythosPropertiesFile(deployedXythosPropFile.getAbsolutePath());

    // The schema files are generated before the schema is installed or upgraded, so the properties
    // reflect the admin server values set above even if that step fails.
    if (bUninstalled)
    {
      globalSchemaInfo.validateReadyToInstall();
      globalSchemaInfo.install(true);
    }
    else
    {
      if (globalSchemaInfo.needsUpgrade())
      {
        globalSchemaInfo.upgrade();
      }
    }



    // Make sure DocumentStore(s) are installed
    DocstoreInfo[] docstoreInfos = getKnownDocstores();
    for (DocstoreInfo docstoreInfo : docstoreInfos)
    {
      if (!docstoreInfo.isInstalled())
      {
        docstoreInfo.validateReadyToInstall();
        docstoreInfo.install(true);
      }
      else if (docstoreInfo.needsUpgrade())
      {
        docstoreInfo.upgrade();
      }

      // An existing XEDM installation keeps its own connection details and storage locations; only
      // installs created here get them rewritten.
      if (!(getFactory() instanceof XEDMDbFactory))
      {
        // Updates storage locations as well as database information.
        updateDocumentStores(docstoreInfo);
        configureDocStores(docstoreInfo);
      }
    }

    VirtualServer vs = XythosData.getVirtualServer();

    /*
     * Run the global setup and update the system admin permissions on the
     * system directories.
     */

    Context adminContext = null;
    try
    {
      adminContext = XythosContextUtil.getContext();
      XythosContextUtil.overrideSecurityManager(adminContext);

      try
      {
        // The virtual server is fetched again here rather than reusing vs; any failure is wrapped
        // as an install model exception.
        XythosSetup.globalSetup(XythosData.getVirtualServer());
      }
      catch (Exception exc)
      {
        throw new InstallModelException("PostUpgradeHook failed.", exc);
      }

      // Courses, Orgs, eReserves and Users are read-only for the system admin role; Inst, Library
      // and library content are writable. None of them is deletable.
      updateCustomDir(vs, adminContext, XythosData.Courses.getTLDName(), Boolean.FALSE);
      updateCustomDir(vs, adminContext, XythosData.Orgs.getTLDName(), Boolean.FALSE);
      updateCustomDir(vs, adminContext, XythosData.getEReservesDirName(), Boolean.FALSE);
      updateCustomDir(vs, adminContext, XythosData.Users.getTLDName(), Boolean.FALSE);

      updateCustomDir(vs, adminContext, XythosData.Inst.getTLDName(), Boolean.TRUE);
      updateCustomDir(vs, adminContext, XythosData.Library.getTLDName(), Boolean.TRUE);
      updateCustomDir(vs, adminContext, XythosData.getLibraryContentDirName(), Boolean.TRUE);

      adminContext.commitContext();
      // Cleared after a successful commit, so the finally block rolls back only when something
      // before the commit threw.
      adminContext = null;
    }
    finally
    {
      if (null != adminContext)
      {
        adminContext.rollbackContext();
      }
    }
  }


  public void updateCustomDir(VirtualServer vs, Context ctx, String dir, Boolean isWriteable) throws XythosException
  {
    log("  Updating perms on " + dir);
    // Directory lookup is not recursive; the ACL change applies to that directory only, because
    // the recursive flag is false.
    FileSystemDirectory fsd = (FileSystemDirectory) FileSystem.findEntry(vs, dir, false, ctx);
    DirectoryAccessControlEntry l_acl = (DirectoryAccessControlEntry) fsd.getAccessControlEntry(BlackboardSystemRoleGroup.buildBlackboardSystemRoleGroup(User.SystemRole.SYSTEM_ADMIN).getPrincipalID());
    l_acl.setAccessControlEntry(false,                // recursive
                                Boolean.TRUE,         // readable
                                isWriteable,          // writable
                                Boolean.FALSE,        // deletable
                                Boolean.TRUE,         // evaluatable
                                Boolean.TRUE,         // changeable
                                Boolean.TRUE,         // publishable
                                Boolean.TRUE,         // unpublishable
                                Boolean.TRUE);        // sharable
  }


  /**
   * If multiple docstores exist, each must be on a supported database type and any docstore
   * we do not know about must not need an upgrade.
   *
   * @throws XythosException
   *           Xythos storageServer API exceptions API error
   * @throws SQLException
   *           Local store database release error.
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  protected void checkDocstoreVersions()
    throws XythosException, SQLException, ClassNotFoundException, IllegalAccessException,
           InstantiationException
  {
    // find those docstores we know about
    DocstoreInfo[] l_stores = getAllDocstores();
    // contains() relies on DocstoreInfo equality, so a known docstore is only recognized if the
    // model returns an equal or identical object.
    List<DocstoreInfo> l_knownDocstores = Arrays.asList(getKnownDocstores());

    // a single docstore is the known one
    if (l_stores.length > 1)
    {
      for (DocstoreInfo l_store : l_stores)
      {
        // Only database types 2 and 1 are supported
        if (2 != l_store.getDatabaseType() &&
            1 != l_store.getDatabaseType())
        {
          throw new InstallModelException("XythosDbInstaller:202",
                                          "Docstore " +
                                          l_store.getDocstoreName().getValue() +
                                          " is installed on an unsupported database type.");
        }

        if (!l_knownDocstores.contains(l_store) && l_store.needsUpgrade())
        {
          throw new InstallModelException("XythosDbInstaller:207",
                                          "Multiple docstore installations must be upgraded by xythos installer prior to upgrading blackboard. " +
                                          l_store.getDocstoreName().getValue() +
                                          " is unknown.");
        }
      }
    }
  }

  /**
   * Sets the external storage location configured in the bb properties on the document store,
   * creating the directory and the storage location entry if needed.
   *
   * @param info
   * @throws XythosException
   * @throws IOException
   */
  protected void configureDocStores(DocstoreInfo info)
    throws XythosException, IOException
  {
    Context l_context = null;

    // Must set RunMode to "server" while configuring; the original value is restored afterwards.
    String runMode = System.getProperty("Xythos.RunMode", "server");
    try
    {
      System.setProperty("Xythos.RunMode", "server");
      l_context = XythosContextUtil.getContext();
      XythosContextUtil.overrideSecurityManager(l_context);

      DocumentStore l_docStore =
        DocumentStore.findDocumentStoreByDisplayName(info.getDocstoreName().getValue());
      String extStorageLoc = 
        ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.external.storage.location");
      // A missing 'bbconfig.cs.external.storage.location' property makes this constructor throw
      // NullPointerException.
      File storageDirFile = new File(extStorageLoc);

      // Directory creation happens before the Xythos lookup; the external location must exist on
      // disk.
      if (!storageDirFile.exists() && !storageDirFile.mkdirs())
        throw new IOException("Unable to create directory " + storageDirFile);

      // Use Xythos context and absolute file pathname to grab StorageLocation
      // for the external location chosen by the user for docstore objects.
      StorageLocation storageLookup = StorageLocation.find(extStorageLoc, l_context);

      // Use an existing storage location if found, otherwise create one.
      if (null != storageLookup)
      {
        l_docStore.setStorageLocations(l_context,
                                       storageLookup,
                                       l_docStore.getTemporaryStorageLocation(l_context));
      }
      else
      {
        // Create StorageLocation metadata entry and use it as the
        // external location.  The current temporary storage location is kept.
        String l_windowsPath = "";
        String l_unixPath = extStorageLoc;

        if (PlatformUtil.osIsWindows())
        {
          l_windowsPath = extStorageLoc;
          l_unixPath = "";
        }

        ExternalStorageLocation l_storageLocation =
          ExternalStorageLocation.create(l_windowsPath, l_unixPath, l_context);

        l_docStore.setStorageLocations(l_context,
                                       l_storageLocation,
                                       l_docStore.getTemporaryStorageLocation(l_context));
      }

      l_context.commitContext();
      // A null context after the commit means the finally block skips the rollback.
      l_context = null;
    }
    finally
    {
      if (null != l_context)
      {
        l_context.rollbackContext();
      }
      // Restore original RunMode
      System.setProperty("Xythos.RunMode", runMode);
    }
  }

  /**
   * Update the JDBC URL and password of the document store from the docstore information.
   *
   * @param info
   *          docstore information
   * @throws XythosException General API error
   *
   */
  protected void updateDocumentStores(DocstoreInfo info)
    throws XythosException
  {
    Context adminContext = null;

    try
    {
      adminContext = XythosContextUtil.getContext();
      XythosContextUtil.overrideSecurityManager(adminContext);

      DocumentStore ds =
        DocumentStore.findDocumentStoreByDisplayName(info.getDocstoreName().getValue());
      // Copies the URL and password that the installer just used back into the stored docstore
      // record, keeping the runtime connection in sync.
      ds.setNewJDBCConnectionURL(info.getJDBCURL(), adminContext);
      ds.setNewDBPassword(info.getPassword().getValue(), adminContext);

      adminContext.commitContext();
      adminContext = null;
    }
    finally
    {
      if (null != adminContext)
      {
        adminContext.rollbackContext();
      }
    }
  }

  protected void log(String str)
  {
    if (null != _out)
    {
      _out.println(str);
    }
  }
}
