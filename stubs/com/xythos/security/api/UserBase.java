/* Stand-in for the document engine's user principal type, written from its callers in src/main/java. */
package com.xythos.security.api;

/** A user principal; its SQL helper is looked up by this type's name. */
public interface UserBase
{
}
