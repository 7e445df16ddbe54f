/* Stand-in for the document engine's install progress event, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer.events;

public class ProgressEvent
{
  private final String _eventType;
  private final Object[] _parameters;
  private final int _severity;
  private final String _upgradeStepID;

  /**
   * @param p_severity 0 for a warning, 1 for information
   * @param p_upgradeStepID the upgrade step the event belongs to, or null
   */
  public ProgressEvent(String p_eventType, Object[] p_parameters, int p_severity, String p_upgradeStepID)
  {
    _eventType = p_eventType;
    _parameters = p_parameters;
    _severity = p_severity;
    _upgradeStepID = p_upgradeStepID;
  }

  public String getEventType()
  {
    return _eventType;
  }

  public Object[] getParameters()
  {
    return _parameters;
  }

  public int getSeverity()
  {
    return _severity;
  }

  public String getUpgradeStepID()
  {
    return _upgradeStepID;
  }
}
