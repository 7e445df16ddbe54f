/* Stand-in for the host platform's system-role group principal, written from its callers in src/main/java. */
package blackboard.cms.xythos.impl;

import blackboard.data.user.User;

/** The engine group of the platform users with one system role. */
public class BlackboardSystemRoleGroup
{
  private final User.SystemRole _role;

  private BlackboardSystemRoleGroup(User.SystemRole p_role)
  {
    _role = p_role;
  }

  public static BlackboardSystemRoleGroup buildBlackboardSystemRoleGroup(User.SystemRole p_role)
  {
    return new BlackboardSystemRoleGroup(p_role);
  }

  public static String toXythosGroupPrincipalID(User.SystemRole p_role)
  {
    return "BB:SR:" + p_role.name();
  }

  public String getPrincipalID()
  {
    return toXythosGroupPrincipalID(_role);
  }
}
