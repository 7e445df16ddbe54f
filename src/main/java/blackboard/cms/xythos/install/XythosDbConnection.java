package blackboard.cms.xythos.install;

import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.PlatformUtil;

import com.xythos.common.api.XythosException;
import com.xythos.installer.util.MessageBundle;
import com.xythos.storageServer.api.installer.DefaultWebAppModuleInfo;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.GlobalSchemaInfo;
import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.events.ProgressEvent;
import com.xythos.storageServer.api.installer.events.ProgressListener;

import java.sql.SQLException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 *
 * Manages finding/creating database schemas used by Xythos for managing
 * file storage and metadata.  Intersperse detection of existing previously
 * installed databases, and upgrading them when installed previously by
 * this installer.
 *
 */
public class XythosDbConnection
{
  private final Properties  _props;

  // Factory chosen from the 'bbconfig.cs.use.existing.install' property and the platform.
  private XythosDbFactory   _factory;

  // Lazily created install model, exposed through getInstallModel().
  private InstallModel      _installModel;

  // Basic OEM license info.
  private static final String XYTHOS_LICENSE_KEY = "OEM-LICENSE-KEY-PLACEHOLDER";

  /**
   * Constructor
   *
   * @param p_props
   *          properties descriptor
   */
  public XythosDbConnection(Properties p_props)
  {
    _props = p_props;
  }

  /**
   * Basic Xythos install model used for all installation functions. All subclasses should have
   * access to this model.
   *
   * @return model
   */
  public InstallModel getInstallModel()
  {
    // Created once and then reused, so the factory, docstore lookups and install steps all work on
    // the same model and see each other's seeded values.
    if (null == _installModel)
    {
      _installModel = InstallModel.getCleanInstallModel();
      _installModel.getLicense().setValue(XYTHOS_LICENSE_KEY);
      // Every model event is sent to the platform log through this listener for the whole lifetime
      // of the model.
      _installModel.registerProgressListener(new CSProgressListener());
    }

    return _installModel;
  }

  /**
   * Obtain the global schema to install/upgrade.  Manages obtaining the factory/model.
   *
   * @return GlobalSchemaInfo We save global info for later installation/upgrade if necessary.
   * @throws XythosException
   *          General API error
   * @throws SQLException
   *          Error collecting driver information
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  public GlobalSchemaInfo getGlobalSchema()
    throws XythosException, SQLException, ClassNotFoundException, IllegalAccessException,
           InstantiationException
  {
    // getInstallModel() is called here, so the model exists before any factory accesses it.
    return getFactory().getGlobalSchema(getInstallModel());
  }

  /**
   * Specific information about the docstores that we know about.
   *
   * @return array of configured docstore information.
   * @throws XythosException
   *           General API error
   * @throws SQLException
   *           Error collecting driver information
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  public DocstoreInfo[] getKnownDocstores()
    throws XythosException, SQLException, ClassNotFoundException, IllegalAccessException,
           InstantiationException
  {
    // Called for its side effects: it creates the model and seeds the global schema before the
    // docstores are read. Without it, _installModel on the next line could still be null.
    getGlobalSchema();
    return getFactory().getKnownDocumentStores(_installModel);
  }

  /**
   * All docstores of the install model. Use this to determine if
   * there were multiple docstores so we can validate our version during upgrades
   *
   * @return array of docstore information. If multiple docstores, then any unknown
   *         docstores must be brought to the same version prior to upgrade
   * @throws XythosException
   *           General API error
   * @throws SQLException
   *           Error collecting driver information
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  public DocstoreInfo[] getAllDocstores()
    throws XythosException, SQLException, ClassNotFoundException, IllegalAccessException,
           InstantiationException
  {
    // Seeds the global schema first, so the model reflects the configured connection before its
    // docstores are listed.
    getGlobalSchema();
    return getInstallModel().getDocumentStores();
  }

  /**
   * Access the default web-application module information from the model.
   *
   * @return General web-application model information.
   */
  public DefaultWebAppModuleInfo getDefaultWebAppModule()
  {
    return getInstallModel().getDefaultWebAppModule();
  }

  /**
   * Lazily chooses the factory which seeds the install model with target-specific values.
   * Can be used by subclasses.
   *
   * @return strategy used to overwrite installModel values with
   *         target-specific values.
   * @throws ClassNotFoundException
   * @throws IllegalAccessException
   * @throws InstantiationException
   */
  protected XythosDbFactory getFactory()
    throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // Chosen once; later property changes do not switch the factory for this connection.
    if (_factory == null)
    {
      String useExisting = _props.getProperty("bbconfig.cs.use.existing.install");
      // Boolean.valueOf treats null and any text other than "true" (case-insensitive) as false, so
      // a missing property selects a freshly created install.
      if (Boolean.valueOf(useExisting))
      {
        // Configured to use an existing Xythos database installation.
        _factory = new XEDMDbFactory(_props);
      }
      else
      {
        //Create working with our own installation
        if (PlatformUtil.osIsWindows())
          // We need MSSQL on Windows
          _factory = new MssqlCMSDbFactory(_props);
        else
          _factory = new OracleCMSDbFactory(_props);
      }
    }

    return _factory;
  }

  /**
   * Xythos progress event listener which writes the events to the platform log.
   * Events with severity 0 are logged as warnings, all others as information.
   */
  private static class CSProgressListener
    implements ProgressListener
  {
    private LogService _log;
    private MessageBundle _msgBundle;

    public CSProgressListener()
    {
      _log = LogServiceFactory.getInstance();

      Locale defaultLocale = Locale.getDefault();
      ResourceBundle defaultRB = null;
      MessageBundle bundle = null;
      try
      {
        // The plain bundle name is tried first, so an installerPrompts bundle on the classpath
        // takes precedence over the Xythos packaged prompts.
        defaultRB = ResourceBundle.getBundle("installerPrompts", defaultLocale);
      }
      catch (MissingResourceException mre)
      {
        try
        {
          defaultRB = ResourceBundle.getBundle("com.xythos.installer.messages.installerPrompts", defaultLocale);
        }
        catch (MissingResourceException mre2)
        {
          // No bundle available; raw message keys are logged instead.
        }
      }

      // With no bundle available, getLogMsg logs the raw event type or key instead of translated
      // text.
      if (defaultRB != null)
        bundle = new MessageBundle(defaultRB);

      _msgBundle = bundle;
    }

    public void progress(ProgressEvent p_event)
    {
      // Log the upgrade step, if any
      if (p_event.getUpgradeStepID() != null)
      {
        // The step ID is given as the single argument of the "UPGRADE_STEP" message.
        _log.logInfo(getLogMsg("UPGRADE_STEP", new String[] {p_event.getUpgradeStepID()}));
      }

      // Severity 0 is logged as a warning, everything else as information.
      if (p_event.getSeverity() == 0)
      {
        _log.logWarning(getLogMsg(p_event.getEventType(), p_event.getParameters()));
      }
      else
      {
        _log.logInfo(getLogMsg(p_event.getEventType(), p_event.getParameters()));
      }
    }

    /**
     * Convert progress messages to event logging.
     *
     * @param msg
     * @param msgArgs
     * @return Logging message
     */
    protected String getLogMsg(String msg, Object[] msgArgs)
    {
      StringBuilder buffer = new StringBuilder();
      buffer.append(" [Xythos] -- ");

      if (_msgBundle != null)
      {
        // Null arguments select the plain lookup, so messages that take no parameters are not run
        // through formatting.
        if (msgArgs != null)
        {
          buffer.append(_msgBundle.getFormattedString(msg, msgArgs));
        }
        else
        {
          buffer.append(_msgBundle.getString(msg));
        }
      }
      else
      {
        buffer.append(msg);
      }

      return buffer.toString();
    }
  }
}
