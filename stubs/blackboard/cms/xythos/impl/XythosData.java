/* Stand-in for the host platform's content-system names, written from their callers in src/main/java. */
package blackboard.cms.xythos.impl;

import blackboard.platform.config.ConfigurationServiceFactory;

import com.xythos.common.api.VirtualServer;

import java.util.Arrays;
import java.util.Collection;

/**
 * Names of the content system's schemas and folders. The schemas are named from
 * bbconfig.database.identifier; the virtual server is bbconfig.cs.virtual.server.name (default bbcms).
 */
public final class XythosData
{
  public static final TopLevelDirectory Courses = new TopLevelDirectory("courses");
  public static final TopLevelDirectory Orgs = new TopLevelDirectory("orgs");
  public static final TopLevelDirectory Users = new TopLevelDirectory("users");
  public static final TopLevelDirectory Inst = new TopLevelDirectory("institution");
  public static final TopLevelDirectory Library = new TopLevelDirectory("library");
  private static final String ERESERVES = "ereserves";
  private static final String LIBRARY_CONTENT = "librarycontent";

  private XythosData()
  {
  }

  public static String getAdminDatabaseName(String p_identifier)
  {
    return p_identifier + "_cms";
  }

  public static String getCmsMSSQLUsername(String p_identifier)
  {
    return p_identifier + "_cms_user";
  }

  /** The content system's docstore. */
  public static String getDocstoreName()
  {
    return identifier() + "_cms_doc";
  }

  /** Docstores that earlier releases made. */
  public static String[] getLegacyDocstoreNames()
  {
    return new String[] {identifier() + "_cms_files"};
  }

  public static VirtualServer getVirtualServer()
  {
    return new VirtualServer(ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.cs.virtual.server.name",
                                                                                      "bbcms"));
  }

  public static String getEReservesDirName()
  {
    return "/" + ERESERVES;
  }

  public static String getLibraryContentDirName()
  {
    return "/" + LIBRARY_CONTENT;
  }

  /** The base names of the top-level folders. */
  public static Collection<String> getTLDBaseDirNames()
  {
    return Arrays.asList(Courses._name, Orgs._name, Users._name, Inst._name, Library._name, ERESERVES,
                         LIBRARY_CONTENT);
  }

  private static String identifier()
  {
    return ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.database.identifier");
  }

  /** A top-level folder of the content system. */
  public static final class TopLevelDirectory
  {
    private final String _name;

    private TopLevelDirectory(String p_name)
    {
      _name = p_name;
    }

    public String getTLDName()
    {
      return "/" + _name;
    }
  }
}
