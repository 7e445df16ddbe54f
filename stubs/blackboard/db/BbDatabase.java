/* Stand-in for the host platform's database access, written from its callers in src/main/java. */
package blackboard.db;

/** The platform's own database. */
public final class BbDatabase
{
  private static final BbDatabase DEFAULT = new BbDatabase();
  private final ConnectionManager _connectionManager = new ConnectionManager();

  private BbDatabase()
  {
  }

  public static BbDatabase getDefaultInstance()
  {
    return DEFAULT;
  }

  public ConnectionManager getConnectionManager()
  {
    return _connectionManager;
  }
}
