/* Stand-in for the host platform's user, written from its callers in src/main/java. */
package blackboard.data.user;

import blackboard.persist.Id;

/** A platform user, as its users table holds it. */
public class User
{
  /** The platform's system roles. */
  public enum SystemRole
  {
    SYSTEM_ADMIN
  }

  private final Id _id;

  public User(Id p_id)
  {
    _id = p_id;
  }

  public Id getId()
  {
    return _id;
  }
}
