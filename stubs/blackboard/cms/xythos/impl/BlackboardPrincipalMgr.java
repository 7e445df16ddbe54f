/* Stand-in for the host platform's principal manager of the content system, written from its callers in src/main/java. */
package blackboard.cms.xythos.impl;

import com.xythos.security.api.PrincipalManagerBase;

/** The engine principal manager that serves the platform's users. */
public class BlackboardPrincipalMgr extends PrincipalManagerBase
{
}
