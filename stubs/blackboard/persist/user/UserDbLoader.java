/* Stand-in for the host platform's user loader, written from its callers in src/main/java. */
package blackboard.persist.user;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Loads users from the platform's users table (USERS: PK1, USER_ID). */
public class UserDbLoader
{
  private UserDbLoader()
  {
  }

  public static final class Default
  {
    private Default()
    {
    }

    public static UserDbLoader getInstance()
    {
      return new UserDbLoader();
    }
  }

  public User loadByUserName(String p_userName) throws PersistenceException
  {
    Connection l_con = BbDatabase.getDefaultInstance().getConnectionManager().getConnection();
    try
    {
      return loadByUserName(p_userName, l_con);
    }
    finally
    {
      BbDatabase.getDefaultInstance().getConnectionManager().releaseConnection(l_con);
    }
  }

  public User loadByUserName(String p_userName, Connection p_con) throws PersistenceException
  {
    return load("USER_ID = ?", p_userName, p_con);
  }

  public User loadById(Id p_id, Connection p_con) throws PersistenceException
  {
    return load("PK1 = ?", p_id.getPk(), p_con);
  }

  private static User load(String p_condition, Object p_value, Connection p_con) throws PersistenceException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement("SELECT PK1 FROM USERS WHERE " + p_condition))
    {
      l_stmt.setObject(1, p_value);
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        if (!l_rs.next())
        {
          throw new KeyNotFoundException("No user with " + p_condition.replace("?", String.valueOf(p_value)));
        }
        return new User(new Id(l_rs.getLong(1)));
      }
    }
    catch (SQLException e)
    {
      throw new PersistenceException("Cannot load user: " + e.getMessage(), e);
    }
  }
}
