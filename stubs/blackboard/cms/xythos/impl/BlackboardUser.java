/* Stand-in for the host platform's user principal helpers, written from their callers in src/main/java. */
package blackboard.cms.xythos.impl;

import blackboard.data.user.User;
import blackboard.db.BbDatabase;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;

import com.xythos.common.api.PlugInException;

import java.sql.Connection;

/**
 * Engine principal ids of platform users: "BB:U:" and the user id's external form ("BB:U:guest" for
 * the platform's guest user); the old form was "U:" and the user name.
 */
public final class BlackboardUser
{
  private BlackboardUser()
  {
  }

  public static String xythosUserOldPrincipalIDToUserName(String p_oldPrincipalID)
  {
    return p_oldPrincipalID.substring("U:".length());
  }

  public static String bbUserIdToXythosPrincipalID(Id p_id)
  {
    return "BB:U:" + p_id.toExternalString();
  }

  /** The platform user of a "BB:U:" principal id, or null when there is none. */
  public static User getBbUserFromPrincipalId(String p_principalID) throws PlugInException
  {
    Connection l_con = null;
    try
    {
      l_con = BbDatabase.getDefaultInstance().getConnectionManager().getConnection();
      String l_key = p_principalID.substring("BB:U:".length());
      if (l_key.equals("guest"))
      {
        return UserDbLoader.Default.getInstance().loadByUserName(l_key, l_con);
      }
      return UserDbLoader.Default.getInstance().loadById(Id.fromExternalString(l_key), l_con);
    }
    catch (KeyNotFoundException e)
    {
      return null;
    }
    catch (PersistenceException | IllegalArgumentException e)
    {
      throw new PlugInException("Cannot load the user of " + p_principalID, e);
    }
    finally
    {
      BbDatabase.getDefaultInstance().getConnectionManager().releaseConnection(l_con);
    }
  }
}
