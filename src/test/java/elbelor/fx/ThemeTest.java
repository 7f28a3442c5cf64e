/*
 * Checks ThemeManager: a theme id is trimmed and lower-cased, and it picks the dark or light flags
 * and the canvas text colour. Applying the theme to a scene twice leaves a single stylesheet. The
 * JavaFX toolkit is started first, because a Scene is built.
 */
package elbelor.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The active theme id picks its CSS (with its canvas colours) and applies once to a scene. */
class ThemeTest {
  @AfterEach
  void legacy() {
    // The active theme id is static, so it is reset to the legacy theme to keep later tests
    // independent.
    ThemeManager.setActiveThemeId(ThemeManager.LEGACY_ID);
  }

  @Test
  void activeThemeAppliesItsCss() {
    try {
      // Platform.startup throws IllegalStateException when the toolkit is already running, and the
      // catch ignores it.
      Platform.startup(() -> { });
    } catch (IllegalStateException alreadyStarted) {
      // started by another test class
    }
    assertTrue(ThemeManager.getThemeInfos().size() >= 5);
    ThemeManager.setActiveThemeId(" Dark ");
    // Padding and case are dropped: " Dark " becomes "dark".
    assertEquals("dark", ThemeManager.getActiveThemeId());
    assertTrue(ThemeManager.isDark());
    assertEquals(Color.web("#ffffff"), ThemeManager.getCanvasTextColor());
    Scene scene = new Scene(new Pane());
    ThemeManager.applyTheme(scene);
    ThemeManager.applyTheme(scene);
    // The second apply adds no duplicate stylesheet.
    assertEquals(1, scene.getStylesheets().size());
    assertTrue(scene.getStylesheets().get(0).endsWith("theme_dark.css"));
    ThemeManager.setActiveThemeId("light");
    assertFalse(ThemeManager.isDark());
    assertTrue(ThemeManager.isLightBackground());
  }
}
