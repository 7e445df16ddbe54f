/* Stand-in for the document engine's settable value of the install model, written from its callers in src/main/java. */
package com.xythos.common.api;

/** One settable value; reading it before it is set (or after it is set to null) fails. */
public class Value
{
  private final String _name;
  private String _value;

  public Value(String p_name)
  {
    _name = p_name;
  }

  public void setValue(String p_value)
  {
    _value = p_value;
  }

  public String getValue() throws NoValueException
  {
    if (_value == null)
    {
      throw new NoValueException("No value set for " + _name);
    }
    return _value;
  }

  /** The value, or null when it is unset. */
  public String get()
  {
    return _value;
  }
}
