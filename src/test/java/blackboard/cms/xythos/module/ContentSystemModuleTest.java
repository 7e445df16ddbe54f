/*
 * Pins the range that ContentSystemModule.supportsVersion accepts: 7.1 up to patch 37 and 7.2 up
 * to patch 70. It refuses 7.1.38, 7.2.71, a negative patch, 7.3 and 6.2.
 */
package blackboard.cms.xythos.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContentSystemModuleTest
{
  @Test
  void supportsVersionAcceptsOnly71And72UpToTheirLastPatch()
  {
    ContentSystemModule l_module = new ContentSystemModule();
    assertTrue(l_module.supportsVersion(7, 1, 0));
    assertTrue(l_module.supportsVersion(7, 1, 37));
    assertFalse(l_module.supportsVersion(7, 1, 38));
    assertTrue(l_module.supportsVersion(7, 2, 70));
    assertFalse(l_module.supportsVersion(7, 2, 71));
    assertFalse(l_module.supportsVersion(7, 2, -1));
    assertFalse(l_module.supportsVersion(7, 3, 0));
    assertFalse(l_module.supportsVersion(6, 2, 0));
  }
}
