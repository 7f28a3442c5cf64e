package elbelor.vm;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.fx.MyFxGui;
import elbelor.geom.Rectangle;
import elbelor.geom.Size;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ruler {
	public enum RULER_DRAW_TYPE {
		dot,
		line
	};

    protected enum RULER_SHADOW_TYPE {
        none,           // no shadow.
        singleLine,     // single shadow line.
        doubleLine      // Double shadow line.
    }

	private final Rectangle dstRc = new Rectangle(0d, 0d, 100d, 100d);
    private final RULER_SHADOW_TYPE drawShadow = RULER_SHADOW_TYPE.singleLine;
    private final double gapShadow = 1.0d;
    private final Color colorShadow = Color.BLACK;
    private final Color colorShadow2 = Color.DIMGRAY;

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	RULER_DRAW_TYPE drawType = RULER_DRAW_TYPE.line;
    private double zoom = 1.d;
	// pixel spcing is mm, not cm.
    private double pixelSpacingX = 1.d;
    private double pixelSpacingY = 1.d;
    private String dimUnit = "mm";

	// Geometry of the last drawLineRuler() call, exposed through
	// getHoverXAxisY() etc. for the hover caret.
	private boolean geomValid = false;
	private double geomXAxisY, geomXStart, geomXEnd;   // X axis: axis y + x extent
	private double geomYAxisX, geomYStart, geomYEnd;   // Y axis: axis x + y extent

	public Ruler() {}

    public Ruler(double psx, double psy, String dimUnit) {
        this.pixelSpacingX = psx;
        this.pixelSpacingY = psy;
        this.dimUnit = dimUnit;
    }

	public Size getPixelSpace() {
        return new Size(pixelSpacingX, pixelSpacingY);
    }

	public void setPixelSpace(double w, double h) {
        this.pixelSpacingX = w;
        this.pixelSpacingY = h;
    }

    public String getDimUnit() {
        return dimUnit;
    }

	/**
	 * set Dimension unit. mm or cm.
	 *
	 * @param s dim unit string.
	 */
	public void setDimUnit(String s) {
        this.dimUnit = s;
    }

	public void resize(double w, double h) {
        this.dstRc.w = w;
		this.dstRc.h = h;
	}

    public void zoom(double z) {
		this.zoom = z;
	}

	public boolean hasHoverGeometry() { return geomValid; }
	public double getHoverXAxisY() { return geomXAxisY; }
	public double getHoverXStart() { return geomXStart; }
	public double getHoverXEnd() { return geomXEnd; }
	public double getHoverYAxisX() { return geomYAxisX; }
	public double getHoverYStart() { return geomYStart; }
	public double getHoverYEnd() { return geomYEnd; }

	/**
	 * Any draw type other than line falls back to the dot ruler.
	 */
	public void draw(List<Node> listNode, boolean bRightAlign) {
		switch(drawType) {
			case line:
				drawLineRuler(listNode, bRightAlign);
				break;

			default:
				drawDotRuler(listNode, bRightAlign);
				break;
		};
    }

    /**
     * Dot ruler with cm dots on both axes, plus mm dots when the cm count is at or below the
     * threshold. It clears geomValid and never sets it, so no hover geometry comes from this
     * ruler.
     */
    protected void drawDotRuler(List<Node> listNode, boolean bRightAlign) {
		double hx, hy, hw;   // pixels
		double vx, vy, vh;   // pixels
		geomValid = false;

		Font defaultFont = Font.font("Arial", FontWeight.NORMAL, 10d);

		double dw = dstRc.w;
		double dh = dstRc.h;

		final double LEFTBORDER = 50.0d;
        final double TOPBORDER = 50.0d;
        final double RIGHTBORDER = 50.0d;
        final double BOTTOMBORDER = 50.0d;

        final double RULER_GAP = 15.0d;
		final double DOT_SIZE_CM_SMALL = 2.0d;
        final double DOT_SIZE_MM_BIG = 1.5d;
        final double DOT_SIZE_MM_SMALL = 1.0d;
        final double TICK_LENGTH = 3.0d;

        final Color cmColor = Color.rgb(0, 255, 0);
        final Color mmColor = Color.MEDIUMSEAGREEN;

		double rw, rh;
		double pw, ph;
		double tw, th;
		int uw, uh;

		int hcp = 2, vcp = 2;     // cm count above which the label is shown in cm.

		// decide cm label threshold by display aspect.
		double aspect = dw / dh;
		// Tall views (aspect below 0.75) lower the horizontal threshold to 1 cm. Wide views (above
		// 1.33) lower the vertical one.
		if(aspect < 0.75)
		{
			hcp = 1; vcp = 2;
		}
		else if(aspect > 1.33)
		{
			hcp = 2; vcp = 1;
		}


        if(zoom > 0.d)
        {
            // Make Horizontal Ruler line.
			tw = (dw * 2) / 3;
			rw = tw / zoom * pixelSpacingX;
            // rw is mm unit.

			uw = (int)(rw / 10.0);      // cm counts.
            // Counts of 5 or more are rounded down to a multiple of 5, e.g. 17 cm becomes 15 cm.
            if(uw >= 5) uw = (uw / 5) * 5;
            if(uw < 1) uw = 1;

			// Example: spacing 0.5 mm at zoom 1 gives 20px per cm.
			pw = 10.0 / pixelSpacingX * zoom;             // 10 means cm, 1cm length by zoom
			hw = pw * uw;

            hx = dw/2 - hw / 2;
			hy = dh - RULER_GAP;

			// Top Bar of Horizontal Ruler.
			Line line = new Line(hx, hy, hx + pw /2, hy);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			line = new Line(hx + hw, hy, hx + hw - pw /2, hy);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			// Vertical two line of top bar of Horizontal Ruler.
			line = new Line(hx, hy-TICK_LENGTH, hx, hy+TICK_LENGTH);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			line = new Line(hx+hw, hy-TICK_LENGTH, hx+hw, hy+TICK_LENGTH);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			// vertical dot lines of Horizontal Ruler marks.
			vx=0.d;
			for(int i = 0; i <= uw; i ++) {
                vx = hx + pw * i;
				if(vx + RIGHTBORDER >= dstRc.x + dstRc.w || vx - LEFTBORDER <= dstRc.x) continue;

				Circle circle = new Circle(vx, hy, DOT_SIZE_CM_SMALL);
                circle.setFill(cmColor);
                listNode.add(circle);
            }

			// unit label of Horizontal Ruler, placed after the last cm mark.
            if(uw > hcp)
            {
				// After the loop, vx holds the position of the last mark (i = uw) whether or not
				// it was drawn, so the label follows that mark.
				if(vx + 60.0 + RIGHTBORDER >= dstRc.x + dstRc.w || vx + 10.0 - LEFTBORDER <= dstRc.x)
					;
				else {
					MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uw), vx + 7.0d, hy + 4.0d);
	                MyFxGui.shadowText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
				}
            }
            else
            {   // in case of showing mm unit.
                int uww = uw * 10;
				double ppw = 1.0 / pixelSpacingX * zoom;     // 1 means mm, 1mm length by zoom
				double vvx = 0.d;
				for (int i = 1; i < uww; i++) {
                    // Every tenth mm falls on a cm dot that is already drawn, and every fifth mm
                    // gets the bigger dot.
                    if (i % 10 == 0)
						continue;
                    vvx = hx + ppw * i;
					if(vvx + RIGHTBORDER >= dstRc.x + dstRc.w || vvx - LEFTBORDER <= dstRc.x) continue;

					double thickness = (i % 5 == 0) ? DOT_SIZE_MM_BIG : DOT_SIZE_MM_SMALL;

					Circle circle = new Circle(vvx, hy, thickness);
                    circle.setFill(mmColor);
					listNode.add(circle);
                }

				if(vx + 60.0 + RIGHTBORDER >= dstRc.x + dstRc.w || vx + 10.0 - LEFTBORDER <= dstRc.x)
					;
				else {
					MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uww), vx + 7.0d, hy + 4.0d);
	                MyFxGui.shadowText(listNode, defaultFont, mmColor, null, ptxt);
				}
            }

			// -------------------------------------------------------------
            // Make Vertical Ruler line.
			th = (dh * 2) / 3;
			rh = th / zoom * pixelSpacingY;

			uh = (int)(rh / 10.0);      // cm counts.
            if(uh >= 5) uh = (uh / 5) * 5;
            // As with the horizontal count, the vertical count is kept at 1 or more.
            if(uh < 1) uh = 1;

			ph = 10.0 / pixelSpacingY * zoom;
			vh = ph * uh;
            vy = dh/2 - vh / 2;
			vx = RULER_GAP; if(bRightAlign) vx = dw - RULER_GAP;

			// Left Bar of Vertical Ruler.
			line = new Line(vx, vy, vx, vy + ph/2);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			line = new Line(vx, vy+vh, vx, vy+vh - ph/2);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			// Horizontal two line of top bar of Vertical Ruler.
			line = new Line(vx-TICK_LENGTH, vy, vx+TICK_LENGTH, vy);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			line = new Line(vx-TICK_LENGTH, vy+vh, vx+TICK_LENGTH, vy+vh);
			line.setStroke(cmColor);
			line.setStrokeWidth(1.0d);
			listNode.add(line);

			// horizontal dot lines of Vertical Ruler marks.
			hy=0.d;
			for(int i = 0; i <= uh; i ++) {
                hy = vy + ph * i;
				if(hy + BOTTOMBORDER >= dstRc.y + dstRc.h || hy - TOPBORDER <= dstRc.y) continue;

				Circle circle = new Circle(vx, hy, DOT_SIZE_CM_SMALL);
                circle.setFill(cmColor);
                listNode.add(circle);
            }

			// unit label of Vertical Ruler, placed after the last cm mark.
			if(uh > vcp)
            {
				// As on the horizontal axis, hy holds the last mark position (i = uh) after the
				// loop, drawn or not.
				if(hy + 20.0 >= dstRc.y + dstRc.h || hy + 20.0 - TOPBORDER <= dstRc.y)
					;
				else {
					MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d cm", uh), vx, hy + 20.0d);
					MyFxGui.shadowVerticalText(listNode, defaultFont, cmColor, Color.BLACK, ptxt);
				}
			}
            else
            {   // in case of showing mm unit.
                int uhh = uh * 10;
                double pph = 1.0 / pixelSpacingY * zoom;
                double hhy = 0.d;
                for(int i = 1;i < uhh;i ++) {
                    if(i % 10 == 0) continue;
                    hhy = vy + pph * i;
					if(hhy + BOTTOMBORDER >= dstRc.y + dstRc.h || hhy - TOPBORDER <= dstRc.y) continue;

					double thickness = (i % 5 == 0) ? DOT_SIZE_MM_BIG : DOT_SIZE_MM_SMALL;

                    Circle circle = new Circle(vx, hhy, thickness);
                    circle.setFill(mmColor);
                    listNode.add(circle);
                }

				if(hy + 20.0 >= dstRc.y + dstRc.h || hy + 20.0 - TOPBORDER <= dstRc.y)
					;
				else {
					MyFxGui.PosText ptxt = new MyFxGui.PosText(String.format("%d mm", uhh), vx, hy + 20.0d);
					MyFxGui.shadowVerticalText(listNode, defaultFont, mmColor, null, ptxt);
				}
            }

        }
    }

	/**
	 * Smallest "nice" step (1,2,5)*10^k that is >= minUnits.
	 */
	static int niceStep(double minUnits) {
		// Example: minUnits 20 gives mag 10 and returns 20, 21 returns 50, and 51 returns 100.
		if (minUnits <= 1) return 1;
		// clamp so that mag * 10 below cannot overflow an int.
		if (minUnits > 1_000_000_000.0) return 1_000_000_000;
		int mag = 1;
		while (mag * 10 < minUnits) mag *= 10;
		if (1 * mag >= minUnits) return 1 * mag;
		if (2 * mag >= minUnits) return 2 * mag;
		if (5 * mag >= minUnits) return 5 * mag;
		return 10 * mag;
	}

	/**
	 * Minor step for a given major step: divide the major by 10/5/2 (only when
	 * it divides evenly and the resulting on-screen spacing is at least minPx).
	 * Returns 0 when the major step is not subdividable this way.
	 */
	static int subStep(int majorMm, double ppmm, double minPx) {
		// The finest division is tried first, so the densest readable sub step wins. Example:
		// major 20 at 2 px/mm gives 2 (4 px apart), while major 1 has no divisor and gives 0.
		for (int div : new int[] { 10, 5, 2 }) {
			if (majorMm % div != 0) continue;
			int cand = majorMm / div;
			if (cand >= 1 && cand * ppmm >= minPx) return cand;
		}
		return 0;
	}

	/**
	 * Do not change the shadow line length.
	 * Match with Stroke Width=1.0d always.
	 */
	private void add_line(List<Node> realNode, List<Node> shadowNode, double x1, double y1, double x2, double y2, double linewidth, Color color) {
		switch(drawShadow) {
			case none:
				break;

			case singleLine:
				// The shadow is shifted 1px right and down (2px for the outer line of doubleLine)
				// and is stroked at 1.0 whatever linewidth is.
				Line line = new Line(x1+1, y1+1, x2+1, y2+1);
				line.setStroke(colorShadow);
				line.setStrokeWidth(1.0d);
				shadowNode.add(line);
				break;

			case doubleLine:
				line = new Line(x1+2, y1+2, x2+2, y2+2);
				line.setStroke(colorShadow2);
				line.setStrokeWidth(1.0d);
				shadowNode.add(line);

				line = new Line(x1+1, y1+1, x2+1, y2+1);
				line.setStroke(colorShadow);
				line.setStrokeWidth(1.0d);
				shadowNode.add(line);
				break;
		}

		Line line = new Line(x1, y1, x2, y2);
		line.setStroke(color);
		line.setStrokeWidth(linewidth);
		realNode.add(line);
	}

	/**
	 * Line ruler: draws a horizontal and a vertical axis with major ticks in
	 * (1,2,5)*10^k mm steps chosen by zoom and pixel spacing, optional sub
	 * ticks, and labels where the last visible label carries the unit (cm or
	 * mm). Shadows are added below the real lines. Also records the axis
	 * geometry for the hover caret.
	 */
	protected void drawLineRuler(List<Node> listNode, boolean bRightAlign) {
		Font defaultFont = Font.font("Arial", FontWeight.NORMAL, 10d);
		final Color defaultStrokeColor = Color.MEDIUMSEAGREEN;

		List<Node> shadowNode = new ArrayList<>();
		List<Node> realNode = new ArrayList<>();
		geomValid = false;

		double dw = dstRc.w;
		double dh = dstRc.h;

		final double LEFTBORDER = 50.0d;
		final double TOPBORDER = 50.0d;
		final double RIGHTBORDER = 50.0d;
		final double BOTTOMBORDER = 50.0d;

		final double RULER_GAP = 15.0d;
		final double MAIN_WIDTH = 1.0d;
		final double SUB_WIDTH = 0.75d;
		// Sub ticks are drawn only when their on-screen spacing is at least
		// this many pixels.
		final double MM_SUBTICK_MIN_PX = 4.0d;
		final double CM_TICK_LEN = 6.0d;
		final double SUBTICK_5_LEN = 4.0d;   // sub tick at half of the major step
		final double SUBTICK_LEN = 2.5d;     // regular sub ticks
		// A major tick is drawn only when its spacing is at least this many
		// pixels: the label must not overlap its neighbour.
		final double MAJOR_MIN_PX = 40.0d;

		final Color cmColor = Color.rgb(0, 255, 0);

		// This guard keeps the divisions by ppmm and the niceStep argument finite. Returning here
		// adds no nodes and leaves geomValid false.
		if (zoom <= 0.d || pixelSpacingX <= 0.d || pixelSpacingY <= 0.d)
			return;

		// ---- X (horizontal) ruler ----
		double tw = (dw * 2) / 3;
		double rwMm = tw / zoom * pixelSpacingX;        // horizontal measure in mm
		double ppmm = 1.0 / pixelSpacingX * zoom;       // 1mm length in pixels (zoomed)

		// the major step must give a label enough pixels.
		int majorMm = niceStep(MAJOR_MIN_PX / ppmm);
		// sub step (major / 10, 5 or 2) only when still readable; 0 means none.
		int minorMm = subStep(majorMm, ppmm, MM_SUBTICK_MIN_PX);

		// The 2000 cap bounds both tick loops. At least one major is always kept, so the ruler can
		// be wider than two thirds of the view when a single step is already longer than that.
		// Example: dw=900, zoom 1, spacing 0.5 gives rwMm 300, ppmm 2, majorMm 20, 15 majors, hw
		// 600 and hx 150.
		int numMajor = (int) Math.min(2000L, (long) Math.floor(rwMm / majorMm));
		if (numMajor < 1) numMajor = 1;
		int spanMm = numMajor * majorMm;
		double hw = spanMm * ppmm;

		double hx = dw / 2 - hw / 2;
		double hy = dh - RULER_GAP;

		geomXAxisY = hy;
		geomXStart = hx;
		geomXEnd = hx + hw;

		// horizontal axis line
		add_line(realNode, shadowNode, hx, hy, hx + hw, hy, MAIN_WIDTH, defaultStrokeColor);

		// labels: major step drives the unit (>= 10mm -> cm, else mm);
		// the last visible label also carries the unit
		Color labelShadow = (drawShadow != RULER_SHADOW_TYPE.none) ? colorShadow : null;
		// Every nice step of 10 or more is a multiple of 10, so the cm value mm / unitDiv below is
		// always exact.
		boolean cmUnit = majorMm >= 10;
		int unitDiv = cmUnit ? 10 : 1;
		String unitStr = cmUnit ? "cm" : "mm";
		int lastVisMm = -1;
		// This first pass only finds the last major tick that passes the border test, so the
		// drawing pass can put the unit on that tick. It stays -1 when no tick is visible, and
		// then no label carries the unit.
		for (int k = 0; k <= numMajor; k++) {
			double mx = hx + ppmm * ((double) k * majorMm);
			// Ticks within 50px of the left or right edge of dstRc are skipped, together with
			// their labels.
			if (mx + RIGHTBORDER >= dstRc.x + dstRc.w || mx - LEFTBORDER <= dstRc.x)
				continue;
			lastVisMm = k * majorMm;
		}
		for (int k = 0; k <= numMajor; k++) {
			int mm = k * majorMm;
			double mx = hx + ppmm * mm;
			if (mx + RIGHTBORDER >= dstRc.x + dstRc.w || mx - LEFTBORDER <= dstRc.x)
				continue;
			add_line(realNode, shadowNode, mx, hy - CM_TICK_LEN, mx, hy + CM_TICK_LEN,
				MAIN_WIDTH, defaultStrokeColor);
			int val = mm / unitDiv;
			String s = (mm == lastVisMm) ? val + " " + unitStr : String.valueOf(val);
			MyFxGui.shadowText(realNode, defaultFont, cmColor, labelShadow,
				new MyFxGui.PosText(s, mx + 2.0d, hy + CM_TICK_LEN + 6.0d));
		}

		// sub ticks above the axis line
		if (minorMm > 0) {
			int numMinor = spanMm / minorMm;
			for (int j = 0; j <= numMinor; j++) {
				int mm = j * minorMm;
				// Multiples of the major step already have a full tick. The half-way point gets
				// the longer SUBTICK_5_LEN, e.g. major 20 with minor 2 gives longer ticks at 10,
				// 30, ...
				if (mm % majorMm == 0) continue;
				double mx = hx + ppmm * mm;
				if (mx + RIGHTBORDER >= dstRc.x + dstRc.w || mx - LEFTBORDER <= dstRc.x)
					continue;
				double len = (mm % majorMm) * 2 == majorMm ? SUBTICK_5_LEN : SUBTICK_LEN;
				add_line(realNode, shadowNode, mx, hy, mx, hy - len,
					SUB_WIDTH, defaultStrokeColor);
			}
		}

		// ---- Y (vertical) ruler ----
		double th = (dh * 2) / 3;
		double rhMm = th / zoom * pixelSpacingY;
		double ppmmY = 1.0 / pixelSpacingY * zoom;

		int majorMmY = niceStep(MAJOR_MIN_PX / ppmmY);
		int minorMmY = subStep(majorMmY, ppmmY, MM_SUBTICK_MIN_PX);

		int numMajorY = (int) Math.min(2000L, (long) Math.floor(rhMm / majorMmY));
		if (numMajorY < 1) numMajorY = 1;
		int spanMmY = numMajorY * majorMmY;
		double vh = spanMmY * ppmmY;

		double vy = dh / 2 - vh / 2;
		double vx = RULER_GAP; if (bRightAlign) vx = dw - RULER_GAP;

		geomYAxisX = vx;
		geomYStart = vy;
		geomYEnd = vy + vh;
		// Set only after both axes are stored, so a valid flag never comes with a half-updated
		// geometry.
		geomValid = true;

		add_line(realNode, shadowNode, vx, vy, vx, vy + vh, MAIN_WIDTH, defaultStrokeColor);

		// sub ticks and labels point inward, toward the image
		Color labelShadowY = (drawShadow != RULER_SHADOW_TYPE.none) ? colorShadow : null;
		// Sub ticks and the label column follow the axis side: a right-aligned axis draws them to
		// its left.
		double mmDirY = bRightAlign ? -1.0 : 1.0;
		double numX = bRightAlign ? (vx - CM_TICK_LEN - 18.0d) : (vx + CM_TICK_LEN + 3.0d);

		boolean cmUnitY = majorMmY >= 10;
		int unitDivY = cmUnitY ? 10 : 1;
		String unitStrY = cmUnitY ? "cm" : "mm";
		int lastVisMmY = -1;
		for (int k = 0; k <= numMajorY; k++) {
			double my = vy + ppmmY * ((double) k * majorMmY);
			if (my + BOTTOMBORDER >= dstRc.y + dstRc.h || my - TOPBORDER <= dstRc.y)
				continue;
			lastVisMmY = k * majorMmY;
		}
		for (int k = 0; k <= numMajorY; k++) {
			int mm = k * majorMmY;
			double my = vy + ppmmY * mm;
			if (my + BOTTOMBORDER >= dstRc.y + dstRc.h || my - TOPBORDER <= dstRc.y)
				continue;
			add_line(realNode, shadowNode, vx - CM_TICK_LEN, my, vx + CM_TICK_LEN, my,
				MAIN_WIDTH, defaultStrokeColor);
			int val = mm / unitDivY;
			String s = (mm == lastVisMmY) ? val + " " + unitStrY : String.valueOf(val);
			MyFxGui.shadowText(realNode, defaultFont, cmColor, labelShadowY,
				new MyFxGui.PosText(s, numX, my + 3.0d));
		}

		if (minorMmY > 0) {
			int numMinorY = spanMmY / minorMmY;
			for (int j = 0; j <= numMinorY; j++) {
				int mm = j * minorMmY;
				if (mm % majorMmY == 0) continue;
				double my = vy + ppmmY * mm;
				if (my + BOTTOMBORDER >= dstRc.y + dstRc.h || my - TOPBORDER <= dstRc.y)
					continue;
				double len = (mm % majorMmY) * 2 == majorMmY ? SUBTICK_5_LEN : SUBTICK_LEN;
				add_line(realNode, shadowNode, vx, my, vx + len * mmDirY, my,
					SUB_WIDTH, defaultStrokeColor);
			}
		}

		// Shadows go in first, so the real lines and labels, added later, paint over them.
		listNode.addAll(shadowNode);
		listNode.addAll(realNode);
	}
}
