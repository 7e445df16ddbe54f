/*
 * Writes the Xythos global and server-group parameters for the CMS. setContentSystemParameters
 * creates the index directory and points lifecycle, search, log, mail, notification, superuser,
 * cache and virus-scan settings at Blackboard classes or at values read from ConfigurationService.
 * registerContentSystemListeners turns the listeners registered at an extension point into
 * comma-separated class lists, split into synchronous and asynchronous. createPlaceholderPropDef
 * makes sure the blackboard.com namespace has at least one property definition, and a separate
 * call switches the content system on. Each parameter write goes through the caller's Context.
 */
package blackboard.cms.xythos.install;

import blackboard.cms.events.FileSystemEntryListener;
import blackboard.cms.xythos.impl.BlackboardPrincipalMgr;
import blackboard.cms.xythos.impl.BlackboardSessionMgr;
import blackboard.cms.xythos.impl.BlackboardSystemRoleGroup;
import blackboard.cms.xythos.impl.XythosData;
import blackboard.data.user.User;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import com.xythos.common.api.XythosException;
import com.xythos.security.api.Context;
import com.xythos.storageServer.admin.api.Parameter;
import com.xythos.storageServer.admin.api.ServerGroup;
import com.xythos.storageServer.api.Parameters;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.properties.api.PropertyDefinition;
import com.xythos.storageServer.properties.api.PropertyDefinitionManager;

import java.io.File;
import java.util.Collection;
import java.util.Properties;

/**
 * CMS configuration utilities, to configure various xythos global parameters.
 */
public class PostInstallConfig {

  public static void setContentSystemParameters(Context p_context)
      throws XythosException {

    // The run mode goes into the JVM-wide system properties, so later code in the same JVM that
    // reads System properties sees it.
    Properties l_props = System.getProperties();
    l_props.put("Xythos.RunMode", "application");

    Parameter l_param = null;

    File bbRoot = ConfigurationServiceFactory.getInstance().getSharedContentDir();

    // Ensure the CMS's index dir resides in the Blackboard structure.
    File indexLoc = new File(bbRoot, "cms_index_dir/");
    // The existence check comes first because mkdirs returns false for a directory that is already
    // there, which would wrongly abort the install on a rerun.
    if (!indexLoc.exists()) {
      if (!indexLoc.mkdirs()) {
        LogServiceFactory.getInstance().logFatal("Unable to create index dir: " + indexLoc);
        throw new InstallModelException("PostInstallConfig:111", "Unable to create directory " + indexLoc);
      }
    }

    l_param = Parameters.getGlobalParameter(Parameters.USER_LIFECYCLE_CLASS);
    l_param.setParameterValue(BlackboardPrincipalMgr.class.getName(), p_context);

    l_param = Parameters.getGlobalParameter(Parameters.HTTP_SESSION_LIFECYCLE_CLASS);
    l_param.setParameterValue(BlackboardSessionMgr.class.getName(), p_context);

    // INDEX_LOCATION is written again further down from bbconfig.base.shared.dir plus
    // "/cms_index_dir", and that later value is the last one set.
    l_param = Parameters.getGlobalParameter(Parameters.INDEX_LOCATION);
    l_param.setParameterValue(indexLoc.getAbsolutePath(), p_context);

    // reset the search class to its default if it is still the old Lucene plugin
    l_param = Parameters.getGlobalParameter(Parameters.CONTENT_SEARCH_CLASS);
    String l_currentSearchClass = l_param.getValue();
    // Only the exact old Lucene class is reset to the default. Any other configured search class,
    // or a null value, is left as it is.
    if (OLD_BB_LUCENE_PLUGIN.equals(l_currentSearchClass)) {
      l_param.setParameterValue(l_param.getDefaultValue(), p_context);
    }

    // use the Blackboard custom log class
    l_param = Parameters.getGlobalParameter(Parameters.CUSTOM_LOG_CLASSES);
    l_param.setParameterValue("com.xythos.webui.BbWebuiLog", p_context);

    // change the MAX_DASL_QUERY_SIZE from 50 to 1000
    l_param = Parameters.getGlobalParameter(Parameters.MAX_DASL_QUERY_SIZE);
    // Only the exact value "50" is raised to "1000". A value an administrator has already changed,
    // such as "200", is kept.
    if ("50".equals(l_param.getValue())) {
      l_param.setParameterValue("1000", p_context);
    }
    
    l_param = Parameters.getGlobalParameter(Parameters.SMTP_SERVER);
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    String smtpHost = config.getBbProperty("bbconfig.smtpserver.hostname");
    l_param.setParameterValue(smtpHost, p_context);

    l_param = Parameters.getGlobalParameter(Parameters.SUBSCRIPTIONS_ENABLED);
    l_param.setParameterValue("true", p_context);

    // The notification settings are copied as raw strings straight from the Blackboard
    // configuration, with no conversion or checks here.
    Parameters.getGlobalParameter(Parameters.NOTIFICATION_SENDER_EMAIL).setParameterValue(config.getBbProperty("bbconfig.admin.email"), p_context);

    Parameters.getGlobalParameter(Parameters.NOTIFICATION_MINIMUM_DELAY_SECONDS)
              .setParameterValue(config.getBbProperty("bbconfig.cs.notification.delay"), p_context);

    Parameters.getGlobalParameter(Parameters.NOTIFICATION_REPORT_OFFSET_SECONDS)
              .setParameterValue(config.getBbProperty("bbconfig.cs.report.offset"), p_context);

    Parameters.getGlobalParameter(Parameters.NOTIFICATIONS_REPORT_FREQ)
              .setParameterValue(config.getBbProperty("bbconfig.cs.report.frequency"), p_context);

    Parameters.getGlobalParameter(Parameters.INDEX_LOCATION)
              .setParameterValue(config.getBbProperty("bbconfig.base.shared.dir")+"/cms_index_dir", p_context);

    // Superusers become the group principal derived from the SYSTEM_ADMIN system role.
    Parameters.getGlobalParameter(Parameters.SUPERUSER_GROUP_PRINCIPAL_ID)
              .setParameterValue(BlackboardSystemRoleGroup.toXythosGroupPrincipalID(User.SystemRole.SYSTEM_ADMIN), p_context);

    ServerGroup serverGroup = ServerGroup.findDefault(p_context);
    l_param = serverGroup.getServerGroupParameter(Parameters.TOP_LEVEL_DIRECTORY_CACHE_SIZE);
    // The top-level directory cache is sized to the number of TLD base directory names. For
    // example, five names store "5".
    l_param.setParameterValue(String.valueOf(XythosData.getTLDBaseDirNames().size()), p_context);

    // The statement cache parameter is written only when it is currently enabled, so the only
    // change made is turning it off.
    if (serverGroup.isStatementCacheEnabled()) {
      l_param = serverGroup.getServerGroupParameter(Parameters.STATEMENT_CACHE_ENABLED);
      l_param.setParameterValue("false", p_context);
    }

    Parameters.getGlobalParameter(Parameters.TRASH_AUTO_ADD_PERMISSIONS).setParameterValue("TRUE", p_context);

    // Setup the Virus Scanning file copy directory
    Parameters.getGlobalParameter(Parameters.VIRUSSCAN_CLASS).setParameterValue("blackboard.cms.virusScan.XSSVirusScanner", p_context);
    File xythosTemp = null;
    try {
      // Any failure to get the recycle directory is wrapped in an InstallModelException so callers
      // see a single Xythos exception type.
      xythosTemp = FileSystemServiceFactory.getInstance().getRecycleDirectory();
    } catch (Exception exc) {
      throw new InstallModelException("Failed generating temp folder", exc);
    }

    // The copy directory is a "xythos" child of the recycle directory. It is only named here and
    // not created.
    xythosTemp = new File( xythosTemp, "xythos");
    Parameters.getGlobalParameter(Parameters.VIRUSSCAN_COPYING_COMMAND_LINE_DIRECTORY).setParameterValue(xythosTemp.getAbsolutePath(), p_context);
  }

  public static void setContentSystemEnabledParameter(Context p_context)
      throws XythosException
    {
    // Enabling is a single write of "true", kept apart from the bulk parameter setup.
    Parameters.getGlobalParameter(Parameters.CONTENT_SYSTEM_ENABLED).setParameterValue("true", p_context);
    }

  /**
   * Register Content System class listeners with Xythos
   *
   * @param p_context Xythos Context to allow for accessing global parameters
   *
   * @throws XythosException
   */
  public static void registerContentSystemListeners(Context p_context)
      throws XythosException {

    // Every extension found at this point is typed as a FileSystemEntryListener, and only its
    // class name and isAsynchronous flag are used.
    Collection<FileSystemEntryListener> events = ExtensionRegistryFactory.getInstance().getExtensions( EVENT_EXTENSION_POINT );

    StringBuilder syncClasses = new StringBuilder();
    StringBuilder asynchClasses = new StringBuilder();

    // Each class name is followed by a comma, so two synchronous listeners A and B give "A,B,"
    // with a trailing comma.
    for(FileSystemEntryListener listener : events)
    {
      if(listener.isAsynchronous())
      {
        asynchClasses.append( listener.getClass().getName() );
        asynchClasses.append( "," );
      }
      else
      {
        syncClasses.append( listener.getClass().getName() );
        syncClasses.append( "," );
      }
    }

    // When there are no listeners of a kind, the parameter is not written, so any earlier value
    // stays rather than being cleared.
    if(syncClasses.length() > 0)
    {
      Parameter l_param = Parameters.getGlobalParameter(Parameters.SYNC_EVENT_LISTENER_CLASSES);
      l_param.setParameterValue(syncClasses.toString(), p_context);
    }

    if(asynchClasses.length() > 0)
    {
      Parameter l_param = Parameters.getGlobalParameter(Parameters.ASYNC_EVENT_LISTENER_CLASSES);
      l_param.setParameterValue(asynchClasses.toString(), p_context);
    }
  }

  /**
   * Creates the placeholder property definition in the blackboard.com namespace,
   * unless a property definition already exists in that namespace.
   *
   * @param p_context context
   * @throws XythosException exception
   */
  public static void createPlaceholderPropDef(Context p_context) throws XythosException
    {
      // The "*" pattern searches every definition in the blackboard.com namespace. A new one is
      // created only when the result is null or empty, so repeated runs add nothing.
      PropertyDefinition[] pDefs = PropertyDefinitionManager.searchForPropertyDefinitions("*", "blackboard.com", false, false, p_context);
      if (pDefs == null || pDefs.length == 0 )
      {
        PropertyDefinitionManager.createPropertyDefinition("blackboard.com", "bb.placeholder", 1, false, false, false, false, false, false, "placeholder", p_context);
      }
    }

  /**
   * A "getter" for the CMS module.
   * @return Content system module name
   */
  static public String getContentSystemModuleName()
  {
    return WEB_APP_MODULE;
  }

  private static final String WEB_APP_MODULE = "blackboard.cms.xythos.module.ContentSystemModule";
  /**
   * This is the extension point whose registered extensions are read as event listeners.
   */
  private static final String EVENT_EXTENSION_POINT = "blackboard.xythos.xythosListener";
  /**
   * The class name is compared with the current search class to detect the old Lucene plugin.
   */
  private static final String OLD_BB_LUCENE_PLUGIN = "com.xythos.plugins.lucene.LuceneSearch";
}
