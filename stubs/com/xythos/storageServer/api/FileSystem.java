/* Stand-in for the document engine's file system API, written from its callers in src/main/java. */
package com.xythos.storageServer.api;

import com.xythos.common.api.VirtualServer;
import com.xythos.common.api.XythosException;
import com.xythos.common.dbConnect.JDBCConnection;
import com.xythos.security.ContextImpl;
import com.xythos.security.api.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Folders of a virtual server. A top-level folder is recorded in the global schema's
 * XY_ROOT_DIRECTORIES with the docstore that holds it; the docstore keeps it in XYF_FILES and
 * XYF_URLS.
 */
public final class FileSystem
{
  private FileSystem()
  {
  }

  /** The folder at the path, or null when there is none; p_forUpdate asks for no lock, which these reads never take. */
  public static FileSystemDirectory findEntry(VirtualServer p_virtualServer, String p_path, boolean p_forUpdate,
                                              Context p_context) throws XythosException
  {
    return ContextImpl.read(p_context, p_ctx -> {
      int l_virtualServer = virtualServerID(p_ctx.getBaseDBConnection(), p_virtualServer);
      int l_end = p_path.indexOf('/', 1);
      String l_docstore = rootLocation(p_ctx.getBaseDBConnection(), l_end < 0 ? p_path : p_path.substring(0, l_end),
                                       l_virtualServer);
      if (l_docstore == null)
      {
        return null;
      }
      try (PreparedStatement l_stmt = p_ctx.getDBConnection(l_docstore).prepareStatement(
             "SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ?"))
      {
        l_stmt.setString(1, p_path);
        l_stmt.setInt(2, l_virtualServer);
        try (ResultSet l_rs = l_stmt.executeQuery())
        {
          return l_rs.next() ? new FileSystemDirectory(p_ctx, l_docstore, p_path, l_virtualServer, l_rs.getInt(1)) : null;
        }
      }
    });
  }

  /** Creates a top-level folder in the docstore, unless the virtual server has it already. */
  public static void createTopLevelDirectory(VirtualServer p_virtualServer, String p_name, String p_docstore,
                                             Context p_context) throws XythosException
  {
    ContextImpl.write(p_context, p_ctx -> {
      JDBCConnection l_global = p_ctx.getBaseDBConnection();
      int l_virtualServer = virtualServerID(l_global, p_virtualServer);
      if (rootLocation(l_global, p_name, l_virtualServer) == null)
      {
        JDBCConnection l_docstore = p_ctx.getDBConnection(p_docstore);
        int l_fileID = ContextImpl.nextValue(l_docstore, "xy_files");
        update(l_docstore, "INSERT INTO XYF_FILES (FILE_ID, FILE_TYPE_CODE, MIME_TYPE, HAS_DEAD_PROPERTIES) "
               + "VALUES (?, 'D', 'directory', 'N')", l_fileID);
        update(l_docstore, "INSERT INTO XYF_URLS (PATH_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER) VALUES (?, ?, ?, ?)",
               l_fileID, l_fileID, p_name, l_virtualServer);
        update(l_global, "INSERT INTO XY_ROOT_DIRECTORIES (DIRECTORY_NAME, VIRTUAL_SERVER, FILE_LOCATION) VALUES (?, ?, ?)",
               p_name, l_virtualServer, p_docstore);
      }
      return null;
    });
  }

  private static int virtualServerID(Connection p_con, VirtualServer p_virtualServer) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement("SELECT ID FROM XY_VIRTUAL_SERVERS WHERE NAME = ?"))
    {
      l_stmt.setString(1, p_virtualServer.getName());
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        if (!l_rs.next())
        {
          throw new SQLException("No virtual server " + p_virtualServer.getName());
        }
        return l_rs.getInt(1);
      }
    }
  }

  private static String rootLocation(Connection p_con, String p_name, int p_virtualServer) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "SELECT FILE_LOCATION FROM XY_ROOT_DIRECTORIES WHERE DIRECTORY_NAME = ? AND VIRTUAL_SERVER = ?"))
    {
      l_stmt.setString(1, p_name);
      l_stmt.setInt(2, p_virtualServer);
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        return l_rs.next() ? l_rs.getString(1) : null;
      }
    }
  }

  static void update(Connection p_con, String p_sql, Object... p_values) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(p_sql))
    {
      for (int i = 0; i < p_values.length; i++)
      {
        l_stmt.setObject(i + 1, p_values[i]);
      }
      l_stmt.executeUpdate();
    }
  }
}
