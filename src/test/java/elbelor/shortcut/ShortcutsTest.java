/*
 * Works on the shared Shortcuts singleton and its Config-backed store. It checks the toolbar
 * defaults, refusal of a key already used in the same group, and tooltip text. It also checks that
 * a stored swap of Select and Pan survives load(). The second test leaves Select on F2 and Pan on
 * F4, which is the state the first test assumes whichever runs first.
 */
package elbelor.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;

/** Registry defaults, conflicts and the tooltip text the toolbar shows. */
class ShortcutsTest {
  @Test
  void defaultsConflictsAndTooltips() {
    // The registry is a singleton, so changes made by one test remain for the next.
    Shortcuts sc = Shortcuts.getInstance();
    // Zoom Fit's default is Shift+F3; the tooltip check below shows the fourth flag is Shift.
    assertEquals(new Hotkey(KeyCode.F3, false, false, true), sc.getShortcut(Shortcuts.Group.TOOLBAR, "Zoom Fit").getKeycode());
    // The toolbar group has 11 shortcuts, the annotation tools included.
    assertEquals(11, sc.getShortcuts(Shortcuts.Group.TOOLBAR).size());
    // the annotation tools are toolbar items (stored under mView/toolbar)
    assertEquals(Shortcuts.Group.TOOLBAR, sc.getShortcut(Shortcuts.Group.TOOLBAR, "Annotation Line").getGroup());
    // F2 belongs to "Select": moving "Pan" there is refused and Pan keeps F4; the same key in another group is fine
    assertTrue(sc.isDuplicated(Shortcuts.Group.TOOLBAR, new Hotkey(KeyCode.F2), sc.getShortcut(Shortcuts.Group.TOOLBAR, "Pan")));
    assertFalse(sc.changeShortcutKey(Shortcuts.Group.TOOLBAR, "Pan", new Hotkey(KeyCode.F2)));
    assertEquals(new Hotkey(KeyCode.F4), sc.getShortcut(Shortcuts.Group.TOOLBAR, "Pan").getKeycode());
    // A null item means no shortcut is excluded, and F2 is still free in the SMARTREPORT group.
    assertFalse(sc.isDuplicated(Shortcuts.Group.SMARTREPORT, new Hotkey(KeyCode.F2), null));
    assertTrue(Shortcuts.appendShortcutToTooltip(Shortcuts.Group.TOOLBAR, "Zoom Fit", "Fit").contains("Shift+F3"));
    // A name with no shortcut leaves the tooltip exactly as given.
    assertEquals("Fit", Shortcuts.appendShortcutToTooltip(Shortcuts.Group.TOOLBAR, "No such", "Fit"));
  }

  @Test
  void storedSwapOfTwoKeysSurvivesLoad() {
    Shortcuts sc = Shortcuts.getInstance();
    Config cfg = Config.getInstance();
    // Stored keys live at common/shortcut/<group>/<name>.
    String root = "common/shortcut/" + Shortcuts.Group.TOOLBAR + "/";
    cfg.setString(root + "Select", "F4");
    cfg.setString(root + "Pan", "F2");
    // After the swap each key appears once, so load() takes both stored values even though each
    // one was the other's default.
    sc.load();
    assertEquals(new Hotkey(KeyCode.F4), sc.getShortcut(Shortcuts.Group.TOOLBAR, "Select").getKeycode());
    assertEquals(new Hotkey(KeyCode.F2), sc.getShortcut(Shortcuts.Group.TOOLBAR, "Pan").getKeycode());
    // Writing the defaults back and loading again leaves the registry as the other test expects.
    cfg.setString(root + "Select", "F2");
    cfg.setString(root + "Pan", "F4");
    sc.load();
    assertEquals(new Hotkey(KeyCode.F2), sc.getShortcut(Shortcuts.Group.TOOLBAR, "Select").getKeycode());
  }
}
