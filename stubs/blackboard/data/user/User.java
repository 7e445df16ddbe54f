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
  private final String _userName;

  public User(Id p_id, String p_userName)
  {
    _id = p_id;
    _userName = p_userName;
  }

  public Id getId()
  {
    return _id;
  }

  public String getUserName()
  {
    return _userName;
  }
}
