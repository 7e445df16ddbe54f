/* Stand-in for the host platform's exception for an unavailable database connection, written from its callers in src/main/java. */
package blackboard.db;

import blackboard.persist.PersistenceException;

public class ConnectionNotAvailableException extends PersistenceException
{
  public ConnectionNotAvailableException(String p_message, Throwable p_cause)
  {
    super(p_message, p_cause);
  }
}
