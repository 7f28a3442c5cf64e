/*
 * Controller for an FXML pop-up of six check boxes that edits a set of surrounding-tissue flags.
 * The loader from CreateTissueWindowLoader injects the fields and calls initialize, which links
 * each box to one slot of sur_data and lets the pane drag the window. afterInit must run once the
 * pane belongs to a shown stage, so that losing focus closes it and raises lostFocused. setTissue
 * loads an EnumSet into the array and the boxes, and getTissue converts the array back. Injected
 * fields may be absent in tests, which is why each use is null-checked.
 */
package elbelor.rpt;

import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TissueWindow implements Initializable {

    /** [LoggerTest] Logger */
    protected static Logger log = LoggerFactory.getLogger(TissueWindow.class);

    /**
     * One slot per tissue index, where 1 means set and 0 means unset. The boxes write slots 1 to
     * 6, so slot 0 changes only through setTissue.
     */
    private final int [] sur_data = new int [7];
    @FXML private CheckBox tissueChkidx0;
    @FXML private CheckBox tissueChkidx1;
    @FXML private CheckBox tissueChkidx2;
    @FXML private CheckBox tissueChkidx3;
    @FXML private CheckBox tissueChkidx4;
    @FXML private CheckBox tissueChkidx5;

    /**
     * Set to true when afterInit's focus listener closes the window; observers can react to the
     * dismissal through it.
     */
    public BooleanProperty lostFocused = new SimpleBooleanProperty();

    private @FXML
    AnchorPane checkBoxSetPane;

    private Stage stage = null;
    private double xOffset = 0;
    private double yOffset = 0;
    private int pos = 0;

    /**
     * getResource returns null when the FXML file is missing from the classpath, and the failure
     * then surfaces when load is called.
     */
    public static FXMLLoader CreateTissueWindowLoader() {

        URL urlResource = TissueWindow.class.getClassLoader().getResource("vw/surroundingTissue.fxml");
        log.debug( "[Report] TissueWindow FXML url: {}", urlResource );

        return new FXMLLoader( urlResource );
    }

    private void stageDragableMoveWindow() {
        // 테스트 환경에서 checkBoxSetPane이 null일 수 있으므로 null 체크
        if (checkBoxSetPane == null) {
            log.debug("[Report] stageDragableMoveWindow: checkBoxSetPane is null (테스트 환경)");
            return;
        }
        
        // Records where inside the scene the press happened, so dragging keeps that point under
        // the cursor.
        checkBoxSetPane.setOnMousePressed((event) -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });

        checkBoxSetPane.setOnMouseDragged((event) -> {

            stage = (Stage) checkBoxSetPane.getScene().getWindow();

            // Pressing at scene point (10,5) and then dragging to screen point (300,200) moves the
            // stage to (290,195).
            stage.setX(event.getScreenX() - xOffset);
            stage.setY(event.getScreenY() - yOffset);

            // Set window opacity
            stage.setOpacity(0.8f);
        });

        checkBoxSetPane.setOnDragDone((event) -> {

            stage = (Stage) checkBoxSetPane.getScene().getWindow();

            // Set window opacity
            stage.setOpacity(1.0f);

        });

        // Restores full opacity after the translucent drag state.
        checkBoxSetPane.setOnMouseReleased((event) -> {

            stage = (Stage) checkBoxSetPane.getScene().getWindow();

            // Set window opacity
            stage.setOpacity(1.0f);

        });
    }

    public void initialize(URL location, ResourceBundle resources) {


        stageDragableMoveWindow();

        // 테스트 환경에서 null일 수 있으므로 null 체크
        if (tissueChkidx0 != null) {
            // Each box is offset by one, so tissueChkidx0 writes slot 1 and tissueChkidx5 writes
            // slot 6.
            tissueChkidx0.selectedProperty().addListener((Observable, oldValue, newValue) ->{
                sur_data[1] = newValue ? 1 : 0;
            });
        }
        if (tissueChkidx1 != null) {
            tissueChkidx1.selectedProperty().addListener((Observable, oldValue, newValue) ->{
                sur_data[2] = newValue ? 1 : 0;
            });
        }
        if (tissueChkidx2 != null) {
            tissueChkidx2.selectedProperty().addListener((Observable, oldValue, newValue) ->{
                sur_data[3] = newValue ? 1 : 0;
            });
        }
        if (tissueChkidx3 != null) {
            tissueChkidx3.selectedProperty().addListener((Observable, oldValue, newValue) ->{
                sur_data[4] = newValue ? 1 : 0;
            });
        }
        if (tissueChkidx4 != null) {
            tissueChkidx4.selectedProperty().addListener((Observable, oldValue, newValue) ->{
                sur_data[5] = newValue ? 1 : 0;
            });
        }
        if (tissueChkidx5 != null) {
            tissueChkidx5.selectedProperty().addListener((Observable, oldValue, newValue) ->{
                sur_data[6] = newValue ? 1 : 0;
            });
        }

    }

    /**
     * Must be called after the stage is created and shown; an earlier call finds no scene and
     * returns without installing the listener.
     */
    public void afterInit() {
        // 테스트 환경에서 checkBoxSetPane이 null일 수 있으므로 null 체크
        if (checkBoxSetPane == null || checkBoxSetPane.getScene() == null) {
            log.debug("[Report] afterInit: checkBoxSetPane 또는 scene이 null (테스트 환경)");
            return;
        }
        Stage stage2 = (Stage) checkBoxSetPane.getScene().getWindow();
        if (stage2 != null) {
            // 포커스를 잃으면 창을 닫음
            stage2.focusedProperty().addListener((obs, oldVal, newVal) -> {
                // A change from focused to unfocused closes the window, so clicking elsewhere
                // dismisses it.
                if (oldVal ) {
                    lostFocused.set(true);
                    stage2.close();
                }
            });
        }
    }

    //  Surrounding Tissue
    public EnumSet<Enums.SurroundingTissue> getTissue() {
        // 반환할 tissue_flags 초기화
        EnumSet<Enums.SurroundingTissue> tissue_flags = EnumSet.noneOf(Enums.SurroundingTissue.class);

        // Each set slot index is mapped through getType. An index that getType rejects is logged
        // and skipped, so one bad slot does not stop the others.
        for (int j = 0; j < sur_data.length; j++) {
            try {
                // get tissue type
                if ( sur_data[j] > 0 ) {
                    tissue_flags.add(Enums.SurroundingTissue.getType(j));
                }
            } catch ( Exception e ) {
                log.trace("[Report] surrounding tissue 타입 파싱 실패: {}", e.getMessage());
                // 파싱-실패시 레퍼런스 설정하지 않음.
            }
        }

        // An empty selection is reported as EMPTY, so callers never receive an empty set.
        if ( tissue_flags.size() < 1 ) {
            tissue_flags.add(Enums.SurroundingTissue.EMPTY);
        }

        return tissue_flags;
    }

    //  Surrounding Tissue Set
    public void setTissue(EnumSet<Enums.SurroundingTissue> tissues_flags) {
        // 조직 자질 초기화
        for (int j = 0; j < sur_data.length; j++) {
            // Clears every flag first, so any tissue missing from the argument ends up unset.
            sur_data[j] = 0;
        }

        // null일 경우 처리
        if (tissues_flags == null) {
            // A null argument leaves all flags cleared and does not update the check boxes.
            return;
        }

        // 각 parameter에 대해 해당 해당 tissue를 설정
        for (Enums.SurroundingTissue tissue : tissues_flags) {
            // Indexed by ordinal, so every constant's ordinal must stay below 7 or this line
            // throws.
            sur_data[tissue.ordinal()] = 1; // tissue 타입에 맞는 인덱스를 설정
        }

        // 테스트 환경에서 null일 수 있으므로 null 체크
        if (tissueChkidx0 != null) {
            // Changing a box's state fires the listener from initialize, which writes that box's
            // slot again from the new state.
            tissueChkidx0.selectedProperty().set(sur_data[Enums.SurroundingTissue.DUCT_CHANGES.getValue()] == 1);
        }
        if (tissueChkidx1 != null) {
            tissueChkidx1.selectedProperty().set(sur_data[Enums.SurroundingTissue.COOPERS_LIGAMENT_CHANGES.getValue()] == 1);
        }
        if (tissueChkidx2 != null) {
            tissueChkidx2.selectedProperty().set(sur_data[Enums.SurroundingTissue.EDEMA.getValue()] == 1);
        }
        if (tissueChkidx3 != null) {
            tissueChkidx3.selectedProperty().set(sur_data[Enums.SurroundingTissue.ARCHITECTURAL_DISTORTION.getValue()] == 1);
        }
        if (tissueChkidx4 != null) {
            tissueChkidx4.selectedProperty().set(sur_data[Enums.SurroundingTissue.SKIN_THICKENING.getValue()] == 1);
        }
        if (tissueChkidx5 != null) {
            tissueChkidx5.selectedProperty().set(sur_data[Enums.SurroundingTissue.SKIN_RETRACTION_IRREGULARITY.getValue()] == 1);
        }
    }

    public int getPos() {
        return pos;
    }

    /**
     * Stored and returned only; nothing shown here reads pos.
     */
    public void setPos(int pos) {
        this.pos = pos;
    }
}
