/* Stand-in for the document engine's installer message bundle, written from its callers in src/main/java. */
package com.xythos.installer.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle
{
  private final ResourceBundle _bundle;

  public MessageBundle(ResourceBundle p_bundle)
  {
    _bundle = p_bundle;
  }

  /** The message for the key, or the key itself when the bundle has none. */
  public String getString(String p_key)
  {
    try
    {
      return _bundle.getString(p_key);
    }
    catch (MissingResourceException e)
    {
      return p_key;
    }
  }

  public String getFormattedString(String p_key, Object[] p_args)
  {
    return MessageFormat.format(getString(p_key), p_args);
  }
}
