package elbelor.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Fit and zoom geometry, and the two fit hooks a viewport may override. */
class CoordinateFitTest {
  private static Coordinate coord(boolean contain, double override) {
    Coordinate c = new Coordinate() {
      @Override
      protected boolean isFitContainOnOverflow() {
        return contain;
      }

      @Override
      protected double getFitZoomOverride() {
        return override;
      }
    };
    c.setDest(800, 800);
    c.setSourceDimension(1000, 500, false);
    return c;
  }

  @Test
  void fitPicksTheBindingSideAndHonoursTheHooks() {
    Coordinate c = coord(false, 0);
    c.fit(false);
    assertEquals(0.8, c.getZoomRate(), 1e-9);
    assertEquals(400, c.getZoomedHeight(), 1e-9);
    // vertical-only fit overflows horizontally (1.6) unless contain-on-overflow keeps it whole
    c.fit(true);
    assertEquals(1.6, c.getZoomRate(), 1e-9);
    Coordinate contain = coord(true, 0);
    contain.fit(true);
    assertEquals(0.8, contain.getZoomRate(), 1e-9);
    // an override replaces the fit zoom, clamped to the zoom limits, and resets the pan
    Coordinate over = coord(false, 2.5);
    over.setPan(30, 20);
    over.fit(false);
    assertEquals(2.5, over.getZoomRate(), 1e-9);
    assertEquals(0, over.getPanX(), 1e-9);
    Coordinate big = coord(false, 50);
    big.fit(false);
    assertEquals(10.0, big.getZoomRate(), 1e-9);
    // zoom is clamped to [0.1, 10]
    c.zoom(0.01);
    assertEquals(0.1, c.getZoomRate(), 1e-9);
  }
}
