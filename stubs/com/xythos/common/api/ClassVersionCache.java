/* Stand-in for the document engine's registry of loaded class revisions, written from its callers in src/main/java. */
package com.xythos.common.api;

import java.util.ArrayList;
import java.util.List;

public final class ClassVersionCache
{
  private static final List<String> CLASSES = new ArrayList<String>();

  private ClassVersionCache()
  {
  }

  public static synchronized void addClass(String p_revision)
  {
    CLASSES.add(p_revision);
  }
}
