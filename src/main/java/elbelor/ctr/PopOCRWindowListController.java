/*
 * Shows capture sources, each an entry of the form "program/Medical/process", in a popup list,
 * optionally filtered by the OCR whitelist, and lets the user pick one to capture for OCR.
 * setProcessList copies the entries and calls refreshDisplayList. That method rebuilds displayList
 * and fills the ListView with index strings, which the cell factory resolves back into
 * displayList. Star buttons toggle whitelist membership, save the config and rebuild the list.
 * Select captures from a camera or a window, hands the image to OCREngine and closes the popup.
 * initialize must run before setProcessList, because refreshDisplayList reads whitelistToggle and
 * configOCR.
 */
package elbelor.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;
import elbelor.cmn.config.ConfigOCR;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.jna.WindowTools;
import elbelor.ocr.OCREngine;
import elbelor.util.core.VideoUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopOCRWindowListController extends MyFxSceneController {
    protected static Logger log = LoggerFactory.getLogger(PopOCRWindowListController.class);

    @FXML
    private ListView<String> processListView;

    @FXML
    private CheckBox whitelistToggle;

    /**
     * Unfiltered entries; setProcessList replaces this list with a copy and never edits it in
     * place.
     */
    private List<String> fullProcessList = new ArrayList<>();
    /**
     * Filtered subset in display order; ListView items are indices into this list, so it must be
     * rebuilt before the items are reset.
     */
    private List<String> displayList = new ArrayList<>();
    private final List<Button> selectButtons = new ArrayList<>();
    /**
     * Stays null until setMainStage is called, and is passed as is to OCREngine.setCaptureArea.
     */
    private Stage mainStage = null;
    private ConfigOCR configOCR;

    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }

    @Override
    public void initialize(URL arg0, ResourceBundle arg1) {
        configOCR = Config.getInstance().ocr();

        whitelistToggle.setText(I18nUtil.get("ocrWindow.whitelistOnly"));
        whitelistToggle.setSelected(configOCR.isWhitelistEnabled());

        // Items hold the index into displayList as a string
        processListView.setCellFactory(param -> new ListCell<String>() {
            private final Label listNum = new Label();
            private final Label processName = new Label();
            private final Tooltip processTooltip = new Tooltip();
            private final Button wlBtn = new Button();
            private final Tooltip wlTooltip = new Tooltip();
            private final Button selectBtn = new Button();
            private final HBox hbox;

            {
                listNum.setPrefWidth(30);
                listNum.setMinWidth(30);

                processName.setMaxWidth(Double.MAX_VALUE);
                processName.setWrapText(false);
                processName.setEllipsisString("...");
                processName.setTooltip(processTooltip);
                HBox.setHgrow(processName, Priority.ALWAYS);

                wlBtn.setMinWidth(25);
                wlBtn.setPrefWidth(25);
                wlBtn.setMaxWidth(25);
                wlBtn.setStyle("-fx-padding: 2 4 2 4; -fx-font-size: 10;");
                wlBtn.setTooltip(wlTooltip);
                HBox.setHgrow(wlBtn, Priority.NEVER);

                selectBtn.setMinWidth(65);
                selectBtn.setPrefWidth(65);
                selectBtn.setMaxWidth(65);
                HBox.setHgrow(selectBtn, Priority.NEVER);

                hbox = new HBox(5, listNum, processName, wlBtn, selectBtn);
                hbox.setAlignment(Pos.CENTER_LEFT);

                // Keeps the row 20 pixels narrower than the list so that it follows resizing; the
                // fixed-width buttons stay put while processName absorbs the change.
                hbox.prefWidthProperty().bind(processListView.widthProperty().subtract(20));
                hbox.setMaxWidth(Double.NEGATIVE_INFINITY);
            }

            @Override
            public void updateItem(String name, boolean empty) {
                super.updateItem(name, empty);
                if (empty || name == null) {
                    setGraphic(null);
                } else {
                    // For example, item "2" reads displayList.get(2) and is numbered "3. ".
                    int displayIndex = Integer.parseInt(name);
                    String processEntry = displayList.get(displayIndex);
                    // Limit 2 splits only at the first separator: "A/Medical/B/Medical/C" gives
                    // ["A", "B/Medical/C"], and an entry without the separator gives one part, so
                    // procName becomes "".
                    String[] parts = processEntry.split("/Medical/", 2);

                    listNum.setText((displayIndex + 1) + ". ");

                    // "App/Medical/Win" is shown as "App ~ Win".
                    StringJoiner sj = new StringJoiner(" ~ ");
                    for (String s : parts) sj.add(s);
                    String displayText = sj.toString();
                    processName.setText(displayText);
                    processTooltip.setText(displayText);

                    String procName = parts.length >= 2 ? parts[1] : "";
                    boolean isCamera = procName.startsWith("CAMERA_DEVICE");

                    // Camera entries get no whitelist button; setManaged(false) also removes it
                    // from the layout, so the name takes the freed width.
                    if (isCamera) {
                        wlBtn.setVisible(false);
                        wlBtn.setManaged(false);
                    } else {
                        wlBtn.setVisible(true);
                        wlBtn.setManaged(true);
                        boolean whitelisted = configOCR.isWhitelisted(procName);
                        wlBtn.setText(whitelisted ? "\u2605" : "\u2606");
                        wlTooltip.setText(whitelisted ?
                                I18nUtil.get("ocrWindow.removeWhitelist") :
                                I18nUtil.get("ocrWindow.addWhitelist"));
                        // Cells are reused for other rows, so both button handlers are reassigned
                        // on every update to bind the current entry.
                        String finalProcName = procName;
                        wlBtn.setOnAction(event -> toggleWhitelist(finalProcName));
                    }

                    selectBtn.setText(I18nUtil.get("ocrWindow.select"));
                    selectBtn.setOnAction(event -> buttonEvent(processEntry));

                    setGraphic(hbox);
                }
            }
        });
    }

    @FXML
    private void onWhitelistToggle() {
        // Persists the filter state before rebuilding, so the list and the saved setting agree.
        configOCR.setWhitelistEnabled(whitelistToggle.isSelected());
        saveConfig();
        refreshDisplayList();
    }

    private void toggleWhitelist(String processName) {
        if (configOCR.isWhitelisted(processName)) {
            configOCR.removeFromWhitelist(processName);
        } else {
            configOCR.addToWhitelist(processName);
        }
        saveConfig();
        refreshDisplayList();
    }

    /**
     * Save failures are only logged; the in-memory whitelist change still applies to the rebuilt
     * list.
     */
    private void saveConfig() {
        try {
            Config.getInstance().SaveAsync();
        } catch (Exception e) {
            log.error("[OCR] Whitelist config 저장 실패", e);
        }
    }

    private void refreshDisplayList() {
        displayList.clear();
        selectButtons.clear();
        boolean filterEnabled = whitelistToggle.isSelected();
        List<String> whitelist = configOCR.getWhitelist();

        for (String entry : fullProcessList) {
            String[] parts = entry.split("/Medical/", 2);
            String procName = parts.length >= 2 ? parts[1] : "";
            boolean isCamera = procName.startsWith("CAMERA_DEVICE");

            // Camera entries always pass the filter. With the filter on, other entries pass only
            // when their process name is in the whitelist, which means an entry without the
            // separator passes only if "" is whitelisted.
            if (filterEnabled && !isCamera && !whitelist.contains(procName)) {
                continue;
            }
            displayList.add(entry);
        }

        // Items become "0" to "n-1", one per displayList entry.
        List<String> listItems = processListView.getItems();
        listItems.clear();
        for (int i = 0; i < displayList.size(); i++) {
            listItems.add(Integer.toString(i));
        }
    }

    /**
     * A process starting with "CAMERA_DEVICE" is captured with VideoUtil using the program part,
     * and its type is "camera". Anything else goes to WindowTools.capture, which supplies both the
     * image and the type. A null pair or a null image shows a warning naming the process, and the
     * popup closes either way.
     */
    public void buttonEvent(String processEntry) {
        String[] parts = processEntry.split("/Medical/", 2);
        String program = parts[0];
        String process = parts.length >= 2 ? parts[1] : "";

        BufferedImage winImg = null;
        String strType = "";

        if (process.startsWith("CAMERA_DEVICE")) {
            VideoUtil videoutil = new VideoUtil();
            winImg = videoutil.captureCamera(program, null);
            strType = "camera";
        } else {
            Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
            if (captureResult != null) {
                winImg = captureResult.getFirst();
                strType = captureResult.getSecond();
            }
        }

        if (winImg != null) {
            OCREngine.setCaptureArea(winImg, strType, program, process, mainStage);
        } else {
            MyFxAlert.showWarningBox(String.format(I18nUtil.get("ocrWindow.captureError"), process), MyFxAlert.INFINITE_WAIT);
        }

        // The popup's own stage is reached through the checkbox's scene, which is independent of
        // mainStage.
        Stage stage = (Stage) whitelistToggle.getScene().getWindow();
        stage.close();
    }

    public void setProcessList(List<String> list) {
        // The ArrayList constructor copies the list, so later changes to the caller's list do not
        // reach this controller.
        fullProcessList = new ArrayList<>(list);
        refreshDisplayList();
    }
}
