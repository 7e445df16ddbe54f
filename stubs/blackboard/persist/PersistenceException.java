/* Stand-in for the host platform's persistence exception, written from its callers in src/main/java. */
package blackboard.persist;

public class PersistenceException extends Exception
{
  public PersistenceException(String p_message, Throwable p_cause)
  {
    super(p_message, p_cause);
  }
}
