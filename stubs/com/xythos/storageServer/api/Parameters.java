/* Stand-in for the document engine's parameter registry, written from its callers in src/main/java. */
package com.xythos.storageServer.api;

import com.xythos.storageServer.admin.BooleanParameter;
import com.xythos.storageServer.admin.api.Parameter;

import java.util.LinkedHashMap;
import java.util.Map;

/** The engine's parameters, kept in the default server group, with their defaults. */
public final class Parameters
{
  public static final int INDEX_LOCATION = 0;
  public static final int USER_LIFECYCLE_CLASS = 1;
  public static final int HTTP_SESSION_LIFECYCLE_CLASS = 2;
  public static final int CONTENT_SEARCH_CLASS = 3;
  public static final int CUSTOM_LOG_CLASSES = 4;
  public static final int MAX_DASL_QUERY_SIZE = 5;
  public static final int SMTP_SERVER = 6;
  public static final int SUBSCRIPTIONS_ENABLED = 7;
  public static final int NOTIFICATION_SENDER_EMAIL = 8;
  public static final int NOTIFICATION_MINIMUM_DELAY_SECONDS = 9;
  public static final int NOTIFICATION_REPORT_OFFSET_SECONDS = 10;
  public static final int NOTIFICATIONS_REPORT_FREQ = 11;
  public static final int SUPERUSER_GROUP_PRINCIPAL_ID = 12;
  public static final int TOP_LEVEL_DIRECTORY_CACHE_SIZE = 13;
  public static final int STATEMENT_CACHE_ENABLED = 14;
  public static final int TRASH_AUTO_ADD_PERMISSIONS = 15;
  public static final int VIRUSSCAN_CLASS = 16;
  public static final int VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY = 17;
  public static final int CONTENT_SYSTEM_ENABLED = 18;
  public static final int SYNC_EVENT_LISTENER_CLASSES = 19;
  public static final int ASYNC_EVENT_LISTENER_CLASSES = 20;
  public static final int WEBUI_ENABLED = 21;
  public static final int SERVLET_IN_PREFIX = 22;
  public static final int SERVLET_OUT_PREFIX = 23;
  public static final int WEBDAV_SERVLET_IN_PREFIX = 24;
  public static final int WEBDAV_SERVLET_OUT_PREFIX = 25;
  public static final int PRINCIPAL_SERVLET_IN_PREFIX = 26;
  public static final int PRINCIPAL_SERVLET_OUT_PREFIX = 27;

  /** Name and default of each parameter; the first ones in the order of the constants above. */
  private static final String[][] PARAMETERS = {
    {"Xythos.Search.IndexLocation", "xythos_index"},
    {"Xythos.Security.UserLifecycleClass", "com.xythos.security.DefaultPrincipalManager"},
    {"Xythos.Security.HttpSessionLifecycleClass", "com.xythos.security.DefaultSessionManager"},
    {"Xythos.Search.ContentSearchClass", "com.xythos.search.DefaultContentSearch"},
    {"Xythos.Log.CustomLogClasses", ""},
    {"Xythos.Search.MaxDASLQuerySize", "50"},
    {"Xythos.Mail.SMTPServer", "localhost"},
    {"Xythos.Subscriptions.Enabled", "false"},
    {"Xythos.Notification.SenderEmail", ""},
    {"Xythos.Notification.MinimumDelaySeconds", "60"},
    {"Xythos.Notification.ReportOffsetSeconds", "0"},
    {"Xythos.Notification.ReportFrequency", "86400"},
    {"Xythos.Security.SuperuserGroupPrincipalID", ""},
    {"Xythos.Cache.TopLevelDirectoryCacheSize", "100"},
    {"Xythos.Database.StatementCacheEnabled", "true"},
    {"Xythos.Trash.AutoAddPermissions", "FALSE"},
    {"Xythos.VirusScan.Class", ""},
    {"Xythos.VirusScan.CopyingCommandLineDirectory", ""},
    {"Xythos.ContentSystem.Enabled", "false"},
    {"Xythos.Internal.SyncEventListenerClasses", ""},
    {"Xythos.Internal.AsyncEventListenerClasses", ""},
    {"Xythos.WebUI.WebUIEnabled", "FALSE"},
    {"Xythos.Servlet.InPrefix", "/xythoswfs"},
    {"Xythos.Servlet.OutPrefix", "/xythoswfs"},
    {"Xythos.WebDAV.InPrefix", "/webdav"},
    {"Xythos.WebDAV.OutPrefix", "/webdav"},
    {"Xythos.PrincipalServlet.InPrefix", "/principals"},
    {"Xythos.PrincipalServlet.OutPrefix", "/principals"},
    {"Xythos.StorageServer.CommentSharing", "UNSET"},
    {"Xythos.Search.EventBasedIndexingEnabled", "FALSE"},
    {"Xythos.Workflow.Enabled", "FALSE"},
    {"Xythos.Security.NewUserDocumentStore", ""}
  };

  private Parameters()
  {
  }

  /** The parameter; those whose default is true or false are boolean parameters. */
  public static Parameter getGlobalParameter(int p_parameter)
  {
    String[] l_definition = PARAMETERS[p_parameter];
    if (l_definition[1].equalsIgnoreCase("true") || l_definition[1].equalsIgnoreCase("false"))
    {
      return new BooleanParameter(l_definition[0], l_definition[1]);
    }
    return new Parameter(l_definition[0], l_definition[1]);
  }

  /** Every parameter's name and default, as a new global schema is seeded with them. */
  public static Map<String, String> getDefaults()
  {
    Map<String, String> l_defaults = new LinkedHashMap<String, String>();
    for (String[] l_definition : PARAMETERS)
    {
      l_defaults.put(l_definition[0], l_definition[1]);
    }
    return l_defaults;
  }
}
