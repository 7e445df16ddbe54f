/* Stand-in for the document engine's enumeration of int keys, written from its callers in src/main/java. */
package com.xythos.util;

public interface IntEnumeration
{
  boolean hasMoreElements();

  int nextElement();
}
