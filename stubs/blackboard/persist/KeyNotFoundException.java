/* Stand-in for the host platform's exception for a missing record, written from its callers in src/main/java. */
package blackboard.persist;

public class KeyNotFoundException extends PersistenceException
{
  public KeyNotFoundException(String p_message)
  {
    super(p_message, null);
  }
}
