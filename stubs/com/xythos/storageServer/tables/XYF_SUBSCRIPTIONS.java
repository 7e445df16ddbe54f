/* Stand-in for the document engine's description of table XYF_SUBSCRIPTIONS, written from its callers in src/main/java. */
package com.xythos.storageServer.tables;

import com.xythos.common.dbAbstract.Column;
import com.xythos.common.dbAbstract.IntColumn;
import com.xythos.common.dbAbstract.SqlTable;

public final class XYF_SUBSCRIPTIONS extends SqlTable
{
  public static final IntColumn SUBSCRIPTION_ID = new IntColumn("SUBSCRIPTION_ID", false);
  public static final IntColumn FILE_ID = new IntColumn("FILE_ID", false);
  public static final IntColumn SUBSCRIBER = new IntColumn("SUBSCRIBER", true);
  private static final XYF_SUBSCRIPTIONS INSTANCE = new XYF_SUBSCRIPTIONS();

  private XYF_SUBSCRIPTIONS()
  {
    super("XYF_SUBSCRIPTIONS", new int[] {7, 0, 0},
          SUBSCRIPTION_ID,
          FILE_ID,
          SUBSCRIBER,
          new IntColumn("MODULE_ID", true));
  }

  public static XYF_SUBSCRIPTIONS getInstance()
  {
    return INSTANCE;
  }
}
