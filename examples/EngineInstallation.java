/*
 * Run helper: makes an installation of the document engine (the stand-in in stubs/) without the
 * content system, as the bbconfig.cs.existing.* keys of the configuration describe it (Oracle), so
 * that the install command can use it with bbconfig.cs.use.existing.install=true.
 */
import blackboard.platform.config.ConfigurationServiceFactory;

import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.requirements.NeedsJDBCURL;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

public final class EngineInstallation
{
  private EngineInstallation()
  {
  }

  public static void main(String[] p_args) throws Exception
  {
    Properties l_config = ConfigurationServiceFactory.getInstance().getBbProperties();
    InstallModel l_model = InstallModel.getCleanInstallModel();
    l_model.setGlobalSchemaType(1);
    GlobalSchemaInfo l_global = l_model.getGlobalSchema();
    l_global.getDefaultVirtualServerName().setValue(l_config.getProperty("bbconfig.cs.virtual.server.name", "bbcms"));
    create(l_global, l_config.getProperty("bbconfig.cs.existing.global.user"), l_config);

    DocstoreInfo l_docstore = l_model.newDocumentStore(1);
    l_docstore.getDocstoreName().setValue(l_config.getProperty("bbconfig.cs.existing.docstore.name"));
    create(l_docstore, l_config.getProperty("bbconfig.cs.existing.docstore.name"), l_config);
    System.out.println("Engine installation made at " + l_config.getProperty("bbconfig.cs.existing.global.jdbcurl"));
  }

  /** Creates the Oracle user of the schema, then installs the schema as that user. */
  private static void create(DatabaseInfo p_info, String p_user, Properties p_config) throws Exception
  {
    String l_url = p_config.getProperty("bbconfig.cs.existing.global.jdbcurl");
    String l_password = p_config.getProperty("bbconfig.cs.existing.global.user.pass");
    Class.forName("oracle.jdbc.driver.OracleDriver");
    try (Connection l_con = DriverManager.getConnection(l_url, "system", "");
         PreparedStatement l_stmt = l_con.prepareStatement("CREATE USER " + p_user + " IDENTIFIED BY \"" + l_password + "\""))
    {
      l_stmt.execute();
    }
    ((NeedsJDBCURL) p_info).getEnteredJDBCURL().setValue(l_url);
    p_info.getUsername().setValue(p_user);
    p_info.getPassword().setValue(l_password);
    p_info.install(true);
  }
}
