/*
 * Run helper for the document engine stand-in in stubs/ (Oracle):
 *   existing        makes an installation without the content system, as the bbconfig.cs.existing.*
 *                   keys of the configuration describe it, for bbconfig.cs.use.existing.install=true;
 *   docstore NAME   adds a docstore, with the content system's module, to the installation that
 *                   xythos.properties describes (as for a merge).
 */
import blackboard.platform.config.ConfigurationServiceFactory;

import blackboard.cms.xythos.module.ContentSystemModule;

import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

public final class EngineSetup
{
  private EngineSetup()
  {
  }

  public static void main(String[] p_args) throws Exception
  {
    Properties l_config = ConfigurationServiceFactory.getInstance().getBbProperties();
    // "docstore NAME" adds to the saved installation and returns; any other arguments make a fresh
    // installation from the configuration.
    if (p_args.length == 2 && p_args[0].equals("docstore"))
    {
      InstallModel l_model = InstallModel.getSavedInstallModel();
      // Registered before the docstore is created, so the new docstore is installed with the
      // content system's module.
      ContentSystemModule.register(l_model);
      GlobalSchemaInfo l_global = l_model.getGlobalSchema();
      // The docstore takes the global schema's database type, JDBC URL and password; its database
      // user is the docstore name.
      DocstoreInfo l_docstore = l_model.newDocumentStore(l_global.getDatabaseType());
      l_docstore.getDocstoreName().setValue(p_args[1]);
      create(l_docstore, p_args[1], l_global.getJDBCURL(), l_global.getPassword().getValue());
      System.out.println("Docstore " + p_args[1] + " added at " + l_global.getJDBCURL());
      return;
    }
    InstallModel l_model = InstallModel.getCleanInstallModel();
    l_model.setGlobalSchemaType(1);
    GlobalSchemaInfo l_global = l_model.getGlobalSchema();
    // Without the key the virtual server is named "bbcms".
    l_global.getDefaultVirtualServerName().setValue(l_config.getProperty("bbconfig.cs.virtual.server.name", "bbcms"));
    String l_url = l_config.getProperty("bbconfig.cs.existing.global.jdbcurl");
    String l_password = l_config.getProperty("bbconfig.cs.existing.global.user.pass");
    // The global schema and the docstore share one URL and password, but each gets its own
    // database user.
    create(l_global, l_config.getProperty("bbconfig.cs.existing.global.user"), l_url, l_password);

    DocstoreInfo l_docstore = l_model.newDocumentStore(1);
    l_docstore.getDocstoreName().setValue(l_config.getProperty("bbconfig.cs.existing.docstore.name"));
    create(l_docstore, l_config.getProperty("bbconfig.cs.existing.docstore.name"), l_url, l_password);
    System.out.println("Engine installation made at " + l_url);
  }

  /** Creates the Oracle user of the schema, then installs the schema as that user. */
  private static void create(DatabaseInfo p_info, String p_user, String p_url, String p_password) throws Exception
  {
    // The driver class is loaded before DriverManager is asked for an Oracle connection.
    Class.forName("oracle.jdbc.driver.OracleDriver");
    // The user must exist before install runs as that user; CREATE USER fails if it already
    // exists, so each schema can be created once.
    try (Connection l_con = DriverManager.getConnection(p_url, "system", "");
         PreparedStatement l_stmt = l_con.prepareStatement("CREATE USER " + p_user + " IDENTIFIED BY \"" + p_password + "\""))
    {
      l_stmt.execute();
    }
    ((NeedsJDBCURL) p_info).getEnteredJDBCURL().setValue(p_url);
    p_info.getUsername().setValue(p_user);
    p_info.getPassword().setValue(p_password);
    p_info.install(true);
  }
}
