package elbelor.vm;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * Ruler hover-tracker helpers: a small yellow caret with a dark halo drawn
 * across a ruler axis at the mouse position.
 */
public final class RulerHover {

	/**
	 * Half-length of the caret (px): it spans +/- CARET_HALF_LEN across the
	 * ruler axis, i.e. 10px long.
	 */
	public static final double CARET_HALF_LEN = 5;

	// yellow core; a 3px dark halo underneath keeps it visible when the
	// image behind is itself yellow/bright.
	private static final Color CARET_CORE = Color.web("#FFD54F");
	private static final Color CARET_HALO = Color.BLACK;

	private RulerHover() {
	}

	/**
	 * Add the halo+core caret segment from (x1,y1) to (x2,y2) to target.
	 * Both lines are mouse-transparent so the caret never takes mouse events.
	 */
	public static void addCaretLine(List<Node> target, double x1, double y1, double x2, double y2) {
		Line halo = new Line(x1, y1, x2, y2);
		halo.setStroke(CARET_HALO);
		halo.setStrokeWidth(3.0d);
		halo.setMouseTransparent(true);
		Line core = new Line(x1, y1, x2, y2);
		core.setStroke(CARET_CORE);
		core.setStrokeWidth(1.5d);
		core.setMouseTransparent(true);
		// The halo is added first, so the thinner core draws on top of it.
		target.add(halo);
		target.add(core);
	}

	/**
	 * Both ends are inclusive and may be given in either order.
	 */
	public static boolean inRange(double pos, double a, double b) {
		return pos >= Math.min(a, b) && pos <= Math.max(a, b);
	}

	/**
	 * Caret segment (x1,y1,x2,y2) at mouseX on the x axis line whose extent
	 * is [start,end], drawn perpendicular to the axis (CARET_HALF_LEN each
	 * side of axisY). Returns null when mouseX is outside the axis range.
	 */
	public static double[] xAxisCaret(double mouseX, double axisY, double start, double end) {
		boolean isRange = inRange(mouseX, start, end);
		if (!isRange)
			return null;

		// The result is (x1, y1, x2, y2), a vertical segment through mouseX that is 10px long,
		// centred on the axis.
		return new double[] { mouseX, axisY - CARET_HALF_LEN, mouseX, axisY + CARET_HALF_LEN };
	}

	/**
	 * Caret segment at mouseY on the y axis, spanning +/- CARET_HALF_LEN
	 * horizontally around axisX, or null outside the axis range.
	 */
	public static double[] yAxisCaret(double mouseY, double axisX, double start, double end) {
		boolean isRange = inRange(mouseY, start, end);
		if (!isRange)
			return null;
		// The result is a horizontal segment through mouseY, 10px long, centred on axisX.
		return new double[] { axisX - CARET_HALF_LEN, mouseY, axisX + CARET_HALF_LEN, mouseY };
	}

}
