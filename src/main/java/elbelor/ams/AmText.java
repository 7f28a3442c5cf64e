package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.control.Label;
import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Viewport;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;

/**
 * 
 * Text annotation object class. 
 * It stores attached layer reference, label pointer, and inner rectangle for boundary indicator.
 */
public class AmText implements IAmObj {

	/**
	 * Fixed when the object is built. The matching setters do nothing, so these always return the
	 * global defaults.
	 */
	private final AmGlobal.AM_LINE_STYLE lineStyle = AmGlobal.getInstance().getAmLineStyle();
	private final double lineWidth = AmGlobal.getInstance().getAmLineWidth();

	private final Label label = new Label();
	private final AmRect border = new AmRect();

	private String fontFamily = AmGlobal.getInstance().getAmFontFamily();
	private FontWeight fontWeight = AmGlobal.getInstance().getAmFontWeight();
	private double textSizeRatio = AmGlobal.getInstance().getAmTextSizeRatio();
	private double textSize = AmGlobal.getInstance().getAmTextSizeRatio();

	private Color color = AmGlobal.getInstance().getAmColor();

	private Boolean fromIView = false;

	// Annotation source tracking
	private AnnotationSource source = AnnotationSource.USER_DRAWN;

	private String name = "";

	// for move
	private boolean selected = false;
	private double moveOffsetX = 0;
	private double moveOffsetY = 0;

	private Pane overlayPane = null;
	private boolean attached = false;
	// source data
	private double sourceX = 0;
	private double sourceY = 0;

	// Coordinate system zoom rate
	private double textUnitScale = 1;
	private double pixelSpaceScale = 1;
	private double aspectRatio = 1;

	/**
	 * The border starts hidden and is only shown through select().
	 */
	public AmText() {
		// make UI control elements
		border.deselect();
		border.hide();
	}

	/**
	 * Get font family to draw text.
	 * 
	 * @return Text font family
	 */
	@Override
	public String getFontFamily() {
		return fontFamily;
	}

	/**
	 * Set font family to draw text.
	 * 
	 * @param family Text font family
	 */
	@Override
	public void setFontFamily(String family) {
		this.fontFamily = family;
		refreshFont();
	}

	/**
	 * Get font weight used to draw text.
	 * 
	 * @return Text font weight
	 */
	@Override
	public FontWeight getFontWeight() {
		return fontWeight;
	}

	/**
	 * Set font weight used to draw text.
	 * 
	 * @param weight Text font weight
	 */
	@Override
	public void setFontWeight(FontWeight weight) {
		this.fontWeight = weight;
		refreshFont();
	}

	/**
	 * Get text size ratio to render text.
	 * 
	 * @return Text size ratio used to render text.
	 */
	@Override
	public double getTextSizeRatio() {
		return textSizeRatio;
	}

	double getTextSize() {
		return textSize;
	}

	@Override
	public void setTextSizeRatio(double ratio) {
		// The ratio is used directly as the font size in pixels, so after this call textSize
		// equals the ratio.
		this.textSizeRatio = ratio;
		applyFontSize(ratio);
	}

	private void refreshFont() {
		this.label.setFont(Font.font(fontFamily, fontWeight, textSize));
	}

	private void applyFontSize(double px) {
		this.textSize = px;
		refreshFont();
	}

	/**
	 * Legacy text size conversion:
	 * - Text size ratio values below 2.0 are scaled by 375 and clamped to 10..40.
	 * - Legacy txsize values of 100 or more are scaled by 375 / 800 and clamped to 10..40.
	 * - Other values are returned as-is.
	 */
	static double normalizeLegacyTextSizeRatio(double rawRatio) {
		// Ratios below 2.0 are read as a fraction of a 375 px reference, e.g. 0.05 gives 18.75 px,
		// 0.01 gives 3.75 and is clamped to 10, and 0.2 gives 75 and is clamped to 40. Values of
		// 2.0 or more pass through unclamped.
		if (rawRatio < 2.0) {
			double legacyWidth = 375.0;
			double px = rawRatio * legacyWidth;
			return Math.max(10.0, Math.min(40.0, px));
		}
		return rawRatio; // assume already pixel size
	}

	/**
	 * Values of 100 or more are scaled from an 800 reference to 375 and clamped to 10..40, e.g.
	 * 800 gives 375 and is clamped to 40. Values below 100 are returned unchanged and unclamped.
	 */
	static double normalizeLegacyTxSize(double raw) {
		if (raw >= 100.0) {
			double legacyWidth = 800.0;
			double px = raw / legacyWidth * 375.0;
			return Math.max(10.0, Math.min(40.0, px));
		}
		return raw;
	}

	/**
	 * Get annotation shape type.
	 * 
	 * @return @see AM_SHAPE type
	 */
	@Override
	public AmGlobal.AM_SHAPE getShapeType() {
		return AmGlobal.AM_SHAPE.TEXT;
	}

	/**
	 * Get line style.
	 * 
	 * @return @see AM_LINE_STYLE
	 */
	@Override
	public AmGlobal.AM_LINE_STYLE getLineStyle() {
		return lineStyle;
	}

	/**
	 * Set line style.
	 * 
	 * @param style @see AM_LINE_STYLE
	 */
	@Override
	public void setLineStyle(AmGlobal.AM_LINE_STYLE style) {
		// nothing to do
	}

	/**
	 * Get line width (not used at this moment).
	 * 
	 * @return Line width (not used at this moment).
	 */
	@Override
	public double getLineWidth() {
		return lineWidth;
	}

	/**
	 * Set line width (not used at this moment).
	 * 
	 * @param width Line width (not used at this moment).
	 */
	@Override
	public void setLineWidth(double width) {
		// nothing to do
	}

	/**
	 * Get color belonging to annotation.
	 * 
	 * @return Color of text annotation
	 */
	@Override
	public Color getColor() {
		return color;
	}

	/**
	 * Set color belonging to annotation.
	 * 
	 * @param c Text annotation color
	 */
	@Override
	public void setColor(Color c) {
		this.color = c;
		// Each channel in 0..1 is scaled to 0..255 and truncated, e.g. 0.5 becomes 127 ("7f"), and
		// pure red becomes "ff0000". Opacity is not carried into the style.
		String scolor = String.format("%02x%02x%02x", (int) (color.getRed() * 255), (int) (color.getGreen() * 255),
				(int) (color.getBlue() * 255));
		label.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
	}

	/**
	 * Get name belonging to annotation.
	 * 
	 * @return Name of annotation
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Set name for annotation.
	 * 
	 * @param name Name string
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Check if this annotation is from iView file.
	 * 
	 * @return TRUE if this annotation is from iView file. FALSE for others.
	 */
	@Override
	@Deprecated
	public Boolean fromIView() {
		return fromIView;
	}

	/**
	 * Set if this annotation is from iView file.
	 * 
	 * @param fromIView TRUE if this annotation is from iView file. FALSE for
	 *                  others.
	 */
	@Override
	@Deprecated
	public void setFromIView(Boolean fromIView) {
		this.fromIView = fromIView;
		// A null flag is treated as false and maps to USER_DRAWN.
		if (fromIView != null && fromIView) {
			this.source = AnnotationSource.IVIEW_FILE;
		} else {
			this.source = AnnotationSource.USER_DRAWN;
		}
	}

	/**
	 * Get annotation source.
	 * 
	 * @return AnnotationSource enum value
	 */
	@Override
	public AnnotationSource getSource() {
		return source;
	}

	/**
	 * Set annotation source.
	 * 
	 * @param source AnnotationSource enum value
	 */
	@Override
	public void setSource(AnnotationSource source) {
		this.source = source;
		// Sync with fromIView for backward compatibility
		this.fromIView = (source == AnnotationSource.IVIEW_FILE);
	}

	/**
	 * Get text string belonging to the annotation text object.
	 * 
	 * @return Text string belonging to text object.
	 */
	public String getText() {
		return label.getText();
	}

	/**
	 * Update text used for displaying text annotation.
	 * 
	 * @param text New text data
	 */
	public void setText(String text) {
		label.setText(text);
	}

	/**
	 * Rebuild the border rectangle around the current label bounds.
	 */
	protected void updateBorder() {
		// The border is placed on overlayPane, which only holds a pane while the label is
		// attached.
		if (!attached) {
			return;
		}

		double dx = label.getLayoutX();
		double dy = label.getLayoutY();
		double dw = label.getWidth();
		double dh = label.getHeight();
		// The border is rebuilt from the current label bounds rather than resized in place.
		border.detach();
		border.attach(overlayPane, dx, dy, dw, dh);
	}

	public Point getSourcePt() {
		return new Point(sourceX, sourceY);
	}

	public void setSourceData(String text, double x, double y) {
		label.setText(text);
		sourceX = x;
		sourceY = y;
	}

	@Override
	public double getZoomRate() {
		return textUnitScale;
	}

	/**
	 * Set zoom rate of the coordinate system.
	 */
	@Override
	public void setZoomRate(double scaleMult) {
		this.textUnitScale = scaleMult;
	}

	@Override
	public double getPixelSpaceScale() {
		return pixelSpaceScale;
	}

	@Override
	public void setPixelSpaceScale(double pixelSpaceScale) {
		this.pixelSpaceScale = pixelSpaceScale;
	}

	@Override
	public double getAspectRatio() {
		return aspectRatio;
	}

	@Override
	public void setAspectRatio(double ratio) {
		this.aspectRatio = ratio;
	}

	/**
	 * Attach text annotation to overlay pane.
	 * 
	 * @param overlayPane Pane for overlay elements
	 * @param text        Text string to display
	 * @param x           Source text display x position
	 * @param y           Source text display y position
	 * @param zoomRate    Coordinate system zoom rate
	 */
	public void attach(Pane overlayPane, String text, double x, double y, double zoomRate) {
		this.overlayPane = overlayPane;
		// Apply the annotation's current color as the text fill (#RRGGBB)
		String scolor = String.format("%02x%02x%02x",
		        (int) (color.getRed() * 255),
		        (int) (color.getGreen() * 255),
		        (int) (color.getBlue() * 255));
		label.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		// The zoom rate passed here replaces any value set earlier through setZoomRate.
		this.textUnitScale = zoomRate;
		// Apply the font size for this attachment
		applyFontSize(textSizeRatio);
		label.setText(text);
		overlayPane.getChildren().add(label);
		label.setLayoutX(x);
		label.setLayoutY(y);

		attached = true;

		// update bound
		updateBorder();
	}

	/**
	 * Reattach text annotation to overlay pane if it is detached before.
	 */
	@Override
	public void reattach(Pane overlayPane) {
		if (attached && this.overlayPane != overlayPane) {
			detach();
		}
		this.overlayPane = overlayPane;
		if (!attached) {
			// The label can still be in the pane while the flag is false. Setting the flag first
			// makes detach() really remove it, so the add below does not put the same child in
			// twice, which JavaFX rejects.
			if (overlayPane.getChildren().contains(label)) {
				attached = true;
				detach();
			}
			overlayPane.getChildren().add(label);
		}
		attached = true;

		// update bound
		updateBorder();
	}

	/**
	 * Detach text annotation from overlay pane.
	 */
	@Override
	public void detach() {
		if (attached) {
			// overlayPane is only used when attached, so detaching a never-attached text is a
			// no-op apart from the border.
			overlayPane.getChildren().remove(label);
		}
		attached = false;

		// update bound
		border.detach();
	}

	/**
	 * Update layout data of text element.
	 */
	@Override
	public void move(double x, double y) {
		label.setLayoutX(x - moveOffsetX);
		label.setLayoutY(y - moveOffsetY);

		// update bound
		updateBorder();
	}

	/*
	 * Selection
	 */
	@Override
	public void select() {
		selected = true;
		// display border
		border.show();
	}

	/**
	 * Select shape by mouse point.
	 * 
	 * @param x Mouse point x position
	 * @param y Mouse point y position
	 * @return TRUE if shape is selected. FALSE if shape is not selected.
	 */
	@Override
	public boolean select(double x, double y) {
		// Cleared first so a miss, or an unattached label, reports false.
		selected = false;
		// Not attached -> cannot be selected
		if (!attached) {
			return false;
		}

		final double dx = label.getLayoutX();
		final double dy = label.getLayoutY();
		final double dw = label.getWidth();
		final double dh = label.getHeight();
		final Rectangle rc = new Rectangle(dx, dy, dw, dh);
		if (rc.ptInRc(x, y)) {
			// Keep the grab point inside the label so move() does not snap its corner to the
			// pointer. With the label at (100,50) and a click at (110,60), the offset is (10,10),
			// and a move to (200,100) lays it out at (190,90).
			moveOffsetX = x - dx;
			moveOffsetY = y - dy;
			select();
			// display border
			border.show();
		}

		return selected;
	}

	/**
	 * Show annotation.
	 */
	@Override
	public void show() {
		label.setVisible(true);
	}

	/**
	 * Hide annotation.
	 */
	@Override
	public void hide() {
		label.setVisible(false);

		// hide border
		border.hide();
	}

	/**
	 * Make this annotation deselected.
	 */
	@Override
	public void deselect() {
		if (label.getText().isEmpty()) {
		}

		selected = false;

		// hide border
		border.hide();
	}

	/**
	 * Set effect (DropShadow) to annotation element if it is selected. Otherwise,
	 * will clear effect (DropShadow).
	 */
	@Override
	public void updateSelection() {
		if (selected) {
			// show selection effect
			final Effect effect = AmGeometryUtil.getSelectionEffect(); // make DropShadow
			label.setEffect(effect);
		} else {
			label.setEffect(null);
		}
	}

	/**
	 * Re-calculate source coordinates using viewport.
	 * 
	 * @param viewport Viewport used for the conversion
	 */
	@Override
	public void resetSourceCoordinates(Viewport viewport) {

		final double x = label.getLayoutX();
		final double y = label.getLayoutY();
		// Uses the viewport's rotation count, the inverse of the src2dst call in
		// resetDestCoordinates, so source coordinates survive rotation.
		Point src = viewport.dst2src(x, y, viewport.getRotate90Count());

		sourceX = src.x;
		sourceY = src.y;

		// update bound
		updateBorder();
	}

	/**
	 * Re-calculate destination coordinates using viewport.
	 * 
	 * @param viewport Viewport used for the conversion
	 * @param zoomRate Zoom rate
	 */
	@Override
	public void resetDestCoordinates(Viewport viewport, double zoomRate) {
		Point dest = viewport.src2dst(sourceX, sourceY, viewport.getRotate90Count());

		label.setLayoutX(dest.x);
		label.setLayoutY(dest.y);
		// Transforms are cleared so none of them stack on top of the new layout position.
		label.getTransforms().clear();
		// Re-apply font size
		applyFontSize(textSizeRatio);

		// update bound
		updateBorder();
	}

	/**
	 * Convert current data into JSON.
	 * 
	 * @return JSON data
	 */
	@Override
	public JsonObject toJson() {
		JsonObject objData = new JsonObject();
		objData.addProperty("shape", getShapeType().toString());

		objData.addProperty("font", getFontFamily());
		objData.addProperty("fontweight", fontWeight.name());
		// The stored value is the pixel size in use. Values of 2.0 or more pass through
		// normalizeLegacyTextSizeRatio unchanged, so they survive a save and reload.
		objData.addProperty("txsizeratio", getTextSizeRatio());
		objData.addProperty("color", getColor().toString());

		Point pt = getSourcePt();
		String text = getText();
		objData.addProperty("sx", pt.x);
		objData.addProperty("sy", pt.y);
		objData.addProperty("text", text);
		
		// Include annotation source for persistence
		objData.addProperty("source", source.getValue());

		return objData;
	}

	/**
	 * Set data from JSON.
	 * 
	 * @param data JSON data of annotation
	 * @return TRUE if data is consumed. FALSE if data is invalid.
	 */
	@Override
	public boolean fromJson(JsonObject data) {
		if (data == null) {
			return false;
		}

		if (!data.has("shape")) {
			return false;
		}

		// Match shape type
		try {
			// An unknown name makes valueOf throw. Any failure here returns false before any field
			// has been changed.
			AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.valueOf(data.get("shape").getAsString());
			if (shape != getShapeType()) {
				return false;
			}
		} catch (Exception err) {
			return false;
		}

		// set font
		if (data.has("font")) {
			setFontFamily(data.get("font").getAsString());
		}

		// set font weight (optional)
		if (data.has("fontweight")) {
			try {
				setFontWeight(javafx.scene.text.FontWeight.valueOf(data.get("fontweight").getAsString()));
			} catch (IllegalArgumentException ignore) {
				// unknown value -> keep current weight
			}
		}

		// set text size ratio (field written by toJson)
		if (data.has("txsizeratio")) {
			try {
				setTextSizeRatio(normalizeLegacyTextSizeRatio(data.get("txsizeratio").getAsDouble()));
			} catch (NumberFormatException | UnsupportedOperationException ignore) {
				// keep default on parse failure
			}
		}

		// Legacy key "txsize": values >= 100 are rescaled against an 800
		// reference; smaller values are used as-is.
		if (data.has("txsize")) {
			try {
				// This runs after "txsizeratio", so when both keys are present the "txsize" value
				// wins.
				setTextSizeRatio(normalizeLegacyTxSize(data.get("txsize").getAsDouble()));
			} catch (NumberFormatException | UnsupportedOperationException ignore) {
				// keep default on parse failure
			}
		}

		// set color ("0x" prefix is converted to "#")
		if (data.has("color")) {
			String scolor = data.get("color").getAsString();
			// Color.toString() writes "0xrrggbbaa" in toJson. Swapping the prefix gives
			// "#rrggbbaa", which Color.valueOf accepts.
			scolor = scolor.replace("0x", "#");
			Color color = Color.valueOf(scolor);
			if (color != null) {
				setColor(color);
			}
		}

		// set text and source coordinates
		if (data.has("sx") && data.has("sy") && data.has("text")) {
			final double sourceX = data.get("sx").getAsDouble();
			final double sourceY = data.get("sy").getAsDouble();
			final String text = data.get("text").getAsString();
			setSourceData(text, sourceX, sourceY);
		}

		// Load annotation source (old sessions don't have this field)
		if (data.has("source")) {
			String sourceStr = data.get("source").getAsString();
			// Keeps the deprecated flag in step with the loaded source.
			this.source = AnnotationSource.fromString(sourceStr);
			// Sync with fromIView for backward compatibility
			this.fromIView = (this.source == AnnotationSource.IVIEW_FILE);
		} else {
			// Default fallback: assume USER_DRAWN for old sessions without source field
			this.source = AnnotationSource.USER_DRAWN;
		}

		return true;
	}

}
