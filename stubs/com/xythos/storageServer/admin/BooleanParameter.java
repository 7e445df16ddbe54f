/* Stand-in for the document engine's boolean parameter, written from its callers in src/main/java. */
package com.xythos.storageServer.admin;

import com.xythos.common.api.XythosException;
import com.xythos.storageServer.admin.api.Parameter;

public class BooleanParameter extends Parameter
{
  public BooleanParameter(String p_name, String p_defaultValue)
  {
    super(p_name, p_defaultValue);
  }

  public boolean getBooleanValue() throws XythosException
  {
    return Boolean.parseBoolean(getValue());
  }
}
