/*
 * Checks that ValidationUtil.validatePassword follows the rule list in common/passwordRegex and
 * returns the same entry as PopConfigUserController.checkPasswordRegex for a set of sample
 * passwords. The key is emptied after each test so that later tests see no rule.
 */
package elbelor.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.ctr.PopConfigUserController;

/** The password rule of NewUserDialog / PopChangePassword is the one of the user management screen (common/passwordRegex). */
class ValidationUtilTest {

  @AfterEach
  void reset() {
    Config.getInstance().setString("common/passwordRegex", "");
  }

  @Test
  void passwordRuleFollowsConfigAndMatchesUserManagement() {
    Config.getInstance().setString("common/passwordRegex", "lengthOver8,upperAndLower,number,specialSymbol");
    assertTrue(ValidationUtil.validatePassword("Mview2024!").getKey());
    AbstractMap.SimpleEntry<Boolean, String> weak = ValidationUtil.validatePassword("mview");
    assertFalse(weak.getKey());
    // mview breaks the length, upper-case and number rules at once, and the message names each
    // broken rule, not just the first.
    assertTrue(weak.getValue().contains("length") && weak.getValue().contains("upper") && weak.getValue().contains("Number"));
    for (String pw : new String[] {"Mview2024!", "mview", "MVIEW2024!", "Mview2024", "Mv1!"}) {
      // The entries are compared with equals, so both the boolean and the message text must match;
      // the third argument names the failing password.
      assertEquals(PopConfigUserController.checkPasswordRegex(pw), ValidationUtil.validatePassword(pw), pw);
    }

    Config.getInstance().setString("common/passwordRegex", "number");
    assertTrue(ValidationUtil.validatePassword("a1").getKey());
    // With only number active, a two-character password passes and ten letters fail, so no length
    // rule is added on its own.
    assertFalse(ValidationUtil.validatePassword("abcdefghij").getKey());

    Config.getInstance().setString("common/passwordRegex", "");
    // An empty rule list accepts any password, even a single character.
    assertTrue(ValidationUtil.validatePassword("x").getKey());
  }
}
