/* Stand-in for the document engine's engine version, written from its callers in src/main/java. */
package com.xythos;

public final class Version
{
  private static final int[] VERSION = {7, 2, 70};

  private Version()
  {
  }

  public static int getV1()
  {
    return VERSION[0];
  }

  public static int getV2()
  {
    return VERSION[1];
  }

  public static int getV3()
  {
    return VERSION[2];
  }
}
