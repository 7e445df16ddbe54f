/* Stand-in for the document engine's folder access-control entry, written from its callers in src/main/java. */
package com.xythos.storageServer.permissions.api;

import com.xythos.common.api.XythosException;
import com.xythos.common.dbConnect.JDBCConnection;
import com.xythos.security.ContextImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * One principal's rights on a folder (XYF_ENTRY_ACLS). The table keeps read, write, delete and
 * change-permissions, for the folder and as what its children inherit.
 */
public class DirectoryAccessControlEntry
{
  private final ContextImpl _context;
  private final String _docstore;
  private final String _path;
  private final int _virtualServer;
  private final int _fileID;
  private final int _principalID;

  public DirectoryAccessControlEntry(ContextImpl p_context, String p_docstore, String p_path, int p_virtualServer,
                                     int p_fileID, int p_principalID)
  {
    _context = p_context;
    _docstore = p_docstore;
    _path = p_path;
    _virtualServer = p_virtualServer;
    _fileID = p_fileID;
    _principalID = p_principalID;
  }

  /** Sets the rights on the folder, and with p_recursive on everything below it. */
  public void setAccessControlEntry(boolean p_recursive, Boolean p_readable, Boolean p_writable, Boolean p_deletable,
                                    Boolean p_evaluatable, Boolean p_changeable, Boolean p_publishable,
                                    Boolean p_unpublishable, Boolean p_sharable) throws XythosException
  {
    ContextImpl.write(_context, p_ctx -> {
      JDBCConnection l_con = p_ctx.getDBConnection(_docstore);
      List<Integer> l_files = new ArrayList<Integer>();
      l_files.add(_fileID);
      if (p_recursive)
      {
        try (PreparedStatement l_stmt = l_con.prepareStatement(
               "SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH LIKE ? AND VIRTUAL_SERVER = ?"))
        {
          l_stmt.setString(1, _path + "/%");
          l_stmt.setInt(2, _virtualServer);
          try (ResultSet l_rs = l_stmt.executeQuery())
          {
            while (l_rs.next())
            {
              l_files.add(l_rs.getInt(1));
            }
          }
        }
      }
      String[] l_flags = {flag(p_readable), flag(p_writable), flag(p_deletable), flag(p_changeable)};
      try (PreparedStatement l_delete = l_con.prepareStatement(
             "DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? AND PRINCIPAL_ID = ?");
           PreparedStatement l_insert = l_con.prepareStatement(
             "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
             + "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, "
             + "CHILD_INHERIT_PERMISSION_FLAG) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
      {
        for (int l_file : l_files)
        {
          l_delete.setInt(1, l_file);
          l_delete.setInt(2, _principalID);
          l_delete.executeUpdate();
          l_insert.setInt(1, l_file);
          l_insert.setInt(2, _principalID);
          for (int i = 0; i < l_flags.length; i++)
          {
            l_insert.setString(3 + i, l_flags[i]);
            l_insert.setString(7 + i, l_flags[i]);
          }
          l_insert.executeUpdate();
        }
      }
      return null;
    });
  }

  private static String flag(Boolean p_value)
  {
    return Boolean.TRUE.equals(p_value) ? "Y" : "N";
  }
}
