/*
 * Splits a rectangle given by origin dx, dy and size dw, dh into four rectangles arranged
 * according to the MPRCELL_TYPE value, then passes the negated gap to Inflate on each one. genRcs
 * is the entry point: it computes quarter-size side strips, hands a shared list to one private
 * generator that appends four rectangles, and applies the gap step last so every layout gets it
 * alike. The cellright flag moves the side strip to the right edge for the orthogonal and vertical
 * ladder layouts.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.List;

import elbelor.geom.Rectangle;

class MprGridLayoutHandler {
    /**
     * Fixed at construction and used as the negated Inflate argument for every rectangle produced.
     */
    private final double gap;

    MprGridLayoutHandler(double gap) {
        this.gap = gap;
    }

    /**
     * Switching on a null celltype throws NullPointerException. Each call returns a new list of
     * four rectangles in the order the chosen generator appends them, so index positions carry
     * meaning.
     */
    List<Rectangle> genRcs(LayoutCellMprBase.MPRCELL_TYPE celltype, double dx, double dy, double dw, double dh, boolean cellright) {
        List<Rectangle> rcs = new ArrayList<>();
        // Side strips take a quarter of each dimension: for dw 400 and dh 200, sidew is 100 and
        // sideh is 50.
        double sidew = dw / 4.0;
        double sideh = dh / 4.0;

        switch (celltype) {
            case MPR_QUAD:
                generateQuadRectangles(rcs, dx, dy, dw, dh);
                break;
            case MPR_ORTH:
                generateOrthogonalRectangles(rcs, dx, dy, dw, dh, sidew, sideh, cellright);
                break;
            case MPR_LADV:
                generateVerticalLadderRectangles(rcs, dx, dy, dw, dh, sidew, cellright);
                break;
            case MPR_LADH:
                generateHorizontalLadderRectangles(rcs, dx, dy, dw, dh, sideh);
                break;
            case MPR_FULL:
                generateFullRectangles(rcs, dx, dy, dw, dh);
                break;
            default:
                generateDefaultRectangles(rcs, dx, dy, dw, dh, sidew, sideh);
                break;
        }
        // Runs after the switch so the gap step happens once for every branch, including the four
        // copies from MPR_FULL.
        applyGapToRectangles(rcs);
        return rcs;
    }

    /**
     * Two by two grid in row-major order: top-left, top-right, bottom-left, bottom-right, each
     * half the width and height.
     */
    private void generateQuadRectangles(List<Rectangle> rcs, double dx, double dy, double dw, double dh) {
        Rectangle rc0 = new Rectangle(dx, dy, dw / 2, dh / 2);
        Rectangle rc1 = new Rectangle(dx + dw / 2, dy, dw / 2, dh / 2);
        Rectangle rc2 = new Rectangle(dx, dy + dh / 2, dw / 2, dh / 2);
        Rectangle rc3 = new Rectangle(dx + dw / 2, dy + dh / 2, dw / 2, dh / 2);
        rcs.add(rc0);
        rcs.add(rc1);
        rcs.add(rc2);
        rcs.add(rc3);
    }

    private void generateOrthogonalRectangles(List<Rectangle> rcs, double dx, double dy, double dw, double dh, double sidew, double sideh, boolean cellright) {
        // Without cellright the side column sits at the left; with dw 400 and dh 200, rc0 starts
        // at dx + 100 with size 300 by 150, rc1 is the 100 by 150 column, and rc2 and rc3 form the
        // 50-high bottom strip.
        if (!cellright) {
            Rectangle rc0 = new Rectangle(dx + sidew, dy, dw - sidew, dh - sideh);
            Rectangle rc1 = new Rectangle(dx, dy, sidew, dh - sideh);
            Rectangle rc2 = new Rectangle(dx + sidew, dy + dh - sideh, dw - sidew, sideh);
            Rectangle rc3 = new Rectangle(dx, dy + dh - sideh, sidew, sideh);
            rcs.add(rc0);
            rcs.add(rc1);
            rcs.add(rc2);
            rcs.add(rc3);
        } else {
            Rectangle rc0 = new Rectangle(dx, dy, dw - sidew, dh - sideh);
            Rectangle rc1 = new Rectangle(dx + dw - sidew, dy, sidew, dh - sideh);
            Rectangle rc2 = new Rectangle(dx, dy + dh - sideh, dw - sidew, sideh);
            Rectangle rc3 = new Rectangle(dx + dw - sidew, dy + dh - sideh, sidew, sideh);
            rcs.add(rc0);
            rcs.add(rc1);
            rcs.add(rc2);
            rcs.add(rc3);
        }
    }

    private void generateVerticalLadderRectangles(List<Rectangle> rcs, double dx, double dy, double dw, double dh, double sidew, boolean cellright) {
        if (!cellright) {
            Rectangle rc0 = new Rectangle(dx + sidew, dy, dw - sidew, dh);
            // The side column is cut into three equal stacked cells; for dh 300 they start at dy,
            // dy + 100 and dy + 200, each 100 high.
            Rectangle rc1 = new Rectangle(dx, dy, sidew, dh / 3.0);
            Rectangle rc2 = new Rectangle(dx, dy + dh / 3.0, sidew, dh / 3.0);
            Rectangle rc3 = new Rectangle(dx, dy + dh * 2.0 / 3.0, sidew, dh / 3.0);
            rcs.add(rc0);
            rcs.add(rc1);
            rcs.add(rc2);
            rcs.add(rc3);
        } else {
            Rectangle rc0 = new Rectangle(dx, dy, dw - sidew, dh);
            Rectangle rc1 = new Rectangle(dx + dw - sidew, dy, sidew, dh / 3.0);
            Rectangle rc2 = new Rectangle(dx + dw - sidew, dy + dh / 3.0, sidew, dh / 3.0);
            Rectangle rc3 = new Rectangle(dx + dw - sidew, dy + dh * 2.0 / 3.0, sidew, dh / 3.0);
            rcs.add(rc0);
            rcs.add(rc1);
            rcs.add(rc2);
            rcs.add(rc3);
        }
    }

    /**
     * Ignores cellright: the main area always fills the top, and the bottom strip of height sideh
     * is divided into thirds of dw.
     */
    private void generateHorizontalLadderRectangles(List<Rectangle> rcs, double dx, double dy, double dw, double dh, double sideh) {
        Rectangle rc0 = new Rectangle(dx, dy, dw, dh - sideh);
        Rectangle rc1 = new Rectangle(dx, dy + dh - sideh, dw / 3.0, sideh);
        Rectangle rc2 = new Rectangle(dx + dw / 3.0, dy + dh - sideh, dw / 3.0, sideh);
        Rectangle rc3 = new Rectangle(dx + dw * 2.0 / 3.0, dy + dh - sideh, dw / 3.0, sideh);
        rcs.add(rc0);
        rcs.add(rc1);
        rcs.add(rc2);
        rcs.add(rc3);
    }

    /**
     * Four separate objects with identical bounds covering the whole area, so the gap step adjusts
     * each one independently.
     */
    private void generateFullRectangles(List<Rectangle> rcs, double dx, double dy, double dw, double dh) {
        Rectangle rc0 = new Rectangle(dx, dy, dw, dh);
        Rectangle rc1 = new Rectangle(dx, dy, dw, dh);
        Rectangle rc2 = new Rectangle(dx, dy, dw, dh);
        Rectangle rc3 = new Rectangle(dx, dy, dw, dh);
        rcs.add(rc0);
        rcs.add(rc1);
        rcs.add(rc2);
        rcs.add(rc3);
    }

    /**
     * Same geometry as the left-sided orthogonal case but in a different order: the bottom strip
     * beside the main area comes second and the side column third.
     */
    private void generateDefaultRectangles(List<Rectangle> rcs, double dx, double dy, double dw, double dh, double sidew, double sideh) {
        Rectangle rc0 = new Rectangle(dx + sidew, dy, dw - sidew, dh - sideh);
        Rectangle rc1 = new Rectangle(dx + sidew, dy + dh - sideh, dw - sidew, sideh);
        Rectangle rc2 = new Rectangle(dx, dy, sidew, dh - sideh);
        Rectangle rc3 = new Rectangle(dx, dy + dh - sideh, sidew, sideh);
        rcs.add(rc0);
        rcs.add(rc1);
        rcs.add(rc2);
        rcs.add(rc3);
    }

    private void applyGapToRectangles(List<Rectangle> rcs) {
        for (Rectangle rect : rcs) {
            rect.Inflate(-gap, -gap);
        }
    }
}
