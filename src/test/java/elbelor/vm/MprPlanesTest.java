package elbelor.vm;

import static elbelor.vm.FxTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.geom.Rectangle;
import elbelor.mod.StudyModel;

/** The MPR volume of a loaded series, the QUAD planes and a section-line click moving the other planes. */
class MprPlanesTest {
  private LayoutViewModel3d vm;

  @AfterEach
  void close() throws Exception {
    if (vm != null) FxTestSupport.closeAll(vm);
  }

  @TempDir
  Path tmp;

  @Test
  void quadShowsThreePlanesAndClickMovesSections() throws Exception {
    FxTestSupport.start();
    StudyModel smo = LayoutViewModel3d.loadFolder(TestSeries.write(tmp.resolve("s").toFile()));
    assertNotNull(smo);
    ViewportMpr mvp = LayoutViewModel3d.buildMpr(smo, 3, null);
    assertNotNull(mvp);
    // spacing and thickness come from the data set; the volume keeps the series' physical size
    assertEquals(0.5, mvp.getPixelSpacingX(), 1e-9);
    assertEquals(1.5, mvp.getSliceThickness(), 1e-9);
    // the volume keeps the series' physical proportions (x 32 mm, y 24 mm, z 45 mm)
    assertEquals(32.0 / 24.0, (double) mvp.getXlen() / mvp.getYlen(), 0.1);
    assertEquals(45.0 / 32.0, (double) mvp.getZlen() / mvp.getXlen(), 0.1);
    // rulers and section positions use the scale the slices are cut with
    assertEquals(TestSeries.W * 0.5 * mvp.getResampleScaleCompat(), mvp.getXlen(), 1);

    vm = new LayoutViewModel3d(null);
    vm.setCellType(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD);
    LayoutCellMpr cell = FxTestSupport.show(vm, smo, mvp);
    FxTestSupport.settle();
    fx(() -> {
      for (int order = 0; order < 3; order++) {
        assertNotNull(cell.getIv(order).getImage(), "plane " + order);
      }
      return null;
    });
    int x0 = mvp.getXpos(), y0 = mvp.getYpos(), z0 = mvp.getZpos();
    // a click in the XY plane moves the YZ (x) and ZX (y) planes, not z
    Rectangle rc = cell.getPlaneRcs().get(cell.getPlaneOrderXy());
    double cy = rc.y + (rc.h + LayoutCellCaption.getCaptionHeight()) / 2;
    fx(() -> cell.setSectionPos(rc.x + rc.w / 2 - 40, cy - 30, true));
    assertNotEquals(x0, mvp.getXpos());
    assertNotEquals(y0, mvp.getYpos());
    assertEquals(z0, mvp.getZpos());
    assertTrue(mvp.getXpos() < x0 && mvp.getYpos() < y0);
    // the re-cut slices keep the resampled spacing (capture rulers read it)
    assertEquals(1 / mvp.getResampleScaleCompat(), mvp.getVpYz().getPixelSpacingX(), 1e-9);
  }

  /** Stack bounds, key steps and the caption slider of a plane that is not selected (it moves its own plane). */
  @Test
  void stackNavigationInTheCell() throws Exception {
    FxTestSupport.start();
    StudyModel smo = LayoutViewModel3d.loadFolder(TestSeries.write(tmp.resolve("n").toFile()));
    ViewportMpr mvp = LayoutViewModel3d.buildMpr(smo, 3, null);
    vm = new LayoutViewModel3d(null);
    LayoutCellMpr cell = FxTestSupport.show(vm, smo, mvp);
    int zlen = mvp.getZlen();
    fx(() -> {
      cell.last();
      assertEquals(zlen - 1, mvp.getZpos());
      cell.next();
      assertEquals(zlen - 1, mvp.getZpos());
      cell.first();
      cell.prev();
      assertEquals(0, mvp.getZpos());
      assertTrue(cell.onKeyDn(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.RIGHT, true, false, false, false)));
      assertEquals(10, mvp.getZpos());
      // the ZX caption slider at 0 moves y, the XY plane keeps its slice
      int y = mvp.getYpos();
      vm.stackPos(cell, 0.0, cell.getPlaneOrderZx());
      assertEquals(0, mvp.getYpos());
      assertNotEquals(y, 0);
      assertEquals(10, mvp.getZpos());
      return null;
    });
    // the caption's first button during playback stops the playback on the first image
    fx(() -> {
      vm.stackAniRun(cell);
      return null;
    });
    Thread.sleep(200);
    fx(() -> {
      vm.stackAniFirst(cell);
      return null;
    });
    Thread.sleep(300);
    FxTestSupport.settle();
    assertEquals(0, (int) fx(cell::getStackImgPos));
  }
}
