/* Stand-in for the document engine's registry of installable modules, written from its callers in src/main/java. */
package com.xythos.installer.engine;

import com.xythos.storageServer.api.installer.DatabaseInfo;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.installer.modules.InstallableModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InstallableModuleRegistry
{
  private static final Map<String, InstallableModule> MODULES = new LinkedHashMap<String, InstallableModule>();

  private InstallableModuleRegistry()
  {
  }

  /** Registers a module; a later registration of the same class replaces the earlier one. */
  public static synchronized void registerInstallableModule(InstallableModule p_module)
  {
    MODULES.put(p_module.getClass().getName(), p_module);
  }

  public static synchronized List<InstallableModule> getRegisteredModules()
  {
    return new ArrayList<InstallableModule>(MODULES.values());
  }

  /** The modules recorded as installed in the schema the connection works on, the core included. */
  public static List<InstallableModuleState> getInstallableModules(DatabaseInfo p_info, Connection p_con)
    throws InstallModelException
  {
    List<InstallableModuleState> l_states = new ArrayList<InstallableModuleState>();
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "SELECT INSTALLABLE_MOD FROM XYTHOS_VERSION");
         ResultSet l_rs = l_stmt.executeQuery())
    {
      while (l_rs.next())
      {
        l_states.add(new InstallableModuleState(l_rs.getString(1)));
      }
    }
    catch (SQLException e)
    {
      throw new InstallModelException("InstallableModuleRegistry", e);
    }
    return l_states;
  }

  /** A module recorded in a schema. */
  public static class InstallableModuleState
  {
    private final String _name;

    InstallableModuleState(String p_name)
    {
      _name = p_name;
    }

    public String toString()
    {
      return _name;
    }
  }
}
