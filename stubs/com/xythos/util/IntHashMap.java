/* Stand-in for the document engine's map keyed by int, written from its callers in src/main/java. */
package com.xythos.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntHashMap
{
  private final Map<Integer, Object> _map;

  public IntHashMap(int p_capacity)
  {
    _map = new LinkedHashMap<Integer, Object>(Math.max(p_capacity, 1));
  }

  public int size()
  {
    return _map.size();
  }

  public Object get(int p_key)
  {
    return _map.get(p_key);
  }

  public Object put(int p_key, Object p_value)
  {
    return _map.put(p_key, p_value);
  }

  public IntEnumeration keys()
  {
    final Iterator<Integer> l_keys = _map.keySet().iterator();
    return new IntEnumeration()
    {
      public boolean hasMoreElements()
      {
        return l_keys.hasNext();
      }

      public int nextElement()
      {
        return l_keys.next();
      }
    };
  }
}
