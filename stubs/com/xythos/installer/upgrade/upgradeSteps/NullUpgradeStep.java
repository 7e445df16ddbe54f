/* Stand-in for the document engine's empty upgrade step, written from its callers in src/main/java. */
package com.xythos.installer.upgrade.upgradeSteps;

/** A step that marks a version and does nothing. */
public class NullUpgradeStep extends UpgradeStep
{
  public NullUpgradeStep(int p_v1, int p_v2, int p_v3)
  {
    super(p_v1, p_v2, p_v3, null, null, null);
  }
}
