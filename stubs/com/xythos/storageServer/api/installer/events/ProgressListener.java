/* Stand-in for the document engine's install progress listener, written from its callers in src/main/java. */
package com.xythos.storageServer.api.installer.events;

public interface ProgressListener
{
  void progress(ProgressEvent p_event);
}
