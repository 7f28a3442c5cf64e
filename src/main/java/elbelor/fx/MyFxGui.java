package elbelor.fx;

import com.google.gson.Gson;

import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;

import javafx.animation.PauseTransition;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextBoundsType;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;
import elbelor.etc.Pair;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;
import elbelor.mod.UserModel;
import elbelor.net.ServerChecker;
import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class MyFxGui.
 * Helper class for gui
 */
public class MyFxGui {
	public static final int WIN_WIDTH_MIN = 640;
	public static final int WIM_HEIGHT_MIN = 480;

	/**
	 * Twenty fixed colors; getColor cycles through them by index.
	 */
	private static final Color[] KELLY_COLORS = {
			Color.web("0xFF6800"), //1
			Color.web("0x007D34"), //2
			Color.web("0xCEA262"), //3
			Color.web("0xA6BDD7"), //4
			Color.web("0x7F180D"), //5 
			Color.web("0x93AA00"), //6
			Color.web("0xC10020"), //7
			Color.web("0x817066"), //8
			Color.web("0x803E75"), //9 
			Color.web("0xF6768E"), //10
			Color.web("0x00538A"), //11
			Color.web("0xFF7A5C"), //12
			Color.web("0x53377A"), //13
			Color.web("0xFF8E00"), //14
			Color.web("0xB32851"), //15
			Color.web("0xF4C800"), //16
			Color.web("0x593315"), //17
			Color.web("0xF13A13"), //18
			Color.web("0x232C16"), //19
			Color.web("0xFFB300"), //20
	};
	

	/** The logger. */
	protected static Logger log = LoggerFactory.getLogger(MyFxGui.class);

	/**
	 * Scene change.
	 *
	 * @param stg Parent stage
	 * @param scn New scene
	 */
	public static void sceneChange(Stage stg, Scene scn) {
		// The size is read before setScene because sizeToScene resizes the stage to the new
		// scene's preferred size. Setting the old values afterwards keeps the window as large as
		// it was.
		double old_stg_w = stg.getWidth();
		double old_stg_h = stg.getHeight();

		// remember and update window size
		stg.setScene(scn);
		stg.sizeToScene();
		stg.setWidth(old_stg_w);
		stg.setHeight(old_stg_h);
	}
	

	/**
	 * Scene change. Keeps the maximized state and window bounds.
	 *
	 * @param stg Parent stage
	 * @param scn New scene
	 */
	public static void sceneChangeSmooth(Stage stg, Scene scn) {
		// A null scene is ignored and the stage is left as it is.
		if (scn==null)return;
		
		boolean old_maximized = stg.isMaximized();
		double oldOpacity = stg.getOpacity();

		try {
			// A maximized stage is hidden, given the new scene and maximized again before it is
			// shown, so it comes back maximized.
			if (old_maximized) {
				stg.hide();
				stg.setScene(scn);
				stg.setMaximized(true);
				stg.show();
				stg.requestFocus();
			} else {
				double old_stg_w = stg.getWidth();
				double old_stg_h = stg.getHeight();
				double old_stg_x = stg.getX();
				double old_stg_y = stg.getY();

				// Position and size saved before the swap are set back after it, so the window
				// neither moves nor resizes.
				stg.setScene(scn);
				// remember size
				stg.setWidth(old_stg_w);
				stg.setHeight(old_stg_h);
				stg.setX(old_stg_x);
				stg.setY(old_stg_y);
			}
			// Opacity is restored on both paths.
			stg.setOpacity(oldOpacity);
		} catch(Exception e) {
			// On any exception this falls back to sceneChange, which sets the scene again and
			// keeps only the size.
			log.warn("Smooth scene change failed, falling back to standard method", e);
		    sceneChange(stg, scn);
		}
	}

	/**
	 * Make label.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @return the label
	 */
	public static Label makeLabel(URL imgurl, String text) {
		Label lbl = new Label(text);
		lbl.setMnemonicParsing(false);
		// CENTER draws the text on top of the graphic.
		lbl.setContentDisplay(ContentDisplay.CENTER);

		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);
			iv.setPickOnBounds(true);
			lbl.setGraphic(iv);
		}
		return(lbl);
	}

	/**
	 * Make button with icon image.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 * @return the button
	 */
	public static Button makeButton(URL imgurl, String text, double w, double h) {
		Button btn = new Button(text);
		// A value of -1 equals Region.USE_COMPUTED_SIZE, so the button sizes to its content.
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setContentDisplay(ContentDisplay.TOP);

		// The icon goes above the text only when both are present; an icon alone or text alone is
		// centered.
		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			// Keeps the image's aspect ratio. The set* methods pass false and stretch the image
			// instead.
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
			
		}
		return(btn);
	}

	/**
	 * Make toggle button with icon image.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 * @return the button
	 */
	public static ToggleButton makeToggleButton(URL imgurl, String text, double w, double h) {
		ToggleButton btn = new ToggleButton(text);

		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		// Mnemonic parsing stays at the control's default here, unlike makeButton.
		btn.setContentDisplay(ContentDisplay.TOP);

		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
			
		}
		return(btn);

	}

	/**
	 * Make toggle SplitMenuButton with icon image.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 * @return the button
	 */
	public static MyFxToggleSplitMenuButton makeToggleSplitMenuButton(URL imgurl, String text, double w, double h) {
		MyFxToggleSplitMenuButton btn = new MyFxToggleSplitMenuButton();
		
		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);

		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
			
		}
		return(btn);
	}

	/**
	 * Make report button.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 * @return the button
	 */
	public static ReportToggleSplitMenuButton makeReportButton(URL imgurl, String text, double w, double h) {
		ReportToggleSplitMenuButton btn = new ReportToggleSplitMenuButton();
		
		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);
		
		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
			
		}
		return(btn);
	}
	
	/**
	 * Set up the button.
	 * width and height is auto adjusted.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 */
	public static void setHButton(Button btn, URL imgurl, String text, double w, double h, double imagewidth, double imageheight) {
		if(btn == null)return;
		btn.setText(text);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		// LEFT places the icon beside the text instead of above it.
		btn.setContentDisplay(ContentDisplay.LEFT);
		
		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);		// default is true
			iv.setPickOnBounds(true);
			// With preserveRatio false, the icon is stretched to exactly imagewidth by
			// imageheight.
			iv.setFitWidth(imagewidth);
			iv.setFitHeight(imageheight);
			btn.setGraphic(iv);
			
		}
	}

	/**
	 * Set up the button.
	 * width and height is auto adjusted.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 */
	public static void setButton(Button btn, URL imgurl, String text, double w, double h, double imagewidth, double imageheight) {
		if(btn == null)return;
		btn.setText(text);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);

		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);		// default is true
			iv.setPickOnBounds(true);
			iv.setFitWidth(imagewidth);
			iv.setFitHeight(imageheight);
			btn.setGraphic(iv);
			
		}
	}
	
	/**
	 * Set up the button.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 */
	public static void setButton(Button btn, URL imgurl, String text, double w, double h) {
		if(btn == null)return;
		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setMnemonicParsing(false);
		btn.setAlignment(Pos.CENTER);
		btn.setContentDisplay(ContentDisplay.TOP);

		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);		// default is true
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
			
		}
	}

	/**
	 * Make toggle button with icon image.
	 *
	 * @param imgurl the imgurl
	 * @param text the text
	 * @param w the width (-1: auto adjusted)
	 * @param h the height (-1: auto adjusted)
	 */
	public static void setToggleButton(ToggleButton btn, URL imgurl, String text, double w, double h) {
		// btn must not be null, because this method has no null guard.
		btn.setText(text);
		btn.setPrefWidth(w);
		btn.setPrefHeight(h);
		btn.setContentDisplay(ContentDisplay.TOP);

		if(imgurl == null || text == null || text.isEmpty()) {
			btn.setContentDisplay(ContentDisplay.CENTER);
		}
		
		if(imgurl != null) {
			ImageView iv = new ImageView(imgurl.toString());
			iv.setPreserveRatio(false);		// default is true
			iv.setPickOnBounds(true);
			btn.setGraphic(iv);
			
		}
	}
	
	/**
	 * Make node not receive focus.
	 *
	 * @param node the node
	 * @param focusNode Node for focusing
	 */
	public static void avoidCtlFocus(Node node, Node focusNode) {
		if(node == null)return;
		// Each call adds another listener that stays for the node's lifetime; whenever node gains
		// focus, focus is handed to focusNode. With focusNode null the listener does nothing.
		node.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue && focusNode != null) {
                focusNode.requestFocus();
            }
        });
	}

	/**
	 * Sets the node's anchor value.
	 *
	 * @param node the node
	 * @param anchor the anchor value (for all 4 values)
	 */
	public static void setAnchor(Node node, double anchor) {
		// !(anchor >= 0) also rejects NaN. A negative or NaN value leaves the existing anchors
		// unchanged.
		if(node == null || !(anchor >= 0)) return;
		AnchorPane.setLeftAnchor(node, anchor);
		AnchorPane.setTopAnchor(node, anchor);
		AnchorPane.setRightAnchor(node, anchor);
		AnchorPane.setBottomAnchor(node, anchor);
	}
	
	/**
	 * Sets the node's anchor value separately.
	 *
	 * @param node the node
	 * @param l the l
	 * @param t the t
	 * @param r the r
	 * @param b the b
	 */
	public static void setAnchor(Node node, double l, double t, double r, double b) {
		if(node == null) return;
		// All anchors are cleared first, so a side given a negative or NaN value ends up
		// unanchored instead of keeping its old anchor.
		AnchorPane.clearConstraints(node);
		if(l >= 0) {
			AnchorPane.setLeftAnchor(node, l);
		}
		if(t >= 0) {
			AnchorPane.setTopAnchor(node, t);
		}
		if(r >= 0) {
			AnchorPane.setRightAnchor(node, r);
		}
		if(b >= 0) {
			AnchorPane.setBottomAnchor(node, b);
		}
		
	}
	
	/**
	 * Sets the center hoz position.
	 *
	 * @param apn the anchor pane
	 * @param node the node
	 * @param cw the width of centered area.
	 */
	public static void setCenterX(AnchorPane apn, Node node, double cw) {
		if(apn == null || node == null) return;

		double pw = apn.getWidth();		// refer to parent width

		// Uses the pane's width at call time, which is 0 before the first layout, and is not
		// recomputed on resize. With width 800 and cw 200 the node goes to x 300.
		node.setLayoutX(pw/2 - cw/2);

	}
	
	/**
	 * Sets the middle vert position.
	 *
	 * @param apn the anchor pane
	 * @param node the node
	 * @param ch the height of centered area.
	 */
	public static void setMiddleY(AnchorPane apn, Node node, double ch) {
		if(apn == null || node == null) return;

		double ph = apn.getHeight();		// refer to parent height

		// Same rule as setCenterX: the pane height is read once, at call time.
		node.setLayoutY(ph/2 - ch/2);
	}
	
	/**
	 * Draws shadow text. only main additional text can be drawn.
	 *
	 * @param gc the gc
	 * @param fgcol the fgcol
	 * @param bgcol the bgcol
	 * @param postxs the postxs
	 */
	public static void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, List<PosText> postxs) {
		// The shadowed background pass is drawn first, then the plain foreground over it at the
		// same spot. Afterwards the context's fill stays fgcol and its effect stays null.
		gc.setFill(bgcol);
        gc.setEffect(new DropShadow(1, bgcol));
		for(PosText ptx : postxs) {
			gc.fillText(ptx.s, ptx.x, ptx.y);
			
		}
        
		gc.setFill(fgcol);
        gc.setEffect(null);
		for(PosText ptx : postxs) {
			gc.fillText(ptx.s, ptx.x, ptx.y);
		}
        
	}
	
	/**
	 * Draws shadow text. only main additional text can be drawn.
	 *
	 * @param gc the gc
	 * @param fgcol the fgcol
	 * @param bgcol the bgcol
	 * @param postx the postx
	 */
	public static void shadowText(GraphicsContext gc, Color fgcol, Color bgcol, PosText postx) {
		gc.setFill(bgcol);
        gc.setEffect(new DropShadow(1, bgcol));
		gc.fillText(postx.s, postx.x, postx.y);
        
		gc.setFill(fgcol);
        gc.setEffect(null);
		gc.fillText(postx.s, postx.x, postx.y);
        
	}
	
	/**
	 * Draws shadow text. only main additional text can be drawn.
	 *
	 * @param listNode the list node
	 * @param font the font
	 * @param fgcol the fgcol
	 * @param bgcol the bgcol
	 * @param postx the postx
	 */
	public static void shadowText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx) {
		// Text (x, y) is the baseline start. The background node is added first, so it sits below
		// the foreground when the list is added to a parent in order.
		Text txtBg = new Text(postx.x, postx.y, postx.s);
        txtBg.setMouseTransparent(true);
        txtBg.setFill(bgcol);
        txtBg.setEffect(new DropShadow(1, bgcol));
		txtBg.setFont(font);
		listNode.add(txtBg);

		Text txtFg = new Text(postx.x, postx.y, postx.s);
        txtFg.setMouseTransparent(true);
        txtFg.setFill(fgcol);
        txtFg.setEffect(null);
		txtFg.setFont(font);
		listNode.add(txtFg);
		
	}
	
	/**
	 * Shadow vertical text.
	 *
	 * @param listNode the list node
	 * @param font the font
	 * @param fgcol the fgcol
	 * @param bgcol the bgcol
	 * @param postx the postx
	 */
	public static void shadowVerticalText(List<Node> listNode, Font font, Color fgcol, Color bgcol, PosText postx) {
		Text txtBg = new Text(0, 0, postx.s);
        txtBg.setMouseTransparent(true);
        txtBg.setFill(bgcol);
        txtBg.setEffect(new DropShadow(1, bgcol));
		txtBg.setFont(font);
		// VISUAL bounds follow the glyph outlines rather than the font's line box, which keeps the
		// rotation centered on the drawn text.
		txtBg.setBoundsType(TextBoundsType.VISUAL);

		// The bounds are read before any transform is added. The foreground reuses them, so both
		// copies turn about the same center.
		Bounds bound = txtBg.getBoundsInLocal();
		// The transforms act on the text in reverse list order. The last Translate moves the
		// text's visual center to the origin, Rotate(90) turns it clockwise about that point, and
		// this Translate puts the center at (postx.x, postx.y). So postx marks the center of the
		// rotated text, not its baseline.
		txtBg.getTransforms().add(new Translate(postx.x, postx.y));	// 축을 그래프 축에 맞추어 이동. 2
		txtBg.getTransforms().add(new Rotate(90));	// 축을 그래프 축에 맞추어 회전 1: 레이블을 축에 대해 회전시키기
		txtBg.getTransforms().add(new Translate(-bound.getCenterX(), -bound.getCenterY()));	// 축을 그래프 축에 맞추어 이동 .3 : 1에서 회전의 중심을 이동된 축에 맞추기 위해 이동
	
		listNode.add(txtBg);

		Text txtFg = new Text(0, 0, postx.s);
        txtFg.setMouseTransparent(true);
        txtFg.setFill(fgcol);
        txtFg.setEffect(null);
		txtFg.setFont(font);
		txtFg.setBoundsType(TextBoundsType.VISUAL);
		txtFg.getTransforms().add(new Translate(postx.x, postx.y));	// 축을 그래프 축에 맞추어 이동. 2
		txtFg.getTransforms().add(new Rotate(90));	// 축을 그래프 축에 맞추어 회전 1: 레이블을 축에 대해 회전시키기
		txtFg.getTransforms().add(new Translate(-bound.getCenterX(), -bound.getCenterY()));	// 축을 그래프 축에 맞추어 이동 .3 : 1에서 회전의 중심을 이동된 축에 맞추기 위해 이동
        
		listNode.add(txtFg);
		
	}

	/**
	 * Draws shadow text. only main additional text can be drawn.
	 *
	 * @param listNode the list node
	 * @param font the font
	 * @param fgcol the fgcol
	 * @param bgcol the bgcol
	 * @param text the text
	 * @param rectParent the rect parent
	 * @param position the position
	 */
	public static void shadowMultilineText(List<Node> listNode, Font font, Color fgcol, Color bgcol, 
			String text, Rectangle rectParent, Pos position) {
		// Nothing is added when the text is null or blank, any argument is null, the font size is
		// 0 or less, or the rect width or height is 0 or less.
		if(text == null || text.isBlank()) {
			log.debug("[UI] shadowMultilineText: 텍스트가 null 또는 빈 문자열");
			return;
		}
		if(listNode == null || font==null || rectParent == null || position == null || fgcol == null || bgcol == null) {
			log.debug("[UI] shadowMultilineText: 필수 파라미터가 null");
			return;
		}
		if(font.getSize() <= 0.0 || rectParent.w<=0.0 || rectParent.h <=0.0) {
			log.trace("shadowMultilineText size is 0");
			return;
		}
		
        // Line heights are the measured bounds times 1.2. calcHeight uses 1.4, so the two methods
        // do not give the same height for the same text.
        final double HEIGHT_CORRECTION_VALUE = 1.2;
        final double GAP = 2.0;

		// "\\R" splits on any line-break sequence, so CRLF counts as one break.
		String[] lines = text.split("\\R");
		double total_width = 0.0;
		double total_height = 0.0;
		double single_height = 0.0;
		
		// check total size for centering
		for (String oneline: lines) {
			Text theText = new Text(oneline);
			theText.setFont(font);
	        theText.maxWidth(rectParent.w);
			Bounds tb = theText.getBoundsInLocal();
			double width = tb.getWidth();
			double height =tb.getHeight()*HEIGHT_CORRECTION_VALUE;	// some additional size for font height.
			if (single_height < height) {
				single_height = height;
			}
			// A line wider than the rect is counted as several rows. The count is the larger of
			// the estimate ceil(width / rect width) and a word-by-word wrap count. For a 450 px
			// line in a 200 px rect the estimate is 3.
			if (width>rectParent.w) {	  /* 한 줄의 텍스트를 그릴 수 없을 만큼 길면*/
				total_width = rectParent.w;
				double linecount = Math.ceil(width / rectParent.w);
				String[] words = oneline.split(" ");
				String tempString = "";
				double linec=1;
				for (String word:words)
				{
					// Words build up with a trailing space each. When the run exceeds the width, a
					// new row starts with the word that overflowed.
					tempString += word;
					tempString += " ";
					theText.setText(tempString);
					if (theText.getBoundsInLocal().getWidth() > rectParent.w)
					{
						linec++;
						tempString = word;
						tempString += " ";
					}
				}
				if (linecount<linec) {
					log.trace("linecount : {}, counted line count : {}", linecount, linec);
					linecount =linec;
				}
				total_height += height*linecount;
			}
			else {
				total_width = Math.max(total_width, width);
				total_height += height;
			}
		}
		total_width += 1.0;
		total_height += 1.0;
		
		// set top points for centering
		double rpTop = rectParent.y + single_height;
		double rpH = rectParent.h - single_height;
		TextAlignment align = TextAlignment.JUSTIFY;
		Point tl = new Point();
		// Baseline positions are treated like the matching center positions. Any value not listed
		// falls through to top-left.
		switch(position) {
		case BASELINE_CENTER:
		case CENTER:
			tl.x = rectParent.x + (rectParent.w-total_width)/2;
			tl.y = rpTop + (rpH-total_height)/2;
			align = TextAlignment.CENTER;
			break;
		case BASELINE_LEFT:
		case CENTER_LEFT:
			tl.x = rectParent.x;
			tl.y = rpTop + (rpH-total_height)/2;
			align = TextAlignment.LEFT;
			break;
		case BASELINE_RIGHT:
		case CENTER_RIGHT:
			tl.x = rectParent.x + (rectParent.w-total_width);
			tl.y = rpTop + (rpH-total_height)/2;
			align = TextAlignment.RIGHT;
			break;
		case BOTTOM_CENTER:
			tl.x = rectParent.x + (rectParent.w-total_width)/2;
			tl.y = rpTop + (rpH-total_height);
			align = TextAlignment.CENTER;
			break;
		case BOTTOM_LEFT:
			tl.x = rectParent.x;
			tl.y = rpTop + (rpH-total_height);
			align = TextAlignment.LEFT;
			break;
		case BOTTOM_RIGHT:
			tl.x = rectParent.x + (rectParent.w-total_width);
			tl.y = rpTop + (rpH-total_height);
			align = TextAlignment.RIGHT;
			break;
		case TOP_CENTER:
			tl.x = rectParent.x + (rectParent.w-total_width)/2;
			tl.y = rpTop;
			align = TextAlignment.CENTER;
			break;
		case TOP_RIGHT:
			tl.x = rectParent.x + (rectParent.w-total_width);
			tl.y = rpTop;
			align = TextAlignment.RIGHT;
			break;
		default:
		case TOP_LEFT:
			tl.x = rectParent.x;
			tl.y = rpTop;
			align = TextAlignment.LEFT;
			break;
		}
		
		double posx = tl.x;
		double posy = tl.y;
		for (String oneline: lines) {
			Text theText = new Text(oneline);
			theText.setFont(font);
	        theText.maxWidth(rectParent.w);

			// draw background
			Text theTextBg = new Text(posx + GAP, posy + GAP, oneline);
	        theTextBg.setMouseTransparent(true);
	        theTextBg.setFont(font);
	        theTextBg.maxWidth(total_width);
	        theTextBg.setWrappingWidth(total_width);
	        theTextBg.setTextAlignment(align);
	        theTextBg.setFill(bgcol);
	        theTextBg.setEffect(new DropShadow(1, bgcol));
			theTextBg.setFont(font);
			listNode.add(theTextBg);

			Text theTextFg = new Text(posx, posy, oneline);
	        theTextFg.setMouseTransparent(true);
	        theTextFg.setFont(font);
	        theTextFg.maxWidth(total_width);
	        // Wrapping to the block width lets the chosen alignment work within the measured
	        // block.
	        theTextFg.setWrappingWidth(total_width);
	        theTextFg.setTextAlignment(align);
	        theTextFg.setFill(fgcol);
	        theTextFg.setEffect(null);
			theTextFg.setFont(font);
			listNode.add(theTextFg);
			
			Bounds tb = theTextFg.getBoundsInLocal();
			double width = tb.getWidth();
			double height =tb.getHeight()*HEIGHT_CORRECTION_VALUE;	// some additional size for font height.
			if (width>rectParent.w) {	  /* 한 줄의 텍스트를 그릴 수 없을 만큼 길면*/
				double linecount = Math.ceil(width / rectParent.w);
				String[] words = oneline.split(" ");
				String tempString = "";
				double linec=1;
				for (String word:words)
				{
					tempString += word;
					tempString += " ";
					theText.setText(tempString);
					if (theText.getBoundsInLocal().getWidth() > rectParent.w)
					{
						linec++;
						tempString = word;
						tempString += " ";
					}
				}
				if (linecount<linec) {
					log.trace("linecount : {}, counted line count : {}", linecount, linec);
					linecount =linec;
				}
				// posy moves down by this line's measured height, multiplied by its row count when
				// the line is wider than the rect, so the next line starts below it.
				posy += (height * linecount);
			}
			else {
				posy += height;
			}
		}
		
	}
	
	
	/**
	 * Setup date picker.
	 *
	 * @param picker the picker
	 */
	public static void setupDatePicker(DatePicker picker) {
		picker.setDayCellFactory(new Callback<DatePicker, DateCell>() {

			@Override
			public DateCell call(DatePicker param) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						// The "today" style class lets CSS mark the current date.
						if (!empty && item != null && item.equals(LocalDate.now())) {
							getStyleClass().add("today");
						}
					}
				};
			}
		});

		picker.setConverter(new StringConverter<LocalDate>() {
			final String defaultpattern = "yyyy-MM-dd";

			private final DateTimeFormatter fastFormatter1 = DateTimeFormatter.ofPattern("yy/MM/dd");
			private final DateTimeFormatter fastFormatter2 = DateTimeFormatter.ofPattern("yy-MM-dd");
			private final DateTimeFormatter defaultFormatter = DateTimeFormatter.ofPattern(defaultpattern);

			{
				// Runs when the converter is built, so the prompt reads "yyyy-mm-dd".
				picker.setPromptText(defaultpattern.toLowerCase());
			}

			@Override
			public String toString(LocalDate date) {
				if (date != null) {
					return defaultFormatter.format(date);
				} else {
					return "";
				}
			}

			@Override
			public LocalDate fromString(String string) {
				// Empty or null text clears the value. Two-digit years (slash form, then dash
				// form) parse into 2000-2099; four-digit years fail both and reach the default
				// pattern. If the last pattern fails, DateTimeParseException goes to the caller.
				if (string!=null && !string.isEmpty()) {
					try {
						return LocalDate.parse(string, fastFormatter1);
					}catch(DateTimeParseException pe) {
						try {
							return LocalDate.parse(string, fastFormatter2);
						}catch(DateTimeParseException pe1) {
							return LocalDate.parse(string, defaultFormatter);
						}
					}
				} else {
					return null;
				}
			}
		});
	}

	/**
	 * Caculate String height.
	 *
	 * @param text the text
	 * @param font the font
	 * @param limitWidth the limit width
	 * @return the double
	 */
	public static double calcHeight(String text, Font font, double limitWidth, Boolean bWarp)
	{
        final double HEIGHT_CORRECTION_VALUE = 1.4;

		// bWarp is a Boolean, so passing null throws on unboxing. Without wrapping, the whole text
		// is measured as one Text node, whose bounds already span its line breaks.
		if (!bWarp) {
			Text theText = new Text(text);
			theText.setFont(font);
	        theText.maxWidth(limitWidth);
	        return theText.getBoundsInLocal().getHeight() * HEIGHT_CORRECTION_VALUE;
		}

		String[] lines = text.split("\\R");
		double total_width = 0.0;
		double total_height = 0.0;
		
		for (String oneline: lines) {
			Text theText = new Text(oneline);
			theText.setFont(font);
	        theText.maxWidth(limitWidth);
			Bounds tb = theText.getBoundsInLocal();
			double width = tb.getWidth();
			double height =tb.getHeight()*HEIGHT_CORRECTION_VALUE;	// some additional size for font height.
			if (width>limitWidth) {	  /* 한 줄의 텍스트를 그릴 수 없을 만큼 길면*/
				total_width = limitWidth;
				double linecount = Math.ceil(width / limitWidth);
				String[] words = oneline.split(" ");
				String tempString = "";
				double linec=1;
				for (String word:words)
				{
					tempString += word;
					tempString += " ";
					theText.setText(tempString);
					if (theText.getBoundsInLocal().getWidth() > limitWidth)
					{
						linec++;
						tempString = word;
						tempString += " ";
					}
				}
				if (linecount<linec) {
					log.trace("linecount : {}, counted line count : {}", linecount, linec);
					linecount =linec;
				}
				total_height += height*linecount;
			}
			else {
				total_width = Math.max(total_width, width);
				total_height += height;
			}
		}
		total_height += 1.0;
		return total_height;
	}
	
	/**
	 * Copy selection to clipboard.
	 *
	 * @param table the table
	 */
	public static void copySelectionToClipboard(final TableView<?> table) {
		// The TreeSet drops repeated row indexes that come from several selected cells in one row,
		// and sorts them ascending. Each selected row is exported once, with every column, not
		// only the selected cells.
		Set<Integer> rows = new TreeSet<>();
		for (final TablePosition tablePosition : table.getSelectionModel().getSelectedCells()) {
			rows.add(tablePosition.getRow());
		}
		final StringBuilder strb = new StringBuilder();
		boolean firstRow = true;

		boolean skipSep = false;
		for (final Integer row : rows) {
			if (!firstRow) {
				// Rows are joined by '\n', with no newline after the last row.
				strb.append('\n');
			}
			firstRow = false;
			boolean firstCol = true;
			for (final TableColumn<?, ?> column : table.getColumns()) {
				// Top-level cells are separated by commas. A null cell writes nothing and also
				// suppresses the comma before the next cell.
				if (!firstCol && !skipSep) {
					strb.append(',');
				}
				firstCol = false;
				
				skipSep = false;
				if (!column.getColumns().isEmpty()) {
					// For a group column, its sub-columns (one level only) are joined by spaces,
					// with no space before the first one.
					skipSep = true;
					// sub header columns
					for (final TableColumn<?, ?> subcolumn : column.getColumns()) {
						if (!firstCol && !skipSep) {
							strb.append(' ');
						}
						skipSep = false;
						final Object cellData = subcolumn.getCellData(row);
						strb.append(cellData == null ? "" : cellData.toString());
						skipSep = cellData == null;
					}
				} else {
					final Object cellData = column.getCellData(row);
					strb.append(cellData == null ? "" : cellData.toString());
					skipSep = cellData == null;
				}
			}
		}
		final ClipboardContent clipboardContent = new ClipboardContent();
		clipboardContent.putString(strb.toString());
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}

	/**
	 * Copy all to clipboard.
	 *
	 * @param table the table
	 */
	public static void copyAllToClipboard(final TableView<?> table) {
		// Covers every item index from 0 to size - 1 in items-list order, using the same text
		// layout as copySelectionToClipboard.
		int[] rows =  IntStream.range(0, table.getItems().size()).toArray();
		final StringBuilder strb = new StringBuilder();
		boolean firstRow = true;

		boolean skipSep = false;
		for (final int row : rows) {
			if (!firstRow) {
				strb.append('\n');
			}
			firstRow = false;
			boolean firstCol = true;
			for (final TableColumn<?, ?> column : table.getColumns()) {
				if (!firstCol && !skipSep) {
					strb.append(',');
				}
				firstCol = false;
				
				skipSep = false;
				if (!column.getColumns().isEmpty()) {
					skipSep = true;
					// sub header columns
					for (final TableColumn<?, ?> subcolumn : column.getColumns()) {
						if (!firstCol && !skipSep) {
							strb.append(' ');
						}
						skipSep = false;
						final Object cellData = subcolumn.getCellData(row);
						strb.append(cellData == null ? "" : cellData.toString());
						skipSep = cellData == null;
					}
				} else {
					final Object cellData = column.getCellData(row);
					strb.append(cellData == null ? "" : cellData.toString());
					skipSep = cellData == null;
				}
			}
		}
		final ClipboardContent clipboardContent = new ClipboardContent();
		clipboardContent.putString(strb.toString());
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}

	/**
	 * Copy string to clipboard.
	 *
	 * @param text Text to be copied
	 */
	public static void copyToClipboard(String text) {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(text);
		clipboard.setContent(content);
	}

	
	/**
	 * Open URL in default browser.
	 *
	 * @param url Website URL
	 */
	public static void openUrlInBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				// When browsing is unsupported or throws, the URL is copied to the clipboard
				// instead. This includes a malformed URL rejected by URI.create.
				Desktop.getDesktop().browse(URI.create(url));
				return;
			}
		} catch (Exception ex) {
			log.warn("openUrlInBrowser failed for {}: {}", url, ex.getMessage());
		}
		// Fallback when Desktop is not supported or browsing failed
		copyToClipboard(url);
	}

	/**
	 * Open email client.
	 *
	 * @param email Email address
	 */
	public static void openMailto(String email) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				// The address is appended without encoding. Characters URI.create rejects, such as
				// spaces, throw and lead to the clipboard fallback.
				Desktop.getDesktop().mail(URI.create("mailto:" + email));
				return;
			}
		} catch (Exception ex) {
			log.warn("openMailto failed for {}: {}", email, ex.getMessage());
		}
		// Fallback when Desktop is not supported or mailing failed
		copyToClipboard(email);
	}
	
	/**
	 * Copy selection to clipboard with labels and line breaks.
	 *
	 * @param table Table view
	 */
	public static void copySelectionToClipboardWithLabels(final TableView<?> table) {
		Set<Integer> rows = new TreeSet<>();
		for (final TablePosition tablePosition : table.getSelectionModel().getSelectedCells()) {
			rows.add(tablePosition.getRow());
		}

		final StringBuilder strb = new StringBuilder();
		int rowIndex = 0;
		for (final Integer row : rows) {
			if (rowIndex > 0) {
				// Each value line already ends in '\n', so this extra break leaves a blank line
				// between rows.
				strb.append("\n"); // Add a line break between rows
			}

			// Add row number if in multi-row selection mode
			if (rows.size() > 1) {
				// Numbers count position in the selection, starting at 1, not the table row:
				// selecting rows 3 and 7 gives [1] and [2]. Numbers appear only when more than one
				// row is selected.
				strb.append("[").append(rowIndex + 1).append("]\n");
			}

			for (final TableColumn<?, ?> column : table.getColumns()) {
				if (!column.getColumns().isEmpty()) {
					// Sub header columns
					for (final TableColumn<?, ?> subcolumn : column.getColumns()) {
						appendLabeledValue(strb, subcolumn.getText(), subcolumn.getCellData(row));
					}
				} else {
					appendLabeledValue(strb, column.getText(), column.getCellData(row));
				}
			}
			rowIndex++;
		}
		final ClipboardContent clipboardContent = new ClipboardContent();
		// trim removes the newline at the end of the last value line.
		clipboardContent.putString(strb.toString().trim()); // Remove trailing whitespace
		Clipboard.getSystemClipboard().setContent(clipboardContent);
	}

	/**
	 * Appends "label: value" and a newline. Null values, empty collections and values that are
	 * blank after whitespace is collapsed add nothing, not even the label. Collection elements are
	 * joined with ", ", and null elements become empty text.
	 */
	private static void appendLabeledValue(final StringBuilder strb, final String label, final Object value) {
		if (value == null)
			return;

		String strValue;
		if (value instanceof Collection<?> col) {
			if (col.isEmpty())
				return;
			// Convert collection to comma-separated string
			StringBuilder csb = new StringBuilder();
			for (Object o : col) {
				if (csb.length() > 0)
					csb.append(", ");
				csb.append(o == null ? "" : o.toString());
			}
			strValue = csb.toString();
		} else {
			strValue = value.toString();
		}

		// Normalize strValue: remove leading/trailing spaces and compress internal spaces into one
		strValue = strValue.trim().replaceAll("\\s+", " ");
		if (strValue.isEmpty())
			return;

		// Normalize label: remove leading/trailing spaces and compress internal spaces into one
		String cleanLabel = label == null ? "" : label.trim().replaceAll("\\s+", " ");

		// With no usable label, only the value is written.
		if (cleanLabel.isEmpty()) {
			strb.append(strValue).append("\n");
		} else {
			strb.append(cleanLabel).append(": ").append(strValue).append("\n");
		}
	}

	/**
	 * Get a Kelly color by order.
	 *
	 * @param order the order of the color
	 * @return the Kelly color
	 */
	public static Color getColor(int order) {
        // make sure order is not negative
        while (order < 0) {
            // Negative orders wrap around: -3 becomes 17 and picks index 17, while 23 picks index
            // 3.
            order += KELLY_COLORS.length;
        }
        
        // Use modulo to handle orders larger than the array size
        int index = order % KELLY_COLORS.length;
        return KELLY_COLORS[index];
    }
	
	/**
	 * Set the background color of the region.
	 *
	 * @param rgn the region
	 * @param color the color
	 */
	public static void SetBackground(Region rgn, Color color) {
		final BackgroundFill background_fill = new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY);
		final Background background = new Background(background_fill);
		rgn.setBackground(background);
	}

	/**
	 * Set the visibility of the node.
	 *
	 * @param node the node
	 * @param bVisible the visibility of the node
	 */
	public static void setVisible(Node node, boolean bVisible) {
		node.setVisible(bVisible);
		// managed follows visible, so a hidden node also gives up its layout space.
		node.setManaged(bVisible);
	}

    // Method to save the state of the TableView
	public static <T> String saveTableViewState(TableView<T> tableView) {
		List<ColumnState> states = new ArrayList<>();
		List<TableColumn<T, ?>> sortOrder = tableView.getSortOrder(); // Get current sort order

		int index = 0;
		for (TableColumn<T, ?> column : tableView.getColumns()) {
			String text = column.getText();
			double width = column.getWidth();
			TableColumn.SortType sortType = column.getSortType();

			// Check if the column is part of the current sort order
			boolean isSorted = sortOrder.contains(column);

			// Save index, text, width, and sorting type (if sorted)
			states.add(new ColumnState(index++, text, width, isSorted ? sortType!=null?sortType.toString():"ASCENDING" : null));
		}
		Gson gson = new Gson();
		return gson.toJson(states);
	}

	// Method to load and restore the state of the TableView
	public static <T> void loadTableViewState(TableView<T> tableView, String json) {
		if(tableView == null || json == null || json.isBlank())return;

	    Gson gson = new Gson();
	    ColumnState[] states = gson.fromJson(json, ColumnState[].class);

	    // 원본 컬럼 리스트 보관
	    List<TableColumn<T, ?>> originalColumns = new ArrayList<>(tableView.getColumns());

	    // '구형식(버전1)'인지 빠른 판별: 최소 2개 이상이고 모든 항목 index==0 이면 구형식으로 간주
	    boolean isLegacyData = (states.length > 1) && Arrays.stream(states).allMatch(s -> s.index == 0);

	    // Legacy entries are matched to columns by list position only. Surplus entries or surplus
	    // columns are ignored, and column order and sorting stay as they are.
	    if (isLegacyData) {
	        // 구형식: 컬럼 순서는 건드리지 않고 width만 위치 기반으로 적용
	        for (int i = 0; i < Math.min(states.length, originalColumns.size()); i++) {
	            originalColumns.get(i).setPrefWidth(states[i].width);
	        }
	        return; // 정렬까지는 적용하지 않음
	    }

	    // 여기부터는 신형식(버전2) 처리: 컬럼 텍스트로 매핑하고, 일치하는 텍스트가 없으면 index로 매핑하여 복원
	    Map<Integer, TableColumn<T, ?>> indexToColumn = new HashMap<>();
	    for (int i = 0; i < originalColumns.size(); i++) {
	        indexToColumn.put(i, originalColumns.get(i));
	    }

	    // 컬럼 순서 재구성
	    Map<ColumnState, TableColumn<T, ?>> stateToColumn = new HashMap<>();
	    tableView.getColumns().clear();
	    for (ColumnState state : states) {
	        TableColumn<T, ?> column = findStateColumn(indexToColumn, state);
	        if (column != null) {
	            stateToColumn.put(state, column);
	            column.setPrefWidth(state.width);
	            if (state.sortType != null) {
	                // valueOf needs an exact SortType name such as ASCENDING or DESCENDING; any
	                // other text throws IllegalArgumentException.
	                column.setSortType(TableColumn.SortType.valueOf(state.sortType));
	            }
	            tableView.getColumns().add(column);
	            // Removing the entry means each column is used only once.
	            // Whatever remains afterwards is exactly the set of columns the data did not name.
	            indexToColumn.values().remove(column);
	        }
	    }

	    // 남은 컬럼 추가(중복 방지)
	    for (TableColumn<T, ?> remainingColumn : indexToColumn.values()) {
	        tableView.getColumns().add(remainingColumn);
	    }

	    // 정렬 적용 (첫 번째 정렬 컬럼만)
	    tableView.getSortOrder().clear();
	    // Only the first state that has a sort type and still maps to a column becomes the sort
	    // key. Sort types of later states are set on their columns but do not sort.
	    for (ColumnState state : states) {
	        TableColumn<T, ?> column = null;
	        // 재구성 시 매핑된 컬럼 찾기
	        for (TableColumn<T, ?> col : tableView.getColumns()) {
	            // The lookup uses the column this state was mapped to when the columns were
	            // reordered above.
	            if (stateToColumn.get(state) == col) {
	                column = col;
	                break;
	            }
	        }
	        if (column != null && state.sortType != null) {
	            tableView.getSortOrder().add(column);
	            break;
	        }
	    }

	}

    // Finds the unused column whose text matches the state, else the unused column at its index.
    private static <T> TableColumn<T, ?> findStateColumn(Map<Integer, TableColumn<T, ?>> columns, ColumnState state) {
        for (TableColumn<T, ?> col : columns.values()) {
            if (state.text != null && state.text.equals(col.getText())) return col;
        }
        return columns.get(state.index);
    }

    // Store column state information
    static class ColumnState {
        /**
         * These field names are the JSON keys Gson writes and reads back, so renaming a field
         * leaves that value unread in stored state.
         */
        int index;
        String text;
        double width;
        String sortType;

        public ColumnState(int index, String text, double width, String sortType) {
            this.index = index;
            this.text = text;
            this.width = width;
            this.sortType = sortType;
        }
    }

	/**
	 * Show a tooltip near the given node.
	 * 
	 * @param node the node to show the tooltip for
	 * @param message the message to display in the tooltip
	 */
	private static void showTooltip(Node node, String message) {
		Tooltip tooltip = new Tooltip(message);
		tooltip.setAutoHide(true);
		// localToScreen returns null when the node is not in a showing window, so the node must be
		// on screen.
		Point2D p = node.localToScreen(0, 0);
		tooltip.show(node, p.getX() + 10, p.getY() + 20);
		// The tooltip hides after 1.5 s; autoHide lets it close earlier.
		PauseTransition delay = new PauseTransition(Duration.seconds(1.5));
		delay.setOnFinished(e -> tooltip.hide());
		delay.play();
	}

	/**
	 * Display the about box with manufacturer and contact information.
	 *
	 * @param title The program title
	 * @param programName The program name
	 * @param description The program description
	 * @param isDarkTheme True for dark mode
	 * @param spec Optional regulatory description spec (null for the plain Help panel)
	 */
	public static void aboutbox(final String title, final String programName, final String description, final boolean isDarkTheme,
			final AboutLabelSpec spec) {
		final Config cfg = Config.getInstance();
		// Produces the version followed by its patch in parentheses, for example "1.2 (3)".
		final String version = String.format("%s (%s)", cfg.getVersion(), cfg.getVersionPatch());

		// Theme-aware color scheme
		Color textColor = isDarkTheme ? Color.WHITE : Color.BLACK;
		Color subTextColor = isDarkTheme ? Color.LIGHTGRAY : Color.DIMGRAY;
		Color buildColor = isDarkTheme ? Color.LIGHTBLUE : Color.DARKBLUE;
		Color installColor = isDarkTheme ? Color.LIGHTGREEN : Color.DARKGREEN;
		Color validColor = isDarkTheme ? Color.SALMON : Color.FIREBRICK;
		Color panelBg = isDarkTheme ? Color.web("#2B2B2B") : Color.WHITE;

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setResizable(true);  // 사용자가 크기 조절 가능하게 설정
		// The localized title must hold a %s for title. Any additional format specifier has no
		// argument and throws.
		alert.setTitle(String.format(I18nUtil.get("about.title"), title));
		alert.setHeaderText(String.format("%s (ver.%s)", programName, version));

	    // 스타일이 적용된 정보 생성
	    final TextFlow dateFlow = new TextFlow();
	    dateFlow.setLineSpacing(4);

		Text build = new Text(I18nUtil.get("about.buildDate") + " ");
	    build.setFill(textColor);
	    Text buildVal = new Text(cfg.getBuildDateString() + "\n");
	    buildVal.setFill(buildColor);

		Text install = new Text(I18nUtil.get("about.installDate") + " ");
	    install.setFill(textColor);
	    Text installVal = new Text(cfg.getInstallDateString() + "\n");
	    installVal.setFill(installColor);

		Text valid = new Text(I18nUtil.get("about.validUntil") + " ");
	    valid.setFill(textColor);
	    Text validVal = new Text(cfg.getInstallValidDateString());
	    validVal.setFill(validColor);

	    dateFlow.getChildren().addAll(build, buildVal, install, installVal, valid, validVal);
	    dateFlow.setStyle("-fx-font-size: 13px;");

	    final Label labelDesc = new Label(description);
	    labelDesc.setWrapText(true);
	    labelDesc.setTextFill(textColor);
	    // An inline style takes precedence over stylesheets, so the text keeps the theme color
	    // even if a dialog stylesheet sets label colors.
	    labelDesc.setStyle("-fx-text-fill: " + ThemeColors.toHex(textColor) + ";");

		// Regulatory description (IFU/manual reference)
		VBox specBox = null;
		// With a spec, the panel shows a regulatory section and an optional AI section. Without
		// one, it shows the fixed manufacturer lines and click-to-copy links.
		if (spec != null) {
			specBox = new VBox(4);
			specBox.setPadding(new Insets(0));

			final Label labelManufacturer = new Label(spec.manufacturer());
			final Label labelLicenseNo = new Label(spec.licenseNo());
			final Label labelProductName = new Label(spec.productName());
			final Label labelProductCode = new Label(spec.productCode());
			final Label labelMfgDate = new Label(spec.mfgDate());
			final Label labelMfgYearMonth = new Label(spec.mfgYearMonth());
			final Label labelVersion = new Label(spec.version());
			final Label labelUdiHeader = new Label(spec.udiHeader());
			final Label labelUdiDi = new Label("  " + spec.udiDi());
			final Label labelUdiPi = new Label("  " + spec.udiPi());

			// EIFU link: prefix text followed by a link that opens the manual
			TextFlow textFlowEifu = null;
			if (spec.eifuUrl() != null) {
				Text eifuPrefix = new Text(I18nUtil.get("about.label.eifu") + " ");
				eifuPrefix.setFill(textColor);
				eifuPrefix.setFont(Font.font(13));
				Hyperlink eifuLink = new Hyperlink(I18nUtil.get("about.label.eifuLinkText"));
				eifuLink.setTextFill(textColor);
				eifuLink.setFont(Font.font(13));
				String eifuUrl = spec.eifuUrl();
				eifuLink.setOnAction(e -> ManualLauncher.openManual(eifuUrl));
				textFlowEifu = new TextFlow(eifuPrefix, eifuLink);
			}

			// Contact: header followed by email and/or URL links
			TextFlow textFlowContact = null;
			if (spec.contactEmail() != null || spec.contactUrl() != null) {
				// The header ends in "\n  - ", so each contact link starts its own bullet line.
				// The separator between them is added only when both email and URL exist.
				Text contactHeader = new Text(I18nUtil.get("about.label.contact") + "\n  - ");
				contactHeader.setFill(textColor);
				contactHeader.setFont(Font.font(13));

				List<Node> contactNodes = new ArrayList<>();
				contactNodes.add(contactHeader);

				if (spec.contactEmail() != null) {
					String em = spec.contactEmail();
					Hyperlink emLink = new Hyperlink(em);
					emLink.setTextFill(textColor);
					emLink.setFont(Font.font(13));
					emLink.setOnAction(e -> openMailto(em));
					contactNodes.add(emLink);
				}

				if (spec.contactUrl() != null) {
					if (spec.contactEmail() != null) {
						Text sep = new Text("\n  - ");
						sep.setFill(textColor);
						sep.setFont(Font.font(13));
						contactNodes.add(sep);
					}
					String urlStr = spec.contactUrl();
					Hyperlink urlLn = new Hyperlink(urlStr);
					urlLn.setTextFill(textColor);
					urlLn.setFont(Font.font(13));
					urlLn.setOnAction(e -> openUrlInBrowser(urlStr));
					contactNodes.add(urlLn);
				}

				textFlowContact = new TextFlow(contactNodes.toArray(new Node[0]));
			}

			// AI information (wrapped inside TitledPane below).

			TextFlow textFlowAiInfo = null;
			if (spec.aiInfo() != null) {
				Text aiInfoText = new Text(spec.aiInfo());
				aiInfoText.setFill(textColor);
				aiInfoText.setFont(Font.font(13));
				textFlowAiInfo = new TextFlow(aiInfoText);
				textFlowAiInfo.setLineSpacing(2);
			}

			// Apply common style to the spec labels
			Label[] specLabels = {
				labelManufacturer, labelLicenseNo, labelProductName, labelProductCode, labelMfgDate, labelMfgYearMonth,
				labelVersion, labelUdiHeader, labelUdiDi, labelUdiPi
			};
			final String specTextCss = "-fx-text-fill: " + ThemeColors.toHex(textColor) + ";";
			for (Label lb : specLabels) {
				lb.setWrapText(true);
				lb.setTextFill(textColor);
				lb.setMaxWidth(Double.MAX_VALUE);
				lb.setFont(Font.font(13));
				lb.setStyle(specTextCss);
			}

			// Regulatory block -- wrapped in TitledPane so regulatory + EIFU + contact can be folded.
			VBox regulatoryBox = new VBox(6);
			regulatoryBox.setPadding(new Insets(8, 4, 8, 4));
			regulatoryBox.getChildren().addAll(specLabels);
			if (textFlowEifu != null)
				regulatoryBox.getChildren().add(textFlowEifu);
			if (textFlowContact != null)
				regulatoryBox.getChildren().add(textFlowContact);

			final String contentBgCss = ThemeColors.toHex(panelBg);
			final String titledPaneStyle = "-fx-text-fill: " + ThemeColors.toHex(textColor) + "; -fx-color: "
					+ contentBgCss + "; -fx-mark-color: " + ThemeColors.toHex(textColor) + ";";
			regulatoryBox.setStyle("-fx-background-color: " + contentBgCss + ";");
			TitledPane regulatoryPane = new TitledPane(I18nUtil.get("about.section.regulatory"), regulatoryBox);
			regulatoryPane.setExpanded(true);
			regulatoryPane.setStyle(titledPaneStyle);

			// AI info collapsed by default
			TitledPane aiInfoPane = null;
			if (textFlowAiInfo != null) {
				VBox aiBox = new VBox(6);
				aiBox.setPadding(new Insets(8, 4, 8, 4));
				aiBox.setStyle("-fx-background-color: " + contentBgCss + ";");
				aiBox.getChildren().add(textFlowAiInfo);
				aiInfoPane = new TitledPane(I18nUtil.get("about.section.aiInfo"), aiBox);
				aiInfoPane.setExpanded(false);
				aiInfoPane.setStyle(titledPaneStyle);
			}

			specBox.getChildren().add(regulatoryPane);
			if (aiInfoPane != null)
				specBox.getChildren().add(aiInfoPane);
		}

		Label labelBottom;
		if (spec != null) {
			labelBottom = new Label(I18nUtil.get("about.copyright"));
		} else {
			labelBottom = new Label(I18nUtil.get("about.copyright") + "\n" + I18nUtil.get("about.manufacturer") + "\n" + I18nUtil.get("about.country"));
		}
		labelBottom.setWrapText(true);
		labelBottom.setMaxWidth(Double.MAX_VALUE);
		labelBottom.setMaxHeight(Double.MAX_VALUE);
		labelBottom.setTextFill(subTextColor);
		labelBottom.setFont(Font.font(11));
		labelBottom.setStyle("-fx-text-fill: " + ThemeColors.toHex(subTextColor) + ";");

		VBox bottom;
		if (spec != null) {
			bottom = new VBox(0, labelBottom);
		} else {
			Text emailLabel = new Text("    " + I18nUtil.get("about.customerSupport") + " ");
			emailLabel.setFill(subTextColor);
			emailLabel.setFont(Font.font(11));

			// On this path the links only copy their text and show a confirmation tooltip.
			Hyperlink emailLink = new Hyperlink("support@vendor.example");
			emailLink.setOnAction(e -> {
				copyToClipboard("support@vendor.example");
				showTooltip(emailLink, I18nUtil.get("about.emailCopied"));
			});
			emailLink.setTextFill(subTextColor);
			emailLink.setFont(Font.font(11));

			Hyperlink urlLink = new Hyperlink("https://www.vendor.example");
			urlLink.setOnAction(e -> {
				copyToClipboard("https://www.vendor.example");
				showTooltip(urlLink, I18nUtil.get("about.urlCopied"));
			});
			urlLink.setTextFill(subTextColor);
			urlLink.setFont(Font.font(11));

			Tooltip.install(emailLink, new Tooltip(I18nUtil.get("about.clickToCopy")));
			Tooltip.install(urlLink, new Tooltip(I18nUtil.get("about.clickToCopy")));

			HBox linkBox = new HBox(5, emailLabel, emailLink, new Text("|"), urlLink);
			linkBox.setAlignment(Pos.CENTER_LEFT);
			linkBox.setPadding(new Insets(0));

			bottom = new VBox(0, labelBottom, linkBox);
		}

		VBox content = new VBox(10);
		content.setPadding(new Insets(10));

		// Build the dialog content
		if (spec != null && specBox != null) {
			// 각 TitledPane을 하나의 스크롤 영역으로 감싸기
			ScrollPane masterSpecArea = new ScrollPane(specBox);
			// fitToWidth makes the content as wide as the viewport, so labels wrap there instead
			// of scrolling sideways.
			masterSpecArea.setFitToWidth(true);
			masterSpecArea.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
			masterSpecArea.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

			content.getChildren().addAll(labelDesc, dateFlow, masterSpecArea, bottom);
			// Extra height goes to the scroll area first.
			VBox.setVgrow(masterSpecArea, Priority.ALWAYS);
		} else {
			content.getChildren().addAll(labelDesc, dateFlow, bottom);
		}

		VBox.setVgrow(labelDesc, Priority.SOMETIMES);
		VBox.setVgrow(dateFlow, Priority.SOMETIMES);
		VBox.setVgrow(labelBottom, Priority.SOMETIMES);
		VBox.setVgrow(bottom, Priority.SOMETIMES);

		alert.getDialogPane().setContent(content);

		JavaFXUtil.setupAlertForCenteredDisplay(alert);

		if (spec != null) {
			alert.getDialogPane().setPrefWidth(790);
		}
		// Height is 860 with a spec and 500 without; the width is fixed only when there is a spec.
		alert.getDialogPane().setPrefHeight(spec != null ? 860: 500);
		alert.getDialogPane().setMaxHeight(Double.MAX_VALUE);

		ButtonType closeBtn = new ButtonType(I18nUtil.get("common.close"), ButtonBar.ButtonData.OK_DONE);
		alert.getButtonTypes().setAll(closeBtn);

		// Returns right away; the dialog does not block.
		alert.show(); // 비블로킹 대화상자 표시
	}

	/**
	 * Display the user info for current user.
	 *
	 * @param user the user
	 */
	public static void UserInfo(UserModel user) {
    	// A null user gets a warning box instead of the dialog.
    	if(user == null) {
			MyFxAlert.showWarningBox("Current user is not exist", MyFxAlert.NORMAL_WAIT);
    		return;
    	}
    	
    	// 스타일 클래스가 적용된 칩(라벨 포함) 생성
	    Function<String, HBox> makeChip = (styleClass) -> {
	        Label t = new Label(); t.setTextFill(Color.WHITE); t.setFont(Font.font(12));
	        HBox box = new HBox(t);
	        box.setAlignment(Pos.CENTER);
	        box.setPadding(new Insets(4,10,4,10));
	        box.getStyleClass().add(styleClass);
	        return box;
	    };
	    
	    BiFunction<String, String, HBox> chip = (text, styleClass) -> {
	        HBox box = makeChip.apply(styleClass);
	        ((Label) box.getChildren().get(0)).setText(text);
	        return box;
	    };
    	
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(18));
        root.getStyleClass().add("ui-root");
        
		// 카드 본문 시작
        VBox card = new VBox(14);
        card.setPadding(new Insets(18));
        card.getStyleClass().add("ui-card");
        root.setCenter(card);

        // 상단: 원형 아이콘 + 타이틀/부제
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        
        StackPane circle = new StackPane();
        circle.setPrefSize(38, 38); circle.setMaxSize(38, 38);
        circle.getStyleClass().add("ui-icon-circle");

        Label infoIcon = new Label("i");
        infoIcon.getStyleClass().add("ui-icon-label");
        infoIcon.setFont(Font.font("System", FontWeight.BOLD, 22));
        circle.getChildren().add(infoIcon);

        VBox titleBox = new VBox(2);
        Label title = new Label(I18nUtil.get("userInfo.title"));
        title.getStyleClass().add("ui-title");
        title.setFont(Font.font("System", FontWeight.SEMI_BOLD, 16));
        Label subtitle = new Label(I18nUtil.get("userInfo.subtitle"));
        subtitle.getStyleClass().add("ui-subtitle");
        subtitle.setFont(Font.font(12));
        titleBox.getChildren().addAll(title, subtitle);

        header.getChildren().addAll(circle, titleBox);
        card.getChildren().add(header);

        // 구분선
        Separator sep = new Separator();
        sep.setOpacity(0.5);
        card.getChildren().add(sep);

        // 본문 2열 그리드
        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(10);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setMinWidth(Region.USE_PREF_SIZE);
        c1.setPrefWidth(Region.USE_COMPUTED_SIZE);

        c1.setHgrow(Priority.NEVER);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().setAll(c1, c2);

        // 공통 라벨 스타일
        BiConsumer<String, Node> addRow = (label, node) -> {
            // A node without a row index gets a new bottom row. On an empty grid the row count is
            // 0, so the label goes to row 0; the count then becomes 1, and the value goes to row 1
            // - 1 = 0. This only works because the label is added before the value.
            Label lb = new Label(label);
            lb.getStyleClass().add("ui-label");
            lb.setFont(Font.font(12));
            grid.add(lb, 0, GridPane.getRowIndex(node)==null? grid.getRowCount() : GridPane.getRowIndex(node));
            grid.add(node, 1, GridPane.getRowIndex(node)==null? grid.getRowCount()-1 : GridPane.getRowIndex(node));
        };

        // 값 라벨(기본)
        Function<String, Label> vlabel = (text) -> {
            Label l = new Label(text);
            l.getStyleClass().add("ui-value");
            l.setFont(Font.font("System", FontWeight.NORMAL, 13));
            return l;
        };

        // 롤(Role)별 칩 생성
        String roleStr = String.valueOf(user.getRole());
        // Only "admin", in any letter case, gets the admin chip. A null role becomes the string
        // "null" and gets the user chip.
        String roleChipClass = roleStr.equalsIgnoreCase("admin") ? "ui-chip-admin" : "ui-chip-user";

        // 만료일 관련 처리
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime exp = user.getExpirationDate();
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	    Node expNode;
	    if (exp == null) {
	        expNode = chip.apply("No Expiration", "ui-chip-neu");
	    } else if (exp.isBefore(now)) {
	        expNode = new HBox(8, chip.apply(I18nUtil.get("userInfo.expired"), "ui-chip-err"), vlabel.apply("  " + exp.format(fmt)));
	        ((HBox)expNode).setAlignment(Pos.CENTER_LEFT);
	    } else {
	        // toDays truncates. Anything under 24 hours left shows the "today" text, and 30 hours
	        // left shows D-1.
	        long days = java.time.Duration.between(now, exp).toDays();
	        String dstr = (days > 0) ? ("D-" + days) : I18nUtil.get("userInfo.today");
	        expNode = new HBox(8, chip.apply(I18nUtil.get("userInfo.valid") + " • " + dstr, "ui-chip-ok"), vlabel.apply("  " + exp.format(fmt)));
	        ((HBox)expNode).setAlignment(Pos.CENTER_LEFT);
	    }

	    // 인증서 DN 개수: 클릭 가능한 하이퍼링크처럼
        int certDnCount = (user.getCertDNs() != null) ? user.getCertDNs().size() : 0;
        Hyperlink certLink = new Hyperlink(String.valueOf(certDnCount));
        certLink.getStyleClass().add("ui-link"); certLink.setBorder(Border.EMPTY);
        certLink.setOnAction(e -> MyFxAlert.showMsgBox("Registered certDN count : " + certDnCount, MyFxAlert.NORMAL_WAIT));
        HBox certBox = new HBox(certLink); certBox.setAlignment(Pos.CENTER_LEFT);

	    // 세션 상태: 유효/만료 칩
	    Pair<Boolean,String> sess = ServerChecker.checSession(user);
	    Node sessNode;
        if (sess.getFirst()) {
        	sessNode = chip.apply(I18nUtil.get("userInfo.active"), "ui-chip-ok");
        } else {
        	sessNode = new HBox(8, chip.apply("Invalid", "ui-chip-err"), vlabel.apply(sess.getSecond()));
        	((HBox)sessNode).setAlignment(Pos.CENTER_LEFT);
        }

        // Rows
        addRow.accept(I18nUtil.get("userInfo.loginId"), vlabel.apply(user.getId()));
        addRow.accept(I18nUtil.get("userInfo.name"), vlabel.apply(user.getName()));
        addRow.accept(I18nUtil.get("userInfo.group"), vlabel.apply(user.getGroup()));
        addRow.accept(I18nUtil.get("userInfo.role"), chip.apply(roleStr, roleChipClass));
        addRow.accept(I18nUtil.get("userInfo.certDN"), certBox);
        addRow.accept(I18nUtil.get("userInfo.sessionStatus"), sessNode);
        addRow.accept(I18nUtil.get("userInfo.expirationDate"), expNode);

        card.getChildren().add(grid);
        
        // 하단: 닫기 버튼
        HBox footer = new HBox(); footer.setAlignment(Pos.CENTER_RIGHT); footer.setPadding(new Insets(6,0,0,0));
        Button close = new Button(I18nUtil.get("common.ok"));
        // As the default button, it also fires on Enter.
        close.setDefaultButton(true);
        close.getStyleClass().add("ui-close-btn");
        close.setPadding(new Insets(8,16,8,16));
        close.setFont(Font.font("System", FontWeight.SEMI_BOLD, 12));
        close.setOnAction(e -> {
            Stage closingStage = (Stage) close.getScene().getWindow();
            closingStage.close();
        });
        footer.getChildren().add(close);
        card.getChildren().add(footer);

        // Plain text for log (same content)
        String plainText = String.format(
        	    "Login ID : %s%n" +
        	    "Name : %s%n" +
        	    "Group : %s%n" +
        	    "Role : %s%n" +
        	    "Registered certDN : %d%n" +
        	    "Expiration Date : %s%n",
        	    user.getId(),
        	    user.getName(),
        	    user.getGroup(),
        	    user.getRole(),
        	    certDnCount,
        	    (exp == null? "(none)" : exp.format(fmt)));
        log.trace("[UI] User Information: {}", plainText);

        Stage stage = new Stage();
        stage.setTitle("User Information");
        stage.initModality(Modality.APPLICATION_MODAL);
        // With a transparent stage and scene fill, only the card and its drop shadow are drawn.
        // The stage has no title bar, so it is closed with OK, Enter or Escape, and moved by
        // dragging.
        stage.initStyle(StageStyle.TRANSPARENT);
        // 외곽 그림자
        root.setEffect(new DropShadow(20, Color.color(0,0,0,0.35)));
        // Scene 배경 투명
        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
		// 리소스의 CSS 적용 (있을 경우)
		URL cssUrl = MyFxGui.class.getResource("/user-info-dialog.css");
		if (cssUrl != null) scene.getStylesheets().add(cssUrl.toExternalForm());
		ThemeManager.applyTheme(scene);

        stage.setScene(scene);

		// An event filter sees Escape before the focused control can consume it.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE) stage.close();
		});

		// 드래그로 창 이동
		enableStageDrag(stage, root);
		JavaFXUtil.setupStageForCenteredDisplay(stage);
		// The dialog is modal and this call blocks until it closes.
		stage.showAndWait();
	}
    
    private static void enableStageDrag(Stage stage, Node dragArea) {
    	// A one-element array lets the handlers share and reset the offset. Null means no drag is
    	// in progress.
    	Point2D[] delta = new Point2D[1];
    	dragArea.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
    		// Presses on controls are left alone so those controls still receive their clicks.
    		if (!e.isPrimaryButtonDown()) return;
    		// 인터랙티브 노드(버튼/링크 등) 위에서는 드래그 시작하지 않기
    		if (isInteractive(e.getTarget())) return;
			// Stores the offset of the stage origin from the pointer at press time. Adding it to
			// later pointer positions keeps the grabbed point under the cursor. For example, a
			// press at screen (500, 300) on a stage at (420, 260) stores (-80, -40).
			delta[0] = new Point2D(stage.getX() - e.getScreenX(), stage.getY() - e.getScreenY());
    		dragArea.setCursor(Cursor.MOVE);
    		// The press is consumed in a filter, so it never reaches the non-interactive child
    		// under the pointer.
    		e.consume();
    	});
    	dragArea.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
    		if (delta[0] == null || !e.isPrimaryButtonDown()) return;
    		stage.setX(e.getScreenX() + delta[0].getX());
    		stage.setY(e.getScreenY() + delta[0].getY());
    		e.consume();
    	});
    	// Release always ends the drag and resets the cursor, even when the press was skipped.
    	dragArea.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> { delta[0] = null; dragArea.setCursor(Cursor.DEFAULT); });
    }
    
    /**
     * Walks up the parent chain, so a press on a control's inner text or graphic still counts as
     * the control. Targets that are not Nodes are never interactive.
     */
    private static boolean isInteractive(Object target) {
    	if (!(target instanceof Node)) return false;
		Node n = (Node)target;
		while (n != null) {
    		if (n instanceof ButtonBase || n instanceof Hyperlink || n instanceof TextInputControl ||
    			n instanceof ComboBoxBase || n instanceof ChoiceBox || n instanceof CheckBox ||
    			n instanceof Slider || n instanceof ListView || n instanceof TableView) return true;
    		n = n.getParent();
    	}
    	return false;
    }
    
    // 밝기 기반 자동 전경색 선택 (밝으면 검정, 어두우면 흰색)
    private static Color autoTextColor(Color c) {
        double luminance = 0.299*c.getRed() + 0.587*c.getGreen() + 0.114*c.getBlue();
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }

    // Text position
	public static class PosText{
		/**
		 * shadowText uses (x, y) as the baseline start; shadowVerticalText uses it as the center
		 * of the rotated text.
		 */
		public String s;
		public double x,y;
		public PosText(String s, double x, double y) {
			this.s = s;
			this.x = x;
			this.y = y;
		}

	}
	
}
