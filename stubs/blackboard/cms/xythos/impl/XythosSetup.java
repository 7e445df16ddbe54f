/* Stand-in for the host platform's content-system setup, written from its callers in src/main/java. */
package blackboard.cms.xythos.impl;

import blackboard.cms.xythos.XythosContextUtil;

import com.xythos.common.api.VirtualServer;
import com.xythos.common.api.XythosException;
import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;
import com.xythos.storageServer.api.FileSystem;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class XythosSetup
{
  private XythosSetup()
  {
  }

  /**
   * Creates the content system's top-level folders that the virtual server lacks, in the docstore
   * for new users (else the content system's docstore).
   */
  public static void globalSetup(VirtualServer p_virtualServer) throws XythosException
  {
    Context l_context = XythosContextUtil.getContext();
    try
    {
      XythosContextUtil.overrideSecurityManager(l_context);
      String l_docstore = newUserDocstore((ContextImpl) l_context);
      for (String l_name : XythosData.getTLDBaseDirNames())
      {
        FileSystem.createTopLevelDirectory(p_virtualServer, "/" + l_name, l_docstore, l_context);
      }
      l_context.commitContext();
      l_context = null;
    }
    finally
    {
      if (l_context != null)
      {
        l_context.rollbackContext();
      }
    }
  }

  private static String newUserDocstore(ContextImpl p_context) throws XythosException
  {
    try (PreparedStatement l_stmt = p_context.getBaseDBConnection().prepareStatement(
           "SELECT PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS "
           + "WHERE GROUP_NAME = 'default' AND PARAMETER_NAME = 'Xythos.Security.NewUserDocumentStore'");
         ResultSet l_rs = l_stmt.executeQuery())
    {
      String l_docstore = l_rs.next() ? l_rs.getString(1) : null;
      return l_docstore == null || l_docstore.isEmpty() ? XythosData.getDocstoreName() : l_docstore;
    }
    catch (SQLException e)
    {
      throw new XythosException(e.getMessage(), e);
    }
  }
}
