/*
 * Builds the JavaFX caption strip laid over an image cell. On the left it holds a checkbox and a
 * page label, with first, play/pause and last buttons below them. The middle holds a description
 * label above a stack slider and an image-number label, and a sync toggle sits at the right. The
 * constructor first creates and styles the controls, then arranges them, then installs one mouse
 * event filter. That filter acts only on events whose target is this pane: it hit-tests each
 * control's bounds and toggles or fires on its behalf. Slider drags are tracked in sliderStatus,
 * which also stops setSliderRange from overwriting the value mid-drag.
 */
package elbelor.vm;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import elbelor.fx.MyFxGui;
import elbelor.util.core.NumberUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AnchorPane so the single HBox can be anchored inside it on all sides, while the pane
 * itself stays the event target for clicks that land between controls.
 */
public class LayoutCellCaption extends AnchorPane {

	/**
	 * none while idle; sliderMouseEvent from a primary press inside the slider until the primary
	 * release, as set in processMouseEvents.
	 */
	public enum SliderStatus {
		none, sliderMouseEvent
	}

	static final double SPACE_H = 3.0;
	static final double SPACE_V = 1.0;
	static final double SLIDER_SPACE = 30.0;
	static final double MARGIN = 5;
	static final Color COLOR = Color.rgb(0, 255, 0);
	static final Font LABEL_FONT = Font.font("Arial", FontWeight.BOLD, 11);
	static final Font CHECK_FONT = Font.font("Arial", FontWeight.BOLD, 6);
	static final Font BUTTON_FONT = Font.font("Arial", FontWeight.BOLD, 14);

	static final double BUTTON_WIDTH = 15;
	static final double BUTTON_HEIGHT = 14;
	static final double SYNC_BUTTON_WIDTH = 30;
	static final double SYNC_BUTTON_HEIGHT = 24;

	/**
	 * Fixed value handed out by getCaptionHeight; it is not measured from the laid-out controls,
	 * so changing fonts or button sizes does not change it.
	 */
	static final double CAPTION_HEIGHT = 39;

	public static double getCaptionHeight() {
		return CAPTION_HEIGHT;
	}
	protected static Logger log = LoggerFactory.getLogger(LayoutCellCaption.class);
	// main Layout : HBox
	private final HBox mainLayout = new HBox();

	private final CheckBox cellCheck = new CheckBox();
	private final Label lbImgNo = new Label();
	private final Button btnFirst = new Button();
	private final ToggleButton btnPlayPause = new ToggleButton();
	private final Button btnLast = new Button();
	private final Label lbSeriesDesc = new Label();
	private final Label lbPages = new Label();
	private final ToggleButton btnSync = new ToggleButton();
	private final Slider sliderStack = new Slider();

	private final BooleanProperty setEventFilter = new SimpleBooleanProperty(false);

	// value is set by mouse event
	private final ObjectProperty<SliderStatus> sliderStatus = new SimpleObjectProperty<SliderStatus>(
			SliderStatus.none);

	ImageView ivCellSync = null;
	ImageView ivCellAsync = null;

	public LayoutCellCaption() {
		initControl();
		createLayout();
		processMouseEvents();
	}

	public Boolean isSetEventFilter() {
		return setEventFilter.get();
	}

	public void setEventFilter(Boolean bEventFilter) {
		this.setEventFilter.set(bEventFilter);
	}

	public SliderStatus getSliderStatus() {
		return sliderStatus.get();
	}

	/**
	 * Writes only on an actual change, so a repeated status leaves the property untouched.
	 */
	public void setSliderStatus(SliderStatus status) {
		if (sliderStatus.get() != status)
			sliderStatus.set(status);
	}

	/**
	 * The stacked state has no field of its own; it is read back from the slider's visibility,
	 * which setStackedCell keeps in step with the three navigation buttons.
	 */
	public boolean isStackedCell() {
		return this.sliderStack.isVisible();
	}

	/**
	 * Only visibility changes here; the controls stay managed, so the layout keeps their space
	 * when they are hidden.
	 */
	public void setStackedCell(boolean bStacked) {
		sliderStack.setVisible(bStacked);
		btnFirst.setVisible(bStacked);
		btnPlayPause.setVisible(bStacked);
		btnLast.setVisible(bStacked);
	}

	/**
	 * The glyph follows the selected state: pause while playing, play while stopped.
	 */
	public void setStackPlay(boolean bPlay) {
		btnPlayPause.setSelected(bPlay);
		if (btnPlayPause.isSelected()) {
			btnPlayPause.setText("⏸");
		} else {
			btnPlayPause.setText("⏵");
		}
	}

	public boolean isCellCheckVisible() {
		return cellCheck.isVisible();
	}

	public void setCellCheckVisible(boolean visible) {
		cellCheck.setVisible(visible);
	}

	public boolean isSyncVisible() {
		return btnSync.isVisible();
	}

	public void setSyncVisible(boolean visible) {
		btnSync.setVisible(visible);
	}

	public boolean isCellChecked() {
		return cellCheck.isSelected();
	}

	/**
	 * x and y are in this pane's coordinates. The checkbox bounds are taken to scene space and
	 * back into this pane so both sides compare in the same space. Returns true only when the
	 * checkbox is visible and the point falls inside it.
	 */
	public boolean toggleCellChecked(double x, double y) {
		if (!isCellCheckVisible())
			return false;
		final Bounds boundControl = sceneToLocal(cellCheck.localToScene(cellCheck.getBoundsInLocal()));
		if (boundControl.contains(x, y)) {
			setCellCheck(!isCellChecked());
			return true;
		}
		return false;
	}

	/**
	 * Min and max are always applied, but the value is skipped during a user drag so the slider
	 * does not jump away from the mouse. Values NumberUtil.doubleEquals treats as equal within 0.1
	 * are also left alone.
	 */
	public void setSliderRange(double min, double value, double max) {
		sliderStack.setMin(min);
		sliderStack.setMax(max);
		if (getSliderStatus() == SliderStatus.sliderMouseEvent) {
			return;
		}
		if (!NumberUtil.doubleEquals(sliderStack.getValue(), value, 0.1)) {
			log.trace("LayoutCellCaption - sliderStack value - {} - {} - {}", min, value, max);
			sliderStack.setValue(value);
		}
	}

	/**
	 * Converts each channel to 0–255 and writes two hex digits per channel. For example, red 1.0,
	 * green 0.5, blue 0.0 gives 255, 127, 0, which becomes "ff7f00". Opacity is not carried over.
	 */
	public void setImagenoColor(Color col) {
		String scolor = String.format("%02x%02x%02x", (int) (col.getRed() * 255), (int) (col.getGreen() * 255),
				(int) (col.getBlue() * 255));
		lbImgNo.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
	}

	public void setImageno(String strlabel) {
		lbImgNo.setText(strlabel);
	}

	public void setDescription(String strDesc) {
		lbSeriesDesc.setText(strDesc);
	}

	/**
	 * Shares lbSeriesDesc with setDescription, so a warning replaces the description text.
	 * Clearing the warning also drops the inline style, including the green fill set in
	 * initControl.
	 */
	public void setSliceSpacingWarning(String strWarn) {
		if (strWarn == null || strWarn.isEmpty()) {
			lbSeriesDesc.setText("");
			lbSeriesDesc.setStyle("");
		} else {
			lbSeriesDesc.setText(strWarn);
			lbSeriesDesc.setStyle("-fx-text-fill: #ffb300;");
		}
	}
	
	public void setPages(String strPages) {
		lbPages.setText(strPages);
	}

	/**
	 * The graphic follows the selected state, using the icons loaded in initControl.
	 */
	public void setSync(boolean bSync) {
		btnSync.setSelected(bSync);
		if (btnSync.isSelected()) {
			btnSync.setGraphic(ivCellSync); // sync ON
		} else {
			btnSync.setGraphic(ivCellAsync); // sync Off
		}
	}

	public ToggleButton getSyncBtn() {
		return this.btnSync;
	}

	public Slider getStackSlider() {
		return this.sliderStack;
	}

	public CheckBox getCellCheck() {
		return this.cellCheck;
	}

	public void setCellCheck(boolean check) {
		this.cellCheck.setSelected(check);
	}

	public Button getFirstBtn() {
		return btnFirst;
	}

	public Button getLastBtn() {
		return btnLast;
	}

	public ToggleButton getPlayPauseBtn() {
		return btnPlayPause;
	}

	/**
	 * Unlike setStackedCell, these controls are also unmanaged, so the HBox gives their space to
	 * the remaining controls.
	 */
	public void setLayout4MPR() {
		cellCheck.setVisible(false);
		cellCheck.setManaged(false);
		btnSync.setVisible(false);
		btnSync.setManaged(false);
	}

	/**
	 * Must run before createLayout, which places these already-styled controls. Icon load failures
	 * are only logged at trace level.
	 */
	private void initControl() {
		try {
			ivCellSync = new ImageView(new Image("/ico/chain5_24.png"));
		} catch (Exception e) {
			try {
				ivCellSync = new ImageView(new Image("/ico/chain5_24.png"));
			} catch (Exception e1) {
				log.trace("Failed to load chain5_24.png icon: {}", e1.getMessage());
			}
		}
		try {
			ivCellAsync = new ImageView(new Image("/ico/unchain5_24.png"));
		} catch (Exception e) {
			try {
				ivCellAsync = new ImageView(new Image("/ico/unchain5_24.png"));
			} catch (Exception e1) {
				log.trace("Failed to load unchain5_24.png icon: {}", e1.getMessage());
			}
		}
		// Hex text fill shared by the labels and buttons; COLOR rgb(0, 255, 0) yields "00ff00".
		String scolor = String.format("%02x%02x%02x", (int) (COLOR.getRed() * 255), (int) (COLOR.getGreen() * 255),
				(int) (COLOR.getBlue() * 255));
		cellCheck.setPadding(new Insets(0));
		cellCheck.setFont(CHECK_FONT);
		// The ".box" node exists only after the skin is created, so the padding is applied when
		// the skin property changes rather than right away.
		cellCheck.skinProperty().addListener((obs, oldSkin, newSkin) -> {
			final Node box = cellCheck.lookup(".box");
			if (box != null)
				box.setStyle("-fx-padding: 3px;");
		});
		cellCheck.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);

		lbImgNo.setPadding(new Insets(0));
		lbImgNo.setFont(LABEL_FONT);
		lbImgNo.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbImgNo.setPrefHeight(BUTTON_HEIGHT);

		lbSeriesDesc.setFont(LABEL_FONT);

		lbSeriesDesc.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbSeriesDesc.setPrefHeight(BUTTON_HEIGHT);

		lbPages.setPadding(new Insets(0));
		lbPages.setFont(LABEL_FONT);
		lbPages.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		lbPages.setPrefHeight(BUTTON_HEIGHT);

		btnFirst.setText("⏮");
		btnFirst.setFont(BUTTON_FONT);
		btnFirst.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		btnFirst.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnFirst.setPadding(new Insets(0));

		btnPlayPause.setText("⏵");
		btnPlayPause.setFont(BUTTON_FONT);
		btnPlayPause.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		btnPlayPause.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnPlayPause.setPadding(new Insets(0));

		btnLast.setText("⏭");
		btnLast.setFont(BUTTON_FONT);
		btnLast.setStyle("-fx-background-color: transparent; -fx-text-fill: #" + scolor + ";");
		btnLast.setPrefSize(BUTTON_WIDTH, BUTTON_HEIGHT);
		btnLast.setPadding(new Insets(0));

		// Brightness 0.9 with saturation 0 renders both chain icons as near-white grayscale. One
		// effect instance is shared by both image views.
		final ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(0.9);
		ca.setSaturation(0);
		ivCellSync.setEffect(ca);
		ivCellAsync.setEffect(ca);

		btnSync.setStyle("-fx-text-fill: #e0e0e0");
		btnSync.setStyle("-fx-background-color : rgba(0, 0, 0, 0.2)");
		btnSync.setPrefWidth(SYNC_BUTTON_WIDTH);
		btnSync.setPrefHeight(SYNC_BUTTON_HEIGHT);
		btnSync.setGraphic(ivCellAsync); // sync Off
		// slider
		sliderStack.setId("fxSliderStack");
		// An unbounded max width lets the Hgrow ALWAYS in createLayout stretch the slider across
		// the middle column.
		sliderStack.setMaxWidth(Double.MAX_VALUE);

		this.setMaxWidth(Double.MAX_VALUE);
	}

	private void createLayout() {
		// The constructor calls this once; clearing first means the pane ends up with the main
		// HBox as its only child.
		this.getChildren().clear();

		this.cellCheck.setFocusTraversable(true);
		this.cellCheck.setMouseTransparent(false);
		this.sliderStack.setFocusTraversable(true);
		this.sliderStack.setMouseTransparent(false);
		this.btnSync.setFocusTraversable(true);
		this.btnSync.setMouseTransparent(false);
		this.btnFirst.setFocusTraversable(true);
		this.btnFirst.setMouseTransparent(false);
		this.btnPlayPause.setFocusTraversable(true);
		this.btnPlayPause.setMouseTransparent(false);
		this.btnLast.setFocusTraversable(true);
		this.btnLast.setMouseTransparent(false);

		lbSeriesDesc.setMaxWidth(Double.MAX_VALUE);
		lbSeriesDesc.setAlignment(Pos.CENTER);
		lbSeriesDesc.setTextAlignment(TextAlignment.CENTER);

		// left : cell check and pages, below them the stack buttons
		final HBox lf = new HBox();
		lf.setSpacing(SPACE_H);
		lf.getChildren().addAll(cellCheck, lbPages);
		final HBox ls = new HBox();
		ls.setSpacing(SPACE_H);
		ls.getChildren().addAll(btnFirst, btnPlayPause, btnLast);
		final VBox left = new VBox();
		left.setSpacing(SPACE_V);
		left.getChildren().addAll(lf, ls);
		// Keeps the checkbox row and the button row at their preferred heights inside the left
		// column.
		VBox.setVgrow(lf, Priority.NEVER);
		VBox.setVgrow(ls, Priority.NEVER);

		// middle : series description, below it the slider and image number
		final HBox cf = new HBox();
		cf.setSpacing(SPACE_H);
		cf.getChildren().addAll(sliderStack, lbImgNo);
		HBox.setHgrow(sliderStack, Priority.ALWAYS);
		HBox.setHgrow(lbImgNo, Priority.NEVER);
		final VBox center = new VBox();
		center.setSpacing(SPACE_V);
		center.getChildren().addAll(lbSeriesDesc, cf);
		VBox.setVgrow(lf, Priority.NEVER);
		VBox.setVgrow(ls, Priority.NEVER);

		// right : sync button
		mainLayout.setSpacing(SLIDER_SPACE); // This takes care of all gaps

		mainLayout.getChildren().addAll(left, center, btnSync);
		// Configure growth behavior
		HBox.setHgrow(left, Priority.NEVER);
		// Only the middle column takes extra width, so the left column and the sync button keep
		// their preferred sizes.
		HBox.setHgrow(center, Priority.ALWAYS);
		HBox.setHgrow(btnSync, Priority.NEVER);
		this.getChildren().add(mainLayout);
		MyFxGui.setAnchor(mainLayout, MARGIN);

		this.setStyle("-fx-background-color: transparent;");
	}

	private void processMouseEvents() {
		// As a filter, this runs before handlers on child nodes during event capture.
		this.addEventFilter(MouseEvent.ANY, e -> {
		EventType<? extends MouseEvent> etype = e.getEventType();
		double x = e.getX();
		double y = e.getY();

		if (e.isConsumed()) {
			return;
		}
		// Only handle events directly on this
		if (e.getTarget() != this) {
			return;
		}

		// Controls are tested in a fixed order, and the first one whose bounds contain the click
		// handles it and consumes the event, so the later checks are skipped.
		if (etype == MouseEvent.MOUSE_CLICKED && e.getButton() == MouseButton.PRIMARY) {
			// bound check of each control
			if (!e.isConsumed())
			{
				Bounds boundControl = sceneToLocal(btnFirst.localToScene(btnFirst.getBoundsInLocal()));
				if (boundControl.contains(x, y)) {
					btnFirst.requestFocus();
					btnFirst.fireEvent(new ActionEvent());
					e.consume();
				}

			}
			if (!e.isConsumed())
			{
				Bounds boundControl = sceneToLocal(btnLast.localToScene(btnLast.getBoundsInLocal()));
				if (boundControl.contains(x, y)) {
					btnLast.requestFocus();
					btnLast.fireEvent(new ActionEvent());
					e.consume();
				}
			}

			if (!e.isConsumed()) {
				Bounds boundControl = sceneToLocal(cellCheck.localToScene(cellCheck.getBoundsInLocal()));
				if (boundControl.contains(x, y)) {
					log.trace("before cellCheck : {}", cellCheck.isSelected());
					// The checkbox is toggled by hand before firing, because firing a bare
					// ActionEvent only notifies action handlers and does not change the selection.
					// Handlers therefore see the new state.
					cellCheck.setSelected(!cellCheck.isSelected());
					log.trace("After cellCheck : {}", cellCheck.isSelected());
					cellCheck.requestFocus();
					cellCheck.fireEvent(new ActionEvent());
					e.consume();
				}
			}
			if (!e.isConsumed()) {
				Bounds boundControl = sceneToLocal(btnSync.localToScene(btnSync.getBoundsInLocal()));
				if (boundControl.contains(x, y)) {
					// The state is flipped before firing so action handlers read the new
					// selection, the same as for the checkbox.
					btnSync.setSelected(!btnSync.isSelected());
					btnSync.requestFocus();
					btnSync.fireEvent(new ActionEvent());
					e.consume();
				}
			}
			if (!e.isConsumed()) {
				Bounds boundControl = sceneToLocal(btnPlayPause.localToScene(btnPlayPause.getBoundsInLocal()));
				if (boundControl.contains(x, y)) {
					// Only the selection is flipped here; the play/pause glyph changes when
					// setStackPlay is called.
					btnPlayPause.setSelected(!btnPlayPause.isSelected());
					btnPlayPause.requestFocus();
					btnPlayPause.fireEvent(new ActionEvent());
					e.consume();
				}
			}

		}
		// Slider handling runs for any mouse event not yet consumed, including events that were
		// not clicks.
		if (!e.isConsumed()) {
			Bounds boundSlider = sceneToLocal(sliderStack.localToScene(sliderStack.getBoundsInLocal()));
			// Convert mouse x-position to value
			double sliderPercent = (x - boundSlider.getMinX()) / (boundSlider.getWidth() - 2);
			double sliderValue = ((sliderPercent * (sliderStack.getMax() - sliderStack.getMin()))
					+ sliderStack.getMin());
			// A drag starts only with a primary press inside the slider. The status is set before
			// setValue so that any setSliderRange call triggered during the update does not
			// overwrite the value.
			if (etype == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseButton.PRIMARY) {
				if (boundSlider.contains(x, y)) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider,
							sliderStack.getMin(), sliderStack.getValue(), sliderStack.getMax());

					setSliderStatus(SliderStatus.sliderMouseEvent);
					sliderStack.setValue(sliderValue);
					// Switches the left mouse mode to SRL for the duration of the drag; the
					// release branch restores DFT.
					StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.SRL);
					e.consume();
				}
			} else if (etype == MouseEvent.MOUSE_DRAGGED) {
				if (getSliderStatus() == SliderStatus.sliderMouseEvent) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider,
							sliderStack.getMin(), sliderStack.getValue(), sliderStack.getMax());
					sliderStack.setValue(sliderValue);
					e.consume();
				}
			} else if (etype == MouseEvent.MOUSE_RELEASED && e.getButton() == MouseButton.PRIMARY) {
				if (getSliderStatus() == SliderStatus.sliderMouseEvent) {
					log.trace("slider value={}, x={}, bound={}, slider range={}-{}-{}", sliderValue, x, boundSlider,
							sliderStack.getMin(), sliderStack.getValue(), sliderStack.getMax());
					sliderStack.setValue(sliderValue);
					setSliderStatus(SliderStatus.none);
					StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
					e.consume();
				}
			}

		}
		});

	}

}
