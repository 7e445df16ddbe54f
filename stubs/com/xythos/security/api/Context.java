/* Stand-in for the document engine's security context, written from its callers in src/main/java. */
package com.xythos.security.api;

import com.xythos.common.api.XythosException;

/** A unit of work on the installation: its changes are kept by commitContext and dropped by rollbackContext. */
public interface Context
{
  void commitContext() throws XythosException;

  void rollbackContext() throws XythosException;
}
