/* Stand-in for the document engine's principal manager base, written from its callers in src/main/java. */
package com.xythos.security.api;

/** A principal manager plug-in, registered by class name in XY_PRINCIPAL_MANAGER_IMPLS. */
public abstract class PrincipalManagerBase
{
}
