/* Stand-in for the document engine's installer announcer, written from its callers in src/main/java. */
package com.xythos.installer.databases;

import com.xythos.storageServer.api.installer.InstallModel;
import com.xythos.storageServer.api.installer.events.ProgressEvent;

/** Sends warnings to the install model's progress listeners. */
public class Announcer
{
  private final InstallModel _model;

  Announcer(InstallModel p_model)
  {
    _model = p_model;
  }

  public void announceShowWarning(String p_message, String p_stepID)
  {
    _model.fireProgress(new ProgressEvent(p_message, null, 0, p_stepID));
  }
}
