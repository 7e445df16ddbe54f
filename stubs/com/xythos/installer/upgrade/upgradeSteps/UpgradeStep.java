/* Stand-in for the document engine's upgrade step, written from its callers in src/main/java. */
package com.xythos.installer.upgrade.upgradeSteps;

/** One step of an upgrader: the version that needs it, the upgrader method that does it, its message and its id. */
public class UpgradeStep
{
  private final int[] _version;
  private final String _methodName;
  private final String _messageKey;
  private final String _stepID;

  public UpgradeStep(int p_v1, int p_v2, int p_v3, String p_methodName, String p_messageKey, String p_stepID)
  {
    _version = new int[] {p_v1, p_v2, p_v3};
    _methodName = p_methodName;
    _messageKey = p_messageKey;
    _stepID = p_stepID;
  }

  /** The upgrader method to call, or null for a step that does nothing. */
  public String getMethodName()
  {
    return _methodName;
  }

  public String getMessageKey()
  {
    return _messageKey == null || _messageKey.isEmpty() ? _methodName : _messageKey;
  }

  public String getStepID()
  {
    return _stepID;
  }

  /** True when the step's version is at or above the given one. */
  public boolean isAtOrAbove(int p_v1, int p_v2, int p_v3)
  {
    int[] l_given = {p_v1, p_v2, p_v3};
    for (int i = 0; i < 3; i++)
    {
      if (_version[i] != l_given[i])
      {
        return _version[i] > l_given[i];
      }
    }
    return true;
  }
}
