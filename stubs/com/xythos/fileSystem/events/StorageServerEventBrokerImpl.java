/* Stand-in for the document engine's event broker, written from its callers in src/main/java. */
package com.xythos.fileSystem.events;

public final class StorageServerEventBrokerImpl
{
  private static final StorageServerEventBrokerImpl INSTANCE = new StorageServerEventBrokerImpl();
  private volatile boolean _running;

  private StorageServerEventBrokerImpl()
  {
  }

  public static StorageServerEventBrokerImpl getInstance()
  {
    return INSTANCE;
  }

  public boolean isRunning()
  {
    return _running;
  }

  public void startRunning()
  {
    _running = true;
  }
}
