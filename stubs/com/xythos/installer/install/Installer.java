/* Stand-in for the document engine's schema installer base, written from its callers in src/main/java. */
package com.xythos.installer.install;

public abstract class Installer
{
}
