/*
 * JavaFX controller for a small window of three checkboxes that mark associated features. Each
 * checkbox listener mirrors its state as 1 or 0 into af_data at the feature's enum value, and
 * getFeatures and setFeatures convert between that array and an EnumSet. Dragging the pane moves
 * the window and dims it until release. The FXML loader calls initialize, and afterInit must be
 * called later, once the pane sits in a shown Stage, to make the window close on focus loss.
 */
package elbelor.rpt;

import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssociatedFeatureWindow implements Initializable {
	protected static Logger log = LoggerFactory.getLogger(AssociatedFeatureWindow.class);
	
	// Calcification, Duct dilatation, Archtectural Distortion을 받을 수 있다. 중복허용.
	private final int[] af_data = new int[4];	
	/**
	 * Set to true just before the window closes on focus loss, so callers can bind to or listen on
	 * it to react to the dismissal.
	 */
	public BooleanProperty lostFocused = new SimpleBooleanProperty();

	@FXML
	private CheckBox afChkidx0;
	@FXML
	private CheckBox afChkidx1;
	@FXML
	private CheckBox afChkidx2;

	@FXML
	private AnchorPane checkBoxSetPane;

	private Stage stage = null;

	public static FXMLLoader CreateAssociatedFeatureWindowLoader(){
		URL vwURL = AssociatedFeatureWindow.class.getClassLoader().getResource("vw/associatedFeature.fxml");	
		log.debug("[Report] AssociatedFeatureWindow FXML url: {}", vwURL);
		return new FXMLLoader(vwURL);
	}

	private double xOffset = 0;
	private double yOffset = 0;

	/**
	 * Offsets are the pointer's scene coordinates at press, so subtracting them from screen
	 * coordinates keeps the grab point under the cursor; pressing at scene x 40 and dragging to
	 * screen x 540 puts the stage at x 500.
	 */
	private void stageDragableMoveWindow() {
		// null 체크 (테스트 환경에서는 FXML 로드 없이 호출될 수 있음)
		if (checkBoxSetPane == null) {
			log.debug("[Report] stageDragableMoveWindow: checkBoxSetPane is null (테스트 환경)");
			return;
		}

		checkBoxSetPane.setOnMousePressed((event) -> {
			xOffset = event.getSceneX();
			yOffset = event.getSceneY();
		});

		checkBoxSetPane.setOnMouseDragged((event) -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setX(event.getScreenX() - xOffset);
			stage.setY(event.getScreenY() - yOffset);
			stage.setOpacity(0.80f);
		});

		checkBoxSetPane.setOnDragDone((event) -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});

		checkBoxSetPane.setOnMouseReleased((event) -> {
			stage = (Stage) checkBoxSetPane.getScene().getWindow();
			stage.setOpacity(1.0f);
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		stageDragableMoveWindow();

		// null 체크 (테스트 환경에서는 FXML 로드 없이 호출될 수 있음)
		if (afChkidx0 != null) {
			// Each listener writes to the slot given by the feature's enum value, so getFeatures
			// reads selections from af_data and never from the checkboxes.
			afChkidx0.selectedProperty().addListener(
					(ObservableValue<? extends Boolean> obj, Boolean oldValue, Boolean newValue) -> af_data[Enums.AssociatedFeature.CALCIFICATION.getValue()] = (newValue) ? 1 : 0);
		}
		if (afChkidx1 != null) {
			afChkidx1.selectedProperty().addListener(
					(ObservableValue<? extends Boolean> obj, Boolean oldValue, Boolean newValue) -> af_data[Enums.AssociatedFeature.DUCT_DILATATION.getValue()] = (newValue) ? 1 : 0);
		}
		if (afChkidx2 != null) {
			afChkidx2.selectedProperty().addListener(
					(ObservableValue<? extends Boolean> obj, Boolean oldValue, Boolean newValue) -> af_data[Enums.AssociatedFeature.ARCHITECTURAL_DISTORTION.getValue()] = (newValue) ? 1 : 0);
		}
	}

	public void afterInit() {
		// null 체크 (테스트 환경에서는 FXML 로드 없이 호출될 수 있음)
		if (checkBoxSetPane == null || checkBoxSetPane.getScene() == null) {
			log.debug("[Report] afterInit: checkBoxSetPane 또는 scene이 null (테스트 환경)");
			return;
		}

		Stage stage = (Stage) checkBoxSetPane.getScene().getWindow();
		if (stage != null) {
			// 포커스를 잃으면 창을 닫는다
			stage.focusedProperty().addListener((ChangeListener<Boolean>) (arg0, oldFocus, newFocus) -> {
					// oldFocus true means focus just went from held to lost; gaining focus does
					// nothing.
					if (oldFocus) {
						lostFocused.set(true);
						stage.close();
					}
			});
		}
	}
	
	/**
	 * Every slot holding a value above 0 is mapped back through getType; an index that fails to
	 * map is logged and skipped, and the result is never an empty set.
	 */
	public EnumSet<Enums.AssociatedFeature> getFeatures() {
		EnumSet<Enums.AssociatedFeature> flags = EnumSet.noneOf(Enums.AssociatedFeature.class);
		for( int j=0; j<af_data.length; j++) {
			try {
				if( af_data[j]>0 ) {
					flags.add(Enums.AssociatedFeature.getType(j));
				}
			}catch(Exception e) {
				log.trace("[Report] associated feature 타입 파싱 실패: {}", e.getMessage());
			}				
		}
		
		// 선택된 항목이 없으면 EMPTY
		if( flags.isEmpty() ) {
			flags.add(Enums.AssociatedFeature.EMPTY);
		}
		
		return flags;
	}
	
	/**
	 * All slots are cleared first, so features absent from flags end up deselected; each feature's
	 * value must be below 4 to fit af_data.
	 */
	public void setFeatures( EnumSet<Enums.AssociatedFeature> flags ) {
		for( int j=0; j<af_data.length; j++) {
			af_data[j] = 0;				
		}		
		
		if( flags==null ) {
			return;
		}
		
		for( Enums.AssociatedFeature f : flags ) {
			af_data[f.getValue()] = 1;
		}

		// null 체크 (테스트 환경에서는 FXML 로드 없이 호출될 수 있음)
		if (afChkidx0 != null) {
			// Setting the selection fires the listeners from initialize, which write the same 1 or
			// 0 back into af_data.
			afChkidx0.selectedProperty().set((af_data[Enums.AssociatedFeature.CALCIFICATION.getValue()]==1));
		}
		if (afChkidx1 != null) {
			afChkidx1.selectedProperty().set((af_data[Enums.AssociatedFeature.DUCT_DILATATION.getValue()]==1));
		}
		if (afChkidx2 != null) {
			afChkidx2.selectedProperty().set((af_data[Enums.AssociatedFeature.ARCHITECTURAL_DISTORTION.getValue()]==1));
		}
	}

	private int pos = 0;
	
	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
		
}
