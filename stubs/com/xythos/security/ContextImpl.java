/* Stand-in for the document engine's security context and runtime, written from its callers in src/main/java. */
package com.xythos.security;

import com.xythos.common.api.XythosException;
import com.xythos.common.dbConnect.JDBCConnection;
import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.security.api.Context;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A context holds one transaction on the installed global schema and one on each docstore it
 * touches. The installation is the one xythos.properties describes (see InstallModel). Reads made
 * without a context go through the newest open context of the thread, so they see its changes.
 */
public class ContextImpl implements Context
{
  private static final ThreadLocal<Deque<ContextImpl>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

  private final Map<String, JDBCConnection> _docstoreConnections = new LinkedHashMap<String, JDBCConnection>();
  private InstallModel _installation;
  private JDBCConnection _baseConnection;
  private boolean _administrator;

  public ContextImpl(boolean p_administrator)
  {
    _administrator = p_administrator;
    OPEN.get().push(this);
  }

  /** Lets the context make administrative changes. */
  public void overrideSecurityManager()
  {
    _administrator = true;
  }

  public JDBCConnection getBaseDBConnection() throws XythosException
  {
    if (_baseConnection == null)
    {
      _baseConnection = JDBCConnection.wrap(connect((DatabaseInfoImpl) installation().getGlobalSchema()), "XY_");
    }
    return _baseConnection;
  }

  public JDBCConnection getDBConnection(String p_docstoreName) throws XythosException
  {
    String l_key = p_docstoreName.toUpperCase();
    JDBCConnection l_con = _docstoreConnections.get(l_key);
    if (l_con == null)
    {
      for (DocstoreInfo l_docstore : installation().getDocumentStores())
      {
        if (l_docstore.getDocstoreName().getValue().equalsIgnoreCase(p_docstoreName))
        {
          l_con = JDBCConnection.wrap(connect((DatabaseInfoImpl) l_docstore), "XYF_");
        }
      }
      if (l_con == null)
      {
        throw new XythosException("Unknown document store " + p_docstoreName);
      }
      _docstoreConnections.put(l_key, l_con);
    }
    return l_con;
  }

  private InstallModel installation() throws XythosException
  {
    if (_installation == null)
    {
      _installation = InstallModel.getSavedInstallModel();
    }
    return _installation;
  }

  private static Connection connect(DatabaseInfoImpl p_info) throws XythosException
  {
    try
    {
      return p_info.createConnection();
    }
    catch (SQLException e)
    {
      throw new XythosException("Cannot connect to " + p_info + ": " + e.getMessage(), e);
    }
  }

  public void commitContext() throws XythosException
  {
    end(true);
  }

  public void rollbackContext() throws XythosException
  {
    end(false);
  }

  private void end(boolean p_commit) throws XythosException
  {
    OPEN.get().remove(this);
    Map<String, Connection> l_connections = new LinkedHashMap<String, Connection>(_docstoreConnections);
    if (_baseConnection != null)
    {
      l_connections.put("", _baseConnection);
    }
    _docstoreConnections.clear();
    _baseConnection = null;
    try
    {
      for (Connection l_con : l_connections.values())
      {
        if (p_commit)
        {
          l_con.commit();
        }
        else
        {
          l_con.rollback();
        }
        l_con.close();
      }
    }
    catch (SQLException e)
    {
      throw new XythosException("Cannot end the context: " + e.getMessage(), e);
    }
  }

  /** Work done with a context's connections. */
  public interface Work<T>
  {
    T run(ContextImpl p_context) throws SQLException, XythosException;
  }

  /** Reads through the given context, else the thread's newest open one, else a short one of its own. */
  public static <T> T read(Context p_given, Work<T> p_work) throws XythosException
  {
    ContextImpl l_context = p_given != null ? (ContextImpl) p_given : OPEN.get().peek();
    boolean l_own = l_context == null;
    if (l_own)
    {
      l_context = new ContextImpl(false);
    }
    try
    {
      return p_work.run(l_context);
    }
    catch (SQLException e)
    {
      throw new XythosException(e.getMessage(), e);
    }
    finally
    {
      if (l_own)
      {
        l_context.rollbackContext();
      }
    }
  }

  /** Makes an administrative change in the given context; it needs administrator rights. */
  public static <T> T write(Context p_context, Work<T> p_work) throws XythosException
  {
    ContextImpl l_context = (ContextImpl) p_context;
    if (!l_context._administrator)
    {
      throw new XythosException("Permission denied: the context has no administrator rights");
    }
    try
    {
      return p_work.run(l_context);
    }
    catch (SQLException e)
    {
      throw new XythosException(e.getMessage(), e);
    }
  }

  /** Takes the next value of a sequence in XY_SEQUENCES. */
  public static int nextValue(Connection p_con, String p_sequence) throws SQLException
  {
    try (PreparedStatement l_select = p_con.prepareStatement("SELECT NEXT_VALUE FROM XY_SEQUENCES WHERE SEQUENCE_NAME = ?");
         PreparedStatement l_update = p_con.prepareStatement(
           "UPDATE XY_SEQUENCES SET NEXT_VALUE = NEXT_VALUE + 1 WHERE SEQUENCE_NAME = ?"))
    {
      l_select.setString(1, p_sequence);
      int l_value;
      try (ResultSet l_rs = l_select.executeQuery())
      {
        if (!l_rs.next())
        {
          throw new SQLException("No sequence " + p_sequence);
        }
        l_value = l_rs.getInt(1);
      }
      l_update.setString(1, p_sequence);
      l_update.executeUpdate();
      return l_value;
    }
  }
}
