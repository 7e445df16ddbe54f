/* Stand-in for the host platform's record id, written from its callers in src/main/java. */
package blackboard.persist;

/** A record's primary key; its external form is _<pk>_1. */
public class Id
{
  private final long _pk;

  public Id(long p_pk)
  {
    _pk = p_pk;
  }

  public long getPk()
  {
    return _pk;
  }

  public String toExternalString()
  {
    return "_" + _pk + "_1";
  }

  public static Id fromExternalString(String p_external)
  {
    if (!p_external.matches("_\\d+_1"))
    {
      throw new IllegalArgumentException("Not an id: " + p_external);
    }
    return new Id(Long.parseLong(p_external.substring(1, p_external.length() - 2)));
  }
}
