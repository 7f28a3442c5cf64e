/*
 * Tests how StageModeMgr resolves mouse and wheel modes from the stage mode, the chosen left tool,
 * modifier keys and the interaction profile set in config. A profile is switched by writing its
 * config key and then calling invalidateInteractionProfile on Global, so that the next resolve
 * reads the new key. The manager is a singleton, so after each test the profile, stage mode and
 * left tool go back to CLASSIC, SEL and DFT.
 */
package elbelor.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.interaction.InteractionProfileManager;
import elbelor.vm.StageModeMgr.Modifier;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vm.StageModeMgr.StageMode;

/** The mouse mode rules: the institution profile maps the default left drag; tools, modifiers and the slider override. */
class StageModeMgrTest {
  private final StageModeMgr smm = StageModeMgr.getInstance();

  @AfterEach
  void reset() {
    Config.getInstance().setString(InteractionProfileManager.ACTIVE_PROFILE_CONFIG_KEY, "CLASSIC");
    Global.getInstance().invalidateInteractionProfile();
    smm.setStageMode(StageMode.SEL);
    smm.setLeftMouseMode(MouseMode.DFT);
  }

  @Test
  void profileResolvesDefaultLeftDrag() {
    smm.setStageMode(StageMode.SEL);
    smm.setLeftMouseMode(MouseMode.DFT);
    Config.getInstance().setString(InteractionProfileManager.ACTIVE_PROFILE_CONFIG_KEY, "STANDARD");
    Global.getInstance().invalidateInteractionProfile();
    // Under STANDARD, in stage SEL with no tool, the default left drag resolves to BRT.
    assertEquals(MouseMode.BRT, smm.resolveLbDragMode(MouseMode.DFT));
    // a chosen tool and the annotation stage keep their own left button
    assertEquals(MouseMode.ZOOM, smm.resolveLbDragMode(MouseMode.ZOOM));
    smm.setStageMode(StageMode.AMS);
    // In the AMS stage DFT stays DFT even under STANDARD, and the left button counts as default.
    assertEquals(MouseMode.DFT, smm.resolveLbDragMode(MouseMode.DFT));
    assertTrue(smm.IsLeftMouseDefault(StageMode.AMS));
    smm.setStageMode(StageMode.SEL);
    Config.getInstance().setString(InteractionProfileManager.ACTIVE_PROFILE_CONFIG_KEY, "CLASSIC");
    Global.getInstance().invalidateInteractionProfile();
    // Under CLASSIC the default left drag is not remapped.
    assertEquals(MouseMode.DFT, smm.resolveLbDragMode(MouseMode.DFT));
  }

  @Test
  void modifiersAndSliderOverride() {
    EnumSet<Modifier> none = EnumSet.noneOf(Modifier.class), ctrl = EnumSet.of(Modifier.CTRL);
    // Ctrl makes the wheel zoom and no modifier makes it scroll; the right and middle buttons
    // default to BRT and PAN.
    assertEquals(StageModeMgr.WheelMode.ZOOM, smm.getWheelMode(ctrl));
    assertEquals(StageModeMgr.WheelMode.SCROLL, smm.getWheelMode(none));
    assertEquals(MouseMode.BRT, smm.getRightMouseMode(none));
    assertEquals(MouseMode.PAN, smm.getMiddleMouseMode(none));
    // the caption slider takes the left button while dragged, then the pan tool is back
    smm.setLeftMouseMode(MouseMode.PAN);
    // SRL set over the PAN tool wins even with Ctrl held. Setting DFT afterwards brings back PAN
    // rather than the default, so the left button is no longer default in SEL.
    smm.setLeftMouseMode(MouseMode.SRL);
    assertEquals(MouseMode.SRL, smm.getLeftMouseMode(ctrl));
    smm.setLeftMouseMode(MouseMode.DFT);
    assertEquals(MouseMode.PAN, smm.getLeftMouseMode(none));
    assertFalse(smm.IsLeftMouseDefault(StageMode.SEL));
  }
}
