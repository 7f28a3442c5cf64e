/*
 * A line whose look and behaviour depend on editability: editable segments are solid, 2.0 wide and
 * act like AmLine, while read-only ones are dashed, 1.0 wide and ignore dragging and selection.
 * Its label shows text supplied through setMeasureText instead of a computed length.
 */
package elbelor.ams;

import javafx.scene.paint.Color;

public class AmLine4Seg3D extends AmLine {
	protected boolean editable = true;
	protected boolean measureVisible = false;
	
	/**
	 * Hides AmLine.color; its initializer runs after super() but before the constructor body, so
	 * setColor below receives this colour.
	 */
	protected Color color = AmGlobal.getInstance().getAmColor4Seg3D();

	protected L4S3D_STYLE style = L4S3D_STYLE.NORMAL;

	// constructors
	
	public AmLine4Seg3D(boolean editable) {
		super();
		setEditable(editable);
		if (isEditable()) {
			setColor(color);
			setLineStyle(AmGlobal.AM_LINE_STYLE.SOLID);
			setLineWidth(2.0);
		} else {
			setColor(color);
			setLineStyle(AmGlobal.AM_LINE_STYLE.BROKEN1);
			setLineWidth(1.0);
		}
	}

	/********** some customized implements ***********/
	
	public void setMeasureText(String val, L4S3D_STYLE style) {
		// The label is shown only for an editable segment with non-blank text.
		measureVisible = editable && val != null && !val.isBlank();
		dimensionText.setText(val == null ? "" : val);
		this.style = style;
	}
	
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	@Override
	public void move(double x, double y) {
		if (!isEditable()) {
			return;
		}
		super.move(x,y);
	}
	@Override
	public void select() {
		if (!isEditable()) {
			deselect();
			return;
		}
		super.select();
	}
	@Override
	public boolean select(double x, double y) {
		if (!isEditable()) {
			deselect();
			return false;
		}
		return super.select(x, y);
	}

	// internally needed
	@Override
	protected void resetDimText() {
		final double OFFSET_X = 10.0;
		final double OFFSET_Y = 20.0;
		
		double x1,y1,x2,y2;
		x1 = line.getStartX();
		y1 = line.getStartY();
		x2 = line.getEndX();
		y2 = line.getEndY();

		// The label goes near the endpoint with the larger x, or on a vertical segment the lower
		// one on screen: (5,30)-(5,80) puts it at (15,100).
		double ox = x1;
		double oy = y1;
		if (x1 < x2) {
			ox = x2;
			oy = y2;
		}
		else if (x1 == x2) {
			ox = x1;
			oy = Math.max(y1, y2);
		}
		dimensionText.setLayoutX(ox + OFFSET_X);
		dimensionText.setLayoutY(oy + OFFSET_Y);

		// visibility check
		dimensionText.setVisible(measureVisible);
	}
	
	// Definitions of internally used values
	public enum L4S3D_STYLE {
		NORMAL,
		LONGEST,
		SHORTEST
	}
}
