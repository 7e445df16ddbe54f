/* Stand-in for the document engine's schema upgrader, written from its callers in src/main/java. */
package com.xythos.installer.upgrade;

import com.xythos.common.api.NoValueException;
import com.xythos.common.api.XythosException;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;
import com.xythos.installer.databases.DatabaseInfoImpl;
import com.xythos.installer.install.Installer;
import com.xythos.installer.upgrade.upgradeSteps.UpgradeStep;
import com.xythos.storageServer.api.installer.DocstoreInfo;
import com.xythos.storageServer.api.installer.InstallModelException;
import com.xythos.storageServer.api.installer.events.ProgressEvent;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs an upgrader's steps on one schema. Each step done, and each batch of a batched update, is
 * recorded in the restart table (named from the upgrade prefix) and committed, so a run that is
 * started again goes on after the last recorded one.
 */
public abstract class Upgrader
{
  private final DatabaseInfoImpl _info;
  private Connection _connection;
  private Connection _ownerConnection;
  private Connection _globalConnection;

  protected Upgrader(DatabaseInfoImpl p_info)
  {
    _info = p_info;
  }

  public abstract UpgradeStep[] getUpgradeSteps();

  public abstract String getUpgradePrefix();

  public abstract Installer getInstaller();

  public DatabaseInfoImpl getDatabaseInfo()
  {
    return _info;
  }

  public String getRestartTableName()
  {
    return getUpgradePrefix() + "RESTART";
  }

  /** The schema's connection, open until upgrade ends. */
  public Connection getConnection() throws InstallModelException, NoValueException
  {
    try
    {
      if (_connection == null)
      {
        _connection = _info.createConnection();
      }
      return _connection;
    }
    catch (SQLException e)
    {
      throw new InstallModelException("Upgrader", e);
    }
  }

  /** A connection as the database owner, which reaches every schema by qualified names. */
  public Connection getOwnerConnection() throws InstallModelException, NoValueException
  {
    try
    {
      if (_ownerConnection == null)
      {
        _ownerConnection = _info.createOwnerConnection();
      }
      return _ownerConnection;
    }
    catch (SQLException e)
    {
      throw new InstallModelException("Upgrader", e);
    }
  }

  /** The global schema's connection: the schema's own one for the global schema. */
  public Connection getGlobalSchemaConnection() throws InstallModelException, NoValueException
  {
    if (!(_info instanceof DocstoreInfo))
    {
      return getConnection();
    }
    try
    {
      if (_globalConnection == null)
      {
        _globalConnection = ((DatabaseInfoImpl) ((DocstoreInfo) _info).getGlobalSchemaInfo()).createConnection();
      }
      return _globalConnection;
    }
    catch (SQLException e)
    {
      throw new InstallModelException("Upgrader", e);
    }
  }

  public PreparedStatement getPreparedStatement(String p_sql) throws SQLException, InstallModelException, NoValueException
  {
    return getConnection().prepareStatement(p_sql);
  }

  public PreparedStatement getGlobalSchemaPreparedStatement(String p_sql)
    throws SQLException, InstallModelException, NoValueException
  {
    return getGlobalSchemaConnection().prepareStatement(p_sql);
  }

  /**
   * Runs, in order, each step at or above the given version that the restart table does not
   * record as done, calling the upgrader method the step names; each is recorded and committed.
   */
  public void upgrade(int p_v1, int p_v2, int p_v3) throws XythosException
  {
    try
    {
      Connection l_con = getConnection();
      if (!DatabaseInfoImpl.tableExists(l_con, getRestartTableName()))
      {
        try (Statement l_stmt = l_con.createStatement())
        {
          l_stmt.execute("CREATE TABLE " + getRestartTableName()
                         + " (STEP_ID VARCHAR(400) NOT NULL, STEP_TYPE VARCHAR(50), DETAILS VARCHAR(4000))");
        }
        l_con.commit();
      }
      for (UpgradeStep l_step : getUpgradeSteps())
      {
        if (l_step.getMethodName() == null || !l_step.isAtOrAbove(p_v1, p_v2, p_v3)
            || isStepCompleted(getRestartTableName(), l_step.getStepID(), l_con))
        {
          continue;
        }
        _info.getInstallModel().fireProgress(new ProgressEvent(l_step.getMessageKey(), null, 1, l_step.getStepID()));
        getClass().getMethod(l_step.getMethodName()).invoke(this);
        setStepCompleted(getRestartTableName(), l_step.getStepID(), getConnection(), "STEP",
                         new String[] {l_step.getMethodName()});
        commitAll();
      }
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof XythosException)
      {
        throw (XythosException) e.getCause();
      }
      throw new InstallModelException("Upgrader", e.getCause());
    }
    catch (SQLException | ReflectiveOperationException e)
    {
      throw new InstallModelException("Upgrader", e);
    }
    finally
    {
      closeAll();
    }
  }

  public boolean isStepCompleted(String p_table, String p_stepID, Connection p_con) throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement("SELECT 1 FROM " + p_table + " WHERE STEP_ID = ?"))
    {
      l_stmt.setString(1, p_stepID);
      try (ResultSet l_rs = l_stmt.executeQuery())
      {
        return l_rs.next();
      }
    }
  }

  public void setStepCompleted(String p_table, String p_stepID, Connection p_con, String p_type, String[] p_details)
    throws SQLException
  {
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "INSERT INTO " + p_table + " (STEP_ID, STEP_TYPE, DETAILS) VALUES (?, ?, ?)"))
    {
      l_stmt.setString(1, p_stepID);
      l_stmt.setString(2, p_type);
      l_stmt.setString(3, String.join(", ", p_details));
      l_stmt.executeUpdate();
    }
  }

  /** Minimum, maximum and count of the column in the table; null for an empty table. */
  public BatchRange getBatchRange(SqlTable p_table, IntColumn p_column, Connection p_con) throws SQLException
  {
    String l_column = p_column.getName();
    try (PreparedStatement l_stmt = p_con.prepareStatement(
           "SELECT MIN(" + l_column + "), MAX(" + l_column + "), COUNT(" + l_column + ") FROM " + p_table.getName());
         ResultSet l_rs = l_stmt.executeQuery())
    {
      l_rs.next();
      return l_rs.getInt(3) == 0 ? null : new BatchRange(l_rs.getInt(1), l_rs.getInt(2), l_rs.getInt(3));
    }
  }

  public BatchRange getBatchRange(SqlTable p_table, IntColumn p_column)
    throws SQLException, InstallModelException, NoValueException
  {
    return getBatchRange(p_table, p_column, getConnection());
  }

  /** A batched update on the schema's own connection; see the other form. */
  public void batchUpdate(String p_sql, Object[] p_params, Object[] p_postParams, SqlTable p_table, String p_type,
                          String p_restartTable, String p_stepID, int p_batchSize, IntColumn p_batchColumn)
    throws InstallModelException, NoValueException
  {
    batchUpdate(getConnection(), p_sql, "", p_params, p_postParams, p_table, p_type, p_restartTable, p_stepID,
                p_batchSize, p_batchColumn);
  }

  /**
   * Runs p_sql + p_suffix + a range condition on the batch column once for each range of
   * p_batchSize values between the column's minimum and maximum in this schema's table; binds
   * p_params, the range, then p_postParams. Each range is recorded under p_stepID and committed.
   */
  public void batchUpdate(Connection p_con, String p_sql, String p_suffix, Object[] p_params, Object[] p_postParams,
                          SqlTable p_table, String p_type, String p_restartTable, String p_stepID, int p_batchSize,
                          IntColumn p_batchColumn) throws InstallModelException, NoValueException
  {
    String l_column = p_batchColumn.getName();
    String l_sql = p_sql + p_suffix + " AND " + l_column + " >= ? AND " + l_column + " < ?";
    try
    {
      BatchRange l_range = getBatchRange(p_table, p_batchColumn);
      if (l_range == null)
      {
        return;
      }
      for (long l_low = l_range.m_min; l_low <= l_range.m_max; l_low += p_batchSize)
      {
        String l_rangeID = p_stepID + "_" + l_low;
        if (isStepCompleted(p_restartTable, l_rangeID, getConnection()))
        {
          continue;
        }
        try (PreparedStatement l_stmt = p_con.prepareStatement(l_sql))
        {
          int l_index = 1;
          for (Object l_param : p_params)
          {
            l_stmt.setObject(l_index++, l_param);
          }
          l_stmt.setLong(l_index++, l_low);
          l_stmt.setLong(l_index++, l_low + p_batchSize);
          for (Object l_param : p_postParams == null ? new Object[0] : p_postParams)
          {
            l_stmt.setObject(l_index++, l_param);
          }
          l_stmt.executeUpdate();
        }
        setStepCompleted(p_restartTable, l_rangeID, getConnection(), p_type,
                         new String[] {p_table.getName() + " " + l_low + "-" + (l_low + p_batchSize)});
        commitAll();
      }
    }
    catch (SQLException e)
    {
      throw new InstallModelException("Upgrader", e);
    }
  }

  private void commitAll() throws SQLException
  {
    for (Connection l_con : new Connection[] {_connection, _ownerConnection, _globalConnection})
    {
      if (l_con != null)
      {
        l_con.commit();
      }
    }
  }

  private void closeAll()
  {
    for (Connection l_con : new Connection[] {_connection, _ownerConnection, _globalConnection})
    {
      try
      {
        if (l_con != null)
        {
          l_con.rollback();
          l_con.close();
        }
      }
      catch (SQLException e)
      {
        // The connection is gone already; nothing is left to release.
      }
    }
    _connection = null;
    _ownerConnection = null;
    _globalConnection = null;
  }

  /** The range of a batch column. */
  public static class BatchRange
  {
    public final int m_min;
    public final int m_max;
    public final int m_total;

    public BatchRange(int p_min, int p_max, int p_total)
    {
      m_min = p_min;
      m_max = p_max;
      m_total = p_total;
    }
  }
}
