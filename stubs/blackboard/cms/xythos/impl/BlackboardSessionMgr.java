/* Stand-in for the host platform's session manager of the content system, written from its callers in src/main/java. */
package blackboard.cms.xythos.impl;

/** The engine session manager that serves the platform's sessions. */
public class BlackboardSessionMgr
{
}
