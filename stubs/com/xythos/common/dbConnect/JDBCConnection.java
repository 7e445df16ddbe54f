/* Stand-in for the document engine's pooled JDBC connection, written from its callers in src/main/java. */
package com.xythos.common.dbConnect;

import com.xythos.common.api.XythosException;
import com.xythos.security.api.UserBase;
import com.xythos.security.api.sql.UserBaseSql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

/** A connection to the global schema (tables XY_...) or to a docstore (tables XYF_...). */
public interface JDBCConnection extends Connection
{
  /** The SQL helper for an API class, bound to this connection's kind of schema. */
  Object sqlClassLookup(String p_className) throws XythosException;

  static JDBCConnection wrap(Connection p_con, String p_tablePrefix)
  {
    return (JDBCConnection) Proxy.newProxyInstance(JDBCConnection.class.getClassLoader(),
      new Class<?>[] {JDBCConnection.class}, (proxy, method, args) -> {
        if (method.getName().equals("sqlClassLookup"))
        {
          if (UserBase.class.getName().equals(args[0]))
          {
            return new UserBaseSql(p_tablePrefix);
          }
          throw new XythosException("No SQL class for " + args[0]);
        }
        try
        {
          return method.invoke(p_con, args);
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      });
  }
}
