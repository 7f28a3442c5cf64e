/*
 * Backs a popup in which the user drags rectangles over a captured image to mark OCR regions, one
 * per search type, and saves them to Config. setOCRdata must run after initialize, which obtains
 * gc, and it supplies the image and the starting regions. The mouse handlers keep the live drag in
 * canvas coordinates (startX..endY). On release the drag becomes an image-coordinate rectangle in
 * previousRect. resizeCanvas redraws the scaled image, the regions and the info label after every
 * change. confirm writes the program and process strings and each usable region to Config.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopCaptureArea extends MyFxSceneController {
	protected static  Logger log = LoggerFactory.getLogger(PopCaptureArea.class);

	/**
	 * Compared against sizes already divided by zoomFactor, so the limit is in image pixels, not
	 * canvas pixels.
	 */
	final int MINIMUM_OCR_AREA=10;
	
	/**
	 * FXML layout
	 */
	@FXML private Canvas canvas;
	@FXML private Button btnZoomout, btnZoomin, btnZoomreset;
	@FXML private HBox hboxSelectType;
	@FXML private ComboBox<DicomEnums.OCRSearchType> cbType;
	@FXML private Label lbInfo, lbHelpText;
	@FXML private Button btnConfirm, btnCancel;
	
	/**
	 * Data
	 */
	private Image image;
	/**
	 * Canvas pixels per image pixel; the buttons change it in steps of 0.1, and zoom-out keeps it
	 * at 0.1 or more.
	 */
	private double zoomFactor = 1.0;		// Zoom factor for the image
	//current selected rectangle
	private double startX;
	private double startY;
	private double endX;
	private double endY;
	//previous initial values
	private Rectangle2D initRect[] = {new Rectangle2D(0,0,0,0),new Rectangle2D(0,0,0,0),new Rectangle2D(0,0,0,0)};
	private Rectangle2D previousRect[] = {new Rectangle2D(0,0,0,0),new Rectangle2D(0,0,0,0),new Rectangle2D(0,0,0,0)};
	//draw region area on canvas
	private GraphicsContext gc;
	/**
	 * Set by setOCRdata and only written to Config in confirm.
	 */
	private String strProgram="";
	private String strProcess="";

	/**
	 * Initialize UI text elements with i18n values
	 */
	private void initializeUITexts() {
		// Initialize button texts
		if (btnZoomout != null) {
			// Each control is null-checked, so a layout without it is skipped instead of failing.
			btnZoomout.setText(I18nUtil.get("ocr.capture.zoomOut"));
		}
		if (btnZoomin != null) {
			btnZoomin.setText(I18nUtil.get("ocr.capture.zoomIn"));
		}
		if (btnZoomreset != null) {
			btnZoomreset.setText(I18nUtil.get("ocr.capture.zoomReset"));
		}
		if (btnConfirm != null) {
			btnConfirm.setText(I18nUtil.get("ocr.capture.confirm"));
		}
		if (btnCancel != null) {
			btnCancel.setText(I18nUtil.get("ocr.capture.cancel"));
		}
		
		// Initialize labels
		if (lbInfo != null) {
			lbInfo.setText(I18nUtil.get("ocr.capture.info"));
		}
		if (lbHelpText != null) {
			lbHelpText.setText(I18nUtil.get("ocr.capture.helpText"));
		}
	}

	/**
	 * Steps run in order: texts, combo items without none, cell rendering, removal of disabled
	 * types, first selection, then handlers. select(0) comes after the removals, so it picks the
	 * first item that remains.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Initialize i18n texts first
		initializeUITexts();
		
		// initialize type list
		cbType.getItems().addAll(Arrays.stream(DicomEnums.OCRSearchType.values())
			.filter(type -> type != DicomEnums.OCRSearchType.none)
			.toList());
		//to display with color
		cbType.setCellFactory(listView -> new ListCell<DicomEnums.OCRSearchType> () {
            // Shows each type's name on a background of that type's own color, so the list matches
            // the rectangle colors drawn on the canvas.
            @Override
            protected void updateItem(DicomEnums.OCRSearchType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setBackground(Background.EMPTY);
                } else {
                    setText(item.get_name());
                    setBackground(new Background(new BackgroundFill(item.get_color(), CornerRadii.EMPTY, Insets.EMPTY)));
                }
            }
        });
        //for cbType button display
        cbType.setButtonCell(new ListCell<DicomEnums.OCRSearchType>() {
            // Same rendering for the closed combo box, which otherwise would show plain text.
            @Override
            protected void updateItem(DicomEnums.OCRSearchType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setBackground(Background.EMPTY);
                } else {
                    setText(item.get_name());
                    setBackground(new Background(new BackgroundFill(item.get_color(), CornerRadii.EMPTY, Insets.EMPTY)));
                }
            }
        });
		//remove by specific types
		if (!Config.getInstance().getBoolean("mView/ocr/capturedob", false)) {
            // Reads the same Config keys as useType, so the list and the drawing and saving logic
            // agree while those settings stay unchanged.
            cbType.getItems().remove(DicomEnums.OCRSearchType.dob);
        }
		if (!Config.getInstance().getBoolean("mView/ocr/capturebodypart", false)) {
            cbType.getItems().remove(DicomEnums.OCRSearchType.bodypart);
        }
		cbType.getSelectionModel().select(0);
		// Loads the chosen type's stored region into the drag fields without redrawing; it appears
		// at the next resizeCanvas call.
		cbType.setOnAction(event -> {
			DicomEnums.OCRSearchType type=getType();
			if (!useType(type)) {
				endX = 0; endY = 0;
				startX = 0; startY = 0;
				return;
			}
			// The stored image coordinate is scaled as is, so 12.7 at zoom 1.5 becomes 19.05
			// canvas pixels.
			startX = previousRect[type.get_value()].getMinX()*zoomFactor; 
			startY = previousRect[type.get_value()].getMinY()*zoomFactor;
			endX = previousRect[type.get_value()].getMaxX()*zoomFactor;
			endY = previousRect[type.get_value()].getMaxY()*zoomFactor;
		});
		// Must be set before anything calls resizeCanvas, since every draw goes through gc.
		gc = canvas.getGraphicsContext2D();
		
		//region of interest definitions
		//resizing
		btnZoomin.setOnAction(event -> {
	        // Redraw is deferred with runLater; the new size applies only once it runs.
	        zoomFactor += 0.1;
	        Platform.runLater(()-> resizeCanvas(image));
	    });
		btnZoomout.setOnAction(event -> {
	        zoomFactor -= 0.1;
	        // For example, zooming out from 0.15 gives 0.05, which is raised to 0.1.
	        zoomFactor=Math.max(zoomFactor, 0.1);
	        Platform.runLater(()-> resizeCanvas(image));
	    });
		btnZoomreset.setOnAction(event -> {
	        zoomFactor=1.0;
	        Platform.runLater(()-> resizeCanvas(image));
	    });
		//configuration setting
		btnConfirm.setOnAction(event -> {
			confirm();
			if(getStage()!=null)getStage().close();
		});
		btnCancel.setOnAction(event -> {
			if(getStage()!=null)getStage().close();
		});
		//selection action
		//start and end of mouse selection
		canvas.setOnMousePressed(event -> {
			// A press starts a zero-size selection; drawCurrentRegion draws no live rectangle
			// until the drag gives it width and height.
			startX = event.getX(); 
			startY = event.getY(); 
			endX=startX;
			endY=startY;
			resizeCanvas(image);
		});
		canvas.setOnMouseDragged(event -> {
			endX = event.getX(); 
			endY = event.getY(); 
			resizeCanvas(image);
		});
		canvas.setOnMouseReleased(event -> {
			DicomEnums.OCRSearchType type = getType();
			if (!useType(type)) return;
			// Example: a 30×12 canvas-pixel drag at zoom 2.0 is 15×6 image pixels; the height is
			// under 10, so the drag is dropped and the type's stored region is restored.
			double selectedWidth = Math.abs(endX - startX)/ zoomFactor;
			double selectedHeight = Math.abs(endY - startY)/ zoomFactor;
			if (selectedWidth < MINIMUM_OCR_AREA || selectedHeight < MINIMUM_OCR_AREA) {
				//show error box and reset the mouse capture if the area is too small
				MyFxAlert.showErrBox("Capture region is too small.");
				//set to previous rectangle
				startX = previousRect[type.get_value()].getMinX()*zoomFactor; 
				startY = previousRect[type.get_value()].getMinY()*zoomFactor;
				endX = previousRect[type.get_value()].getMaxX()*zoomFactor;
				endY = previousRect[type.get_value()].getMaxY()*zoomFactor;
			} else {
				// min and abs normalize the corner, so any drag direction works: start (200,80),
				// end (100,40) at zoom 2.0 gives x=50, y=20, w=50, h=20.
				double x = Math.min(startX, endX)/ zoomFactor;
				double y = Math.min(startY, endY)/ zoomFactor;
				double width = Math.abs(startX - endX)/ zoomFactor;
				double height = Math.abs(startY - endY)/ zoomFactor;
				previousRect[type.get_value()] = new Rectangle2D(x, y, width, height);
				// Clearing the drag makes drawCurrentRegion treat the current type as none, so the
				// accepted region is drawn from previousRect.
				endY = 0; endX = 0;
				startY = 0; startX = 0;
			}
			resizeCanvas(image);
		});
	}

	@Override
	public void afterInit() {
		super.afterInit();
		// Keyboard Event
		if(getRoot()!=null) {
			Scene scn=getRoot().getScene();
			if(scn!=null) {
				// Escape goes through the cancel button, so it closes the stage the same way a
				// click does.
				scn.addEventHandler(KeyEvent.KEY_PRESSED, event ->{
					if(event.getCode()==KeyCode.ESCAPE) btnCancel.fire();
				});
			}
		}
		btnConfirm.requestFocus();
	}

	public void setOCRdata(String programStr, String processStr, Image capturedimage, Rectangle2D initRect[]) {
		this.strProgram=programStr;
		this.strProcess=processStr;
		this.image = capturedimage;
		// The arrays are copied, so accepted regions never write into the caller's array; entries
		// are replaced, never mutated, since Rectangle2D has no setters.
		this.initRect=initRect.clone();
		this.previousRect=initRect.clone();
		// The canvas is sized here to the unzoomed image; resizeCanvas resizes it to the zoomed
		// image.
		this.canvas.setWidth(image.getWidth());
		this.canvas.setHeight(image.getHeight());
		// Clears any selection left from an earlier call, so the info label shows the stored
		// region.
		endY = 0; endX = 0;
		startY = 0; startX = 0;
		resizeCanvas(image);
	}

	private void confirm() {
		Config cfg=Config.getInstance();
		cfg.setString("mView/ocr/capture/pid/targetprogram", strProgram);
		cfg.setString("mView/ocr/capture/pid/targetprocess", strProcess);
		for(DicomEnums.OCRSearchType type : DicomEnums.OCRSearchType.values()) {
			// Visits every type, not only the combo items; useType filters out none and any
			// disabled dob or bodypart.
			if (!useType(type)) continue;
			//Check that captured region is greater than minimum size for OCR
			if (previousRect[type.get_value()].getWidth() == 0 || previousRect[type.get_value()].getHeight() == 0) continue;
			// regions are stored in image coordinates
			double width = previousRect[type.get_value()].getWidth();
			double height = previousRect[type.get_value()].getHeight();
			// Release-handler regions are already at least 10, but regions copied from initRect
			// are not checked. A small one returns before cfg.Save, and later types are not
			// written.
			if (width < MINIMUM_OCR_AREA || height < MINIMUM_OCR_AREA) {
				MyFxAlert.showErrBox("Capture region is too small.");
				return;
			}
			// Only id, dob and bodypart have Config setters; any other type passes through with no
			// write.
			switch (type) {
				case id ->
					cfg.setOCRAreaPatinetID(previousRect[type.get_value()]);
				case dob ->
					cfg.setOCRAreaPatinetDOB(previousRect[type.get_value()]);
				case bodypart ->
					cfg.setOCRAreaBodypart(previousRect[type.get_value()]);
				default -> {
				}
			}
		}
		//dump all
		cfg.Save(null);
		// Queued with runLater, so the message appears after the confirm handler has closed the
		// stage.
		Platform.runLater(()->MyFxAlert.showMsgBox("Capture region setup complete", MyFxAlert.NORMAL_WAIT));
	}
	
	/**
	 * Draws in layers on a cleared canvas: the image, then the current and changed regions, then
	 * the initial regions on top. Example: an 800×600 image at zoom 1.2 gives a 960×720 canvas.
	 */
	private void resizeCanvas(Image image) {
		double scalew = image.getWidth() * zoomFactor;
		double scaleh = image.getHeight() * zoomFactor;
		canvas.setWidth(scalew);
		canvas.setHeight(scaleh);
	    gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
	    gc.drawImage(image, 0, 0, scalew,scaleh);
	    drawCurrentRegion();
	    drawInitRegion();
	    updateImageInfo();
	}
	
	/**
	 * Each usable non-empty initial region is scaled by zoomFactor and outlined in dark gray. Its
	 * label sits 5 px right of its left edge and 18 px below its bottom edge.
	 */
	private void drawInitRegion() {
		for(DicomEnums.OCRSearchType type : DicomEnums.OCRSearchType.values()) {
			if (!useType(type)) continue;
			// skip empty regions
			if (initRect[type.get_value()].getWidth() == 0 || initRect[type.get_value()].getHeight() == 0) continue;
			double x = initRect[type.get_value()].getMinX()* zoomFactor;
			double y = initRect[type.get_value()].getMinY()* zoomFactor;
			double width = initRect[type.get_value()].getWidth() *zoomFactor;
			double height = initRect[type.get_value()].getHeight() *zoomFactor;
			gc.setStroke(Color.DARKGRAY);
			gc.setLineWidth(2);
			gc.strokeRect(x, y, width, height);
			gc.setFont(Font.font("Tahoma", FontWeight.LIGHT, 13));
			// The light-gray stroke under the dim-gray fill gives the text an outline, so it stays
			// readable on any image.
			gc.setStroke(Color.LIGHTGRAY);
			gc.setLineWidth(2);
			gc.strokeText(type.get_name()+" previous region", x+5, y+height+18);
			gc.setFill(Color.DIMGRAY);
			gc.fillText(type.get_name()+" previous region", x+5, y+height+18);
		}
	}
	
	/**
	 * Draws the live drag in the selected type's color, then every other usable stored region that
	 * differs from its initial one.
	 */
	private void drawCurrentRegion() {
		DicomEnums.OCRSearchType curtype = getType();
		if (!useType(curtype)) return;
		// A zero-size drag switches curtype to none, and none never passes useType. So the loop
		// below also draws the selected type's stored region, while a real drag replaces it.
		if (startX == endX || startY == endY) {
			curtype = DicomEnums.OCRSearchType.none;
		} else {	// draw the rectangle and type text
			gc.setStroke(curtype.get_color());
			gc.setLineWidth(2);
			double x = Math.min(startX, endX);
			double y = Math.min(startY, endY);
			double width = Math.abs(startX - endX);
			double height = Math.abs(startY - endY);
			gc.strokeRect(x, y, width, height);
			gc.setFont(Font.font("Tahoma", FontWeight.LIGHT, 13));
			gc.setStroke(Color.WHITE);
			gc.setLineWidth(2);
			gc.strokeText(curtype.get_name()+" region", x+5, y+height+18);
			gc.setFill(Color.BLACK);
			gc.fillText(curtype.get_name()+" region", x+5, y+height+18);
		}
		
		for(DicomEnums.OCRSearchType type : DicomEnums.OCRSearchType.values()) {
			if (!useType(type)) continue;
			if (type == curtype) continue;
			// Regions still equal to their initial value are left to drawInitRegion, so they are
			// not drawn twice.
			if (previousRect[type.get_value()].equals(initRect[type.get_value()])) continue;
			// skip empty regions
			if (previousRect[type.get_value()].getWidth() == 0 || previousRect[type.get_value()].getHeight() == 0) continue;
			double x = previousRect[type.get_value()].getMinX()* zoomFactor;
			double y = previousRect[type.get_value()].getMinY()* zoomFactor;
			double width = previousRect[type.get_value()].getWidth()* zoomFactor;
			double height = previousRect[type.get_value()].getHeight()* zoomFactor;
			gc.setStroke(type.get_color());
			gc.setLineWidth(2);
			gc.strokeRect(x, y, width, height);
			gc.setFont(Font.font("Tahoma", FontWeight.LIGHT, 13));
			gc.setStroke(Color.WHITE);
			gc.setLineWidth(2);
			gc.strokeText(type.get_name()+" region", x+5, y+height+18);
			gc.setFill(Color.BLACK);
			gc.fillText(type.get_name()+" region", x+5, y+height+18);
		}
	}

	/**
	 * Lists image size, zoom and the selected type's region in image pixels. It uses the live drag
	 * when any drag field is nonzero, else the stored rectangle. The int casts truncate, so 50.7
	 * shows as 50.
	 */
	private void updateImageInfo() {
		StringJoiner sj = new StringJoiner("\n");
		sj.add(String.format(I18nUtil.get("ocr.capture.imageSize"), (int)image.getWidth(), (int)image.getHeight()));
		sj.add(String.format(I18nUtil.get("ocr.capture.zoomRatio"), zoomFactor));
		DicomEnums.OCRSearchType type = getType();
		if (useType(type)) {
			Rectangle2D rect=previousRect[type.get_value()];
			if (startX > 0 || startY > 0 || endX > 0 || endY > 0) {
				double x = Math.min(startX, endX)/ zoomFactor;
				double y = Math.min(startY, endY)/ zoomFactor;
				double width = Math.abs(startX - endX)/ zoomFactor;
				double height = Math.abs(startY - endY)/ zoomFactor;
				rect=new Rectangle2D(x, y, width, height);
			}
			sj.add(String.format(I18nUtil.get("ocr.capture.regionInfo"), type.get_name(), (int)rect.getMinX(), (int)rect.getMinY(), (int)rect.getWidth(), (int)rect.getHeight()));
		}
		lbInfo.setText(sj.toString());
	}

	/**
	 * Returns none when nothing is selected, which every caller's useType check then rejects.
	 */
	private DicomEnums.OCRSearchType getType() {
		if (cbType.getSelectionModel().getSelectedIndex() < 0)
			return DicomEnums.OCRSearchType.none;
		return cbType.getSelectionModel().getSelectedItem();
	}

	/**
	 * Reads the Config flags on every call. none is always rejected, and dob and bodypart only
	 * when their flags are false or absent.
	 */
	private boolean useType(DicomEnums.OCRSearchType type) {
		if (!Config.getInstance().getBoolean("mView/ocr/capturebodypart", false)
				&& type == DicomEnums.OCRSearchType.bodypart) return false;
		if (!Config.getInstance().getBoolean("mView/ocr/capturedob", false)
				&& type == DicomEnums.OCRSearchType.dob) return false;
		if (type == DicomEnums.OCRSearchType.none) return false;
		return true;
	}
}
