/*
 * Sends a study imported from CD to DICOM servers, after optionally rewriting PatientID,
 * BodyPartExamined and Modality in every file. On upload, each local file is read, its tags are
 * replaced, and it is written to a per-study folder under the system temp directory;
 * originalToTempPathMap ties each original path to its rewritten copy. Only those copies are
 * handed to the inherited sequential upload. When that run ends without being stopped, annotations
 * from JSON files beside the originals are merged with the server's and saved back. Temp files are
 * removed on every failed preparation and, after the run stops, when the window hides; a static
 * sweep deletes per-study folders older than 24 hours.
 */
package elbelor.ctr;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;
import javafx.util.StringConverter;

import elbelor.ams.AmPersistenceService;
import elbelor.ams.AnnMea;
import elbelor.ams.AnnotationJsonValidator;
import elbelor.ams.IAmObj;
import elbelor.async.AsyncTaskManager;
import elbelor.cmn.Config;
import elbelor.cmn.FilePathSanitizer;
import elbelor.cmn.I18nUtil;
import elbelor.dcm.CStoreSCU;
import elbelor.dcm.PathMaskedThrowable;
import elbelor.fx.MyFxAlert;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.ui.manager.WindowPositionManager;
import elbelor.util.ui.JavaFXUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds tag rewriting, temp-copy management, annotation merging and window-position restore on top
 * of PopDcmSendController, whose smo, user, successCount, totalUploads and upload-sequence methods
 * it uses without declaring them.
 */
public class PopDcmSendCdImportedController extends PopDcmSendController {
    // 윈도우 위치 기억용 고유 ID 제공 (DCM Send CD)
    private static final String WINDOW_ID = "dcm_send_cd";
    /**
     * Shared singleton that restores this popup's window position under the WINDOW_ID key once the
     * stage exists.
     */
    private final WindowPositionManager positionManager = WindowPositionManager.getInstance();
    
    /* CD Import 태그 수정 시 임시 파일명 끝에 추가하는 접미사 */
    private static final String stringAfterUpdated = "_cdImported";
    
    /* CD Import용 임시 파일 디렉토리명 */
    private static final String TEMP_DIR_NAME = "mview_cd_import";
    
    /* 임시 파일 정리: 24시간 이상 경과한 폴더를 삭제 대상으로 판단 */
    private static final long TEMP_FILE_EXPIRY_MS = 24 * 60 * 60 * 1000L;
    
    /* 임시 디렉토리 경로 (StudyInstanceUID 기반 하위 디렉토리) */
    private Path tempDirectory;
    
    /* 원본 경로 -> 임시 파일 경로 매핑 */
    private final Map<String, Path> originalToTempPathMap = new ConcurrentHashMap<>();
    
    
    protected static Logger log = LoggerFactory.getLogger(PopDcmSendCdImportedController.class);

    @FXML Label fxTitleLabel;
    @FXML Label fxStdinstuidLbl;
    @FXML Label fxImgCntLbl;
    @FXML Label fxServersLabel;
    @FXML Label fxChangeTagLabel;
    @FXML Button fxUploadBtn;
    @FXML Button fxEchoBtn;
    @FXML Button fxCloseBtn;
    @FXML CheckBox patientIdCheckBox;
    @FXML CheckBox bodyPartCheckBox;
    @FXML CheckBox modalityCheckBox;
    @FXML TextField patientIdTextField;
    @FXML ComboBox<String> bodyPartComboBox;
    @FXML ComboBox<String> modalityComboBox;
    @FXML Label originalPatientIdLabel;
    @FXML Label originalBodyPartLabel;
    @FXML Label originalModalityLabel;
    @FXML ListView<ServerItem> fxServerListView;
    @FXML StackPane overlay;
    @FXML ProgressIndicator globalProgress;



    /**
     * False means the echo button runs C-ECHO on every server; true means its next click clears
     * the results. The value changes only on the FX thread.
     */
    private boolean echoed = false;

    /* ============================================================= */
    /* ==== Initialize                                            ==== */
    /* ============================================================= */

    /**
     * UI 요소에 번역된 텍스트 적용
     */
    private void initializeUITexts() {
        // Each control is null-checked, so an FXML layout that leaves out one of these nodes still
        // loads; the placeholders start as an empty UID and an image count of 0.
        if (fxTitleLabel != null) {
            fxTitleLabel.setText(I18nUtil.get("dicom.send.title"));
        }
        if (fxStdinstuidLbl != null) {
            fxStdinstuidLbl.setText(I18nUtil.get("dicom.send.studyInstanceUID", ""));
        }
        if (fxImgCntLbl != null) {
            fxImgCntLbl.setText(I18nUtil.get("dicom.send.imageCount", 0));
        }
        if (fxServersLabel != null) {
            fxServersLabel.setText(I18nUtil.get("dicom.send.servers"));
        }
        if (fxChangeTagLabel != null) {
            fxChangeTagLabel.setText(I18nUtil.get("dicom.send.changeTagValues"));
        }
        if (fxUploadBtn != null) {
            fxUploadBtn.setText(I18nUtil.get("dicom.send.upload"));
        }
        if (fxEchoBtn != null) {
            fxEchoBtn.setText(I18nUtil.get("dicom.send.echo"));
        }
        if (fxCloseBtn != null) {
            fxCloseBtn.setText(I18nUtil.get("dicom.send.close"));
        }
        if (patientIdCheckBox != null) {
            patientIdCheckBox.setText(I18nUtil.get("dicom.send.patientId"));
        }
        if (bodyPartCheckBox != null) {
            bodyPartCheckBox.setText(I18nUtil.get("dicom.send.bodyPart"));
        }
        if (modalityCheckBox != null) {
            modalityCheckBox.setText(I18nUtil.get("dicom.send.modality"));
        }
    }
    
    /**
     * Setup order: texts, combo box rendering, server list, button handlers, tag choice lists,
     * checkbox bindings, list cell rendering, then a deferred window-position restore.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // UI 텍스트 초기화
        initializeUITexts();
        
        initialize_multisearch_combobox();
        
        QRServers svrs = QRServers.getInstance();
        // Reloads the stored server list. Each ServerItem gets the server's saved isUsed flag,
        // plus an empty ImageView and Text that the cell factory shows as its echo and send
        // results.
        svrs.loadJson();
        for (QRServerModel svr : svrs.getAll()) {
            ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(), new ImageView(), svr, new Text());
            fxServerListView.getItems().add(serverItem);
        }

        // connectClose event handler
        fxCloseBtn.setOnAction(e -> {
            Stage stg = (Stage) getRoot().getScene().getWindow();

            stg.close();
        });

        // connectEcho event handler
        fxEchoBtn.setOnAction(e -> {
            // The button toggles: the first click runs echoes in the background, and the next
            // click clears them and restores the "echo" label.
            if (!echoed) {
                overlay.setVisible(true);
                // A daemon thread does the waiting so latch.await never blocks the FX thread; the
                // overlay stays visible until every server has answered.
                AsyncTaskManager.createDaemonThread(() -> {
                    List<ServerItem> items = fxServerListView.getItems();
                    // The count is one per list item, and await returns only when it reaches zero,
                    // so each echoTest call is expected to count down exactly once.
                    CountDownLatch latch = new CountDownLatch(items.size());
                    for (ServerItem si : items) {
                        echoTest(si, latch);
                    }
                    try {
                        latch.await();
                    }
                    catch (InterruptedException ex) {
                        // An interrupt ends the wait early; the overlay is still hidden and the
                        // button still flips to "clear".
                        log.warn("[Net] C-ECHO CountDownLatch 대기 인터럽트", ex);
                    }
                    // The overlay, button text and flag change on the FX thread, after all echoes
                    // are done.
                    Platform.runLater(() -> {
                        overlay.setVisible(false);
                        fxEchoBtn.setText(I18nUtil.get("dicom.send.clear"));
                        echoed = true;
                    });
                }, "SendCD-EchoTest").start();
            }
            else {
                clearAllEchoes();
                fxEchoBtn.setText(I18nUtil.get("dicom.send.echo"));
                echoed = false;
            }
        });

        Config cfg = Config.getInstance();

        // The config value is a comma-separated list. indexOf finds only the first "All", so only
        // that entry is removed; the same holds for the body-part list below.
        String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
        modalityComboBox.getItems().addAll(modalityTypes);
        int modalityIdx = modalityComboBox.getItems().indexOf("All");
        if (modalityIdx >= 0) {
            modalityComboBox.getItems().remove(modalityIdx);
        }
        
        String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
        bodyPartComboBox.getItems().addAll(bodypartTypes);
        int bodyPartIdx = bodyPartComboBox.getItems().indexOf("All");
        if (bodyPartIdx >= 0) {
            bodyPartComboBox.getItems().remove(bodyPartIdx);
        }

        // The three editors start disabled, and each checkbox listener sets disable to the
        // opposite of its selection. An editor is therefore usable only while its box is checked.
        patientIdTextField.setDisable(true);
        modalityComboBox.setDisable(true);
        bodyPartComboBox.setDisable(true);

        patientIdCheckBox.selectedProperty()
                .addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> 
                    patientIdTextField.setDisable(!newValue));
        bodyPartCheckBox.selectedProperty()
                .addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> 
                    bodyPartComboBox.setDisable(!newValue));
        modalityCheckBox.selectedProperty()
                .addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> 
                    modalityComboBox.setDisable(!newValue));

        // Upload runs beginUpload, rewrites tags into temp copies, checks the server selection,
        // stores that selection, collects the copies and starts sending. Each early exit deletes
        // the temp files and calls abortUploadStart.
        fxUploadBtn.setOnAction((ActionEvent e) -> {
            // A false result leaves nothing to undo yet, because no temp files exist before
            // updateDicomFileToNewTags runs.
            if (!beginUpload()) {
                return;
            }

            try {
                // modifiedCount is the number of files written to temp copies. totalFiles counts
                // every local path, including missing files.
                int modifiedCount = updateDicomFileToNewTags(smo);
                int totalFiles = smo.getLocalPaths().size();

                // Zero rewritten files cancels the upload. The alert is queued with runLater,
                // while cleanup and abort run immediately.
                if (modifiedCount == 0) {
                    log.error("[DICOM] 모든 DICOM 파일 태그 수정 실패. 업로드 취소.");
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        JavaFXUtil.setupAlertForCenteredDisplay(alert);
                        alert.setTitle(I18nUtil.get("dicom.send.error.title", "Error"));
                        alert.setHeaderText(null);
                        alert.setContentText(I18nUtil.get("dicom.send.error.tagModifyFailed", 
                            "Failed to modify DICOM tags. Upload cancelled."));
                        alert.showAndWait();
                    });
                    deleteTempFiles();
                    abortUploadStart();
                    return;
                }

                // A partial rewrite still goes ahead; only files with a temp copy are sent. For
                // example, 8 of 10 rewritten sends 8 files to each server.
                if (modifiedCount < totalFiles) {
                    log.warn("[DICOM] 일부 DICOM 파일 태그 수정 실패: {}/{}", modifiedCount, totalFiles);
                }

                // The server check comes after the rewrite, so an empty selection must also delete
                // the temp copies that were just made.
                List<ServerItem> selectedServerItemList = new ArrayList<>();
                for (ServerItem serverItem : fxServerListView.getItems()) {
                    if (serverItem.isSelected()) {
                        selectedServerItemList.add(serverItem);
                    }
                }
                
                if (selectedServerItemList.isEmpty()) {
                    log.warn("[Net] 선택된 서버가 없음. 업로드 취소.");
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.WARNING);
                        JavaFXUtil.setupAlertForCenteredDisplay(alert);
                        alert.setTitle(I18nUtil.get("dicom.send.warning.title", "Warning"));
                        alert.setHeaderText(null);
                        alert.setContentText(I18nUtil.get("dicom.send.warning.noServerSelected", 
                            "No server selected. Please select at least one server."));
                        alert.showAndWait();
                    });
                    deleteTempFiles();
                    abortUploadStart();
                    return;
                }

                // Each stored server's isUsed becomes true only if its toString equals the name of
                // a selected item. The change is persisted by saveJson only after the file check
                // below passes.
                for (QRServerModel svr : svrs.getAll()) {
                    String savedServerItemName = svr.toString();
                    svr.setIsUsed(false);
                    for (ServerItem serverItem : selectedServerItemList) {
                        if (savedServerItemName.equals(serverItem.getServerName())) {
                            svr.setIsUsed(true);
                        }
                    }
                }

                // Returns copy paths in the order of smo's local paths and skips originals that
                // have no mapped copy on disk.
                List<String> tagUpdatedDicomPaths = collectTempPathsToSend(smo.getLocalPaths());

                if (tagUpdatedDicomPaths.isEmpty()) {
                    log.error("[Net] 업로드할 파일이 없음. 업로드 취소.");
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        JavaFXUtil.setupAlertForCenteredDisplay(alert);
                        alert.setTitle(I18nUtil.get("dicom.send.error.title", "Error"));
                        alert.setHeaderText(null);
                        alert.setContentText(I18nUtil.get("dicom.send.error.noFilesToUpload", 
                            "No files to upload. Tag modification may have failed."));
                        alert.showAndWait();
                    });
                    deleteTempFiles();
                    abortUploadStart();
                    return;
                }
                // Reached only when at least one server is selected and at least one copy exists,
                // so cancelled uploads never overwrite the saved selection.
                svrs.saveJson();

                // One upload per selected server; for example, 3 selected servers give
                // totalUploads = 3.
                totalUploads = selectedServerItemList.size();

                // Registers the annotation merge to run after the send sequence ends, then starts
                // sending every copy to each selected server.
                uploadWithAnnotationMerge(user, selectedServerItemList, tagUpdatedDicomPaths, successCount);
            }
            catch (RuntimeException | Error ex) {
                log.error("[DICOM] CD Import 업로드 준비 실패", ex);
                deleteTempFiles();
                finishSequence(true);
                MyFxAlert.showErrBox(I18nUtil.get("dicom.send.error.tagModifyFailed", 
                    "Failed to modify DICOM tags. Upload cancelled."));
            }
        });


        // ListView 셀 팩토리 설정 (체크박스 + echoResult + sendResult 표시)
        fxServerListView.setCellFactory(param -> new ListCell<ServerItem>() {
            // A new row is built on each update. The checkbox listener writes the selection back
            // into the item, so the choice survives cell reuse and can be read later by the upload
            // handler.
            @Override
            protected void updateItem(ServerItem item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused, so an empty cell must drop the text and graphic left from a
                // previous item.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }

                // 체크박스 + echoResult + sendResult 표시
                HBox row = new HBox(10);
                CheckBox checkBox = new CheckBox();
                checkBox.setSelected(item.isSelected());
                checkBox.selectedProperty().addListener((ChangeListener<? super Boolean>) (observable, wasSelected, isSelected) -> {
                    item.setSelected(isSelected);
                });
                Text serverName = new Text(item.getServerName());
                // The echo ImageView and send Text belong to the item, and a JavaFX node has only
                // one parent, so adding them here moves them into this row; later changes to them
                // show in the list.
                ImageView imageView = item.echoResult;
                Text text = item.getSendResult();

                row.getChildren().addAll(checkBox, serverName, imageView, text);
                setGraphic(row);
            }
        });
        
        // ListView에서 키보드 포커스 차단
        fxServerListView.setFocusTraversable(false);
        
        // Deferred so the scene and window are more likely to exist; the null checks skip the
        // restore if they still don't.
        Platform.runLater(
            () -> {
                if (fxServerListView != null && (fxServerListView.getScene() != null)) {
                    Stage stage = (Stage) fxServerListView.getScene().getWindow();
                    if (stage != null) {
                        // 부모 윈도우(owner) 가져오기
                        Window owner = stage.getOwner();
                        // The owner is passed only when it is a Stage; otherwise null is passed.
                        Stage ownerStage = (owner instanceof Stage) ? (Stage) owner : null;
                        
                        positionManager.restoreWindowPosition(stage, WINDOW_ID, null, ownerStage);
                    }
                }
            }
        );
    }


    /**
     * Entries shaped "Name=kw1|kw2" show as Name plus a zero-width space, with the tooltip "Name -
     * kw1,kw2"; for example, "A=x|y" shows "A" and the tooltip "A - x,y". Both combo boxes use the
     * same rule.
     */
    private void initialize_multisearch_combobox() {
        this.modalityComboBox.setCellFactory((ListView<String> param) -> {
            return new ListCell<String>() {
                @Override
                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if (!empty) {
                        // Only exactly one '=' with text on both sides takes this branch; "A=B=C"
                        // or "A=" is shown whole, with itself as the tooltip.
                        if ( (name.contains("=")) && (name.split("=").length==2) ){
                            String[] substrs = name.split("=");
                            // The zero-width space marks display text; updateDicomFileToNewTags
                            // strips it, along with anything after '=', before writing the tag.
                            setText(substrs[0] + "\u200b");
                            String keywords = substrs[1].replace("|", ",");
                            Tooltip tp = new Tooltip(substrs[0] + " - " + keywords);
                            setTooltip(tp);
                        }
                        else {
                            setText(name);
                            Tooltip tp = new Tooltip(name);
                            setTooltip(tp);
                        }

                    }
                }
            };
        });

        // The editor shows only the text before the first '=', even when more parts follow.
        // fromString passes the typed text through unchanged, and null is shown as an empty
        // string.
        this.modalityComboBox.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0) {
                return arg0;
            }

            @Override
            public String toString(String arg0) {
                if (arg0 == null) {
                    return "";
                }
                if (arg0.contains("=")) {
                    String[] substrs = arg0.split("=");
                    return (substrs[0] + "\u200b");
                } else {
                    return arg0;
                }
            }
        }));

        this.bodyPartComboBox.setCellFactory((ListView<String> param) -> {
            return new ListCell<String>() {
                @Override
                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if (!empty) {
                        if ( (name.contains("=")) && (name.split("=").length==2) ){
                            String[] substrs = name.split("=");
                            setText(substrs[0] + "\u200b");
                            String keywords = substrs[1].replace("|", ",");
                            Tooltip tp = new Tooltip(substrs[0] + " - " + keywords);
                            setTooltip(tp);
                        }
                        else {
                            setText(name);
                            Tooltip tp = new Tooltip(name);
                            setTooltip(tp);
                        }
                    }
                }
            };
        });

        this.bodyPartComboBox.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0) {
                return arg0;
            }

            @Override
            public String toString(String arg0) {
                if (arg0 == null) {
                    return "";
                }
                if (arg0.contains("=")) {
                    String[] substrs = arg0.split("=");
                    return (substrs[0] + "\u200b");
                } else {
                    return arg0;
                }
            }
        }));
    }

    /**
     * Fills the "original" labels from smo, so smo must be set before this is called.
     */
    public void setOriginalValues() {
        originalPatientIdLabel.setText(this.smo.getPatientId());
        originalBodyPartLabel.setText(this.smo.getBodypart());
        originalModalityLabel.setText(this.smo.getModality());
    }


    /**
     * Builds exactly three tag/value pairs. A checked field uses the user's input, and an
     * unchecked field falls back to the study-level value from smo, which is then written into
     * every file.
     */
    private int updateDicomFileToNewTags(StudyModel smo) {
        List<String> smoDcmFileList = smo.getLocalPaths();
        List<Pair<String, String>> tagValuePairList = new ArrayList<>();
        
        // PatientId 처리
        if (patientIdCheckBox.isSelected()) {
            tagValuePairList.add(new Pair<>("PatientId", patientIdTextField.getText()));
        } else {
            tagValuePairList.add(new Pair<>("PatientId", smo.getPatientId()));
        }
        
        // BodyPart 처리
        if (bodyPartCheckBox.isSelected()) {
            // With the box checked but nothing selected, getSelectedItem returns null and replace
            // throws NullPointerException; the upload handler's RuntimeException branch then
            // cleans up.
            String strBodyPart = bodyPartComboBox.getSelectionModel().getSelectedItem();
            strBodyPart = strBodyPart.replace("\u200b", "");
            if (strBodyPart.contains("=")) {
                strBodyPart = strBodyPart.split("=")[0];
            }
            tagValuePairList.add(new Pair<>("BodyPart", strBodyPart));
        } else {
            tagValuePairList.add(new Pair<>("BodyPart", smo.getBodypart()));
        }
        
        // Modality 처리
        if (modalityCheckBox.isSelected()) {
            String strModality = modalityComboBox.getSelectionModel().getSelectedItem();
            strModality = strModality.replace("\u200b", "");
            if (strModality.contains("=")) {
                strModality = strModality.split("=")[0];
            }
            tagValuePairList.add(new Pair<>("Modality", strModality));
        } else {
            tagValuePairList.add(new Pair<>("Modality", smo.getModality()));
        }
        
        // The returned count is how many files were rewritten to temp copies.
        return prepareTempFiles(smoDcmFileList, tagValuePairList);
    }

    /**
     * Deletes earlier copies and clears the map first, so a repeated upload never sends copies
     * left over from a previous rewrite.
     */
    int prepareTempFiles(List<String> dcmFileList, List<Pair<String, String>> tagAndValues) {
        deleteTempFiles();  // 기존 임시 파일과 매핑을 정리한 뒤 새로 생성
        return updateAllTagsInPaths(dcmFileList, tagAndValues);
    }

    /**
     * The result follows the order of originalPaths. A mapped copy that has been deleted from disk
     * is skipped like an unmapped one, and the warning logs only the file name.
     */
    List<String> collectTempPathsToSend(List<String> originalPaths) {
        List<String> paths = new ArrayList<>();
        for (String originalPath : originalPaths) {
            Path tempPath = originalToTempPathMap.get(originalPath);
            if (tempPath != null && Files.exists(tempPath)) {
                paths.add(tempPath.toString());
            } else {
                log.warn("[DICOM] 임시 파일 없음, 건너뜀: {}",
                        Paths.get(originalPath).getFileName());
            }
        }
        return paths;
    }

    /**
     * Does nothing when the path has no mapping. A failed delete is logged, and the mapping is
     * still removed.
     */
    private void discardTempFileMapping(String originalPath) {
        Path old = originalToTempPathMap.remove(originalPath);
        if (old == null) {
            return;
        }
        try {
            Files.deleteIfExists(old);
        } catch (IOException e) {
            log.warn("[DICOM] 이전 임시 파일 삭제 실패: {} - {}",
                    old.getFileName(), e.getClass().getSimpleName());
        }
    }

    /**
     * Each original is rewritten on its own, so one bad file doesn't stop the rest. A missing
     * original also loses any earlier copy and counts as a failure.
     */
    private int updateAllTagsInPaths(List<String> dcmFileList, List<Pair<String, String>> tagAndValues) {
        int successCount = 0;
        int failCount = 0;

        for (String s : dcmFileList) {
            File dicomFile = new File(s);
            if (!dicomFile.exists()) {
                log.warn("[DICOM] DICOM 파일 없음, 건너뜀: {}", dicomFile.getName());
                discardTempFileMapping(dicomFile.getAbsolutePath());
                failCount++;
                continue;
            }

            List<Map<String, Object>> intTagVrNewValueMapList = new ArrayList<>();

            for (Pair<String, String> p : tagAndValues) {
                // modify only the textfield not empty
                if (!p.getValue().replace(" ", "").isEmpty()) {
                    int intTag;
                    VR vrForMap;
                    // Maps each key to a dcm4che tag and VR: PatientID as LO, Modality and
                    // BodyPartExamined as CS. Any other key yields tag 0 and a null VR.
                    switch (p.getKey()) {
                        case "PatientId":
                            intTag = Tag.PatientID;
                            vrForMap = VR.LO;
                            break;
                        case "Modality":
                            intTag = Tag.Modality;
                            vrForMap = VR.CS;
                            break;
                        case "BodyPart":
                            intTag = Tag.BodyPartExamined;
                            vrForMap = VR.CS;
                            break;
                        default:
                            intTag = 0;
                            vrForMap = null;
                            break;
                    }
                    String newValue = p.getValue();
                    // Uses an anonymous HashMap subclass. editEveryDicomTagValues reads back
                    // exactly these three keys with casts, so the key names and value types must
                    // match there.
                    Map<String, Object> map = new HashMap<>() {
                        {
                            put("intTag", intTag);
                            put("vr", vrForMap);
                            put("newValue", newValue);
                        }
                    };
                    intTagVrNewValueMapList.add(map);
                }
            }

            // An empty change list still produces a temp copy with unchanged tags, so such a file
            // is sent like the others.
            boolean success = editEveryDicomTagValues(dicomFile, intTagVrNewValueMapList);
            if (success) {
                successCount++;
            } else {
                failCount++;
            }
        }
        
        log.info("[DICOM] CD Import 태그 수정 결과: 성공={}, 실패={}, 전체={}", 
            successCount, failCount, dcmFileList.size());
        
        return successCount;
    }

    /**
     * Reads the original, applies the changes in memory, writes a temp copy, and maps it only when
     * the write succeeds. The original file is never written.
     */
    private boolean editEveryDicomTagValues(File dicomFile, List<Map<String, Object>> mapList) {
        String originalPath = dicomFile.getAbsolutePath();
        Path tempFilePath = null;

        try (DicomInputStream dis = new DicomInputStream(dicomFile)) {
            Attributes fmi = dis.readFileMetaInformation();
            Attributes dicomAttributes = dis.readDataset();

            // A file without file meta information gets one built from its dataset and transfer
            // syntax, so the copy can be written as a complete file.
            if (fmi == null) {
                fmi = CStoreSCU.fmiOf(dicomAttributes, dis.getTransferSyntax());
            }
            String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID);
            // A missing MediaStorageSOPInstanceUID is filled from the dataset's SOPInstanceUID; if
            // both are absent, it stays missing.
            if (iuid == null) {
                iuid = dicomAttributes.getString(Tag.SOPInstanceUID);
                if (iuid != null) {
                    fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
                    log.debug("[DICOM] MediaStorageSOPInstanceUID 보정: {}", iuid);
                }
            }

            for (Map<String, Object> map : mapList) {
                int intTag = (Integer) map.get("intTag");
                VR vr = (VR) map.get("vr");
                String newValue = (String) map.get("newValue");
                // setString replaces any existing value of the tag, using the VR chosen in
                // updateAllTagsInPaths.
                dicomAttributes.setString(intTag, vr, newValue);
            }
            
            // An already-mapped original reuses its earlier temp path, so rewriting it again
            // overwrites the same copy.
            tempFilePath = getTempFilePath(originalPath);
            File tagUpdatedDicomFile = tempFilePath.toFile();
            
            try (DicomOutputStream dos = new DicomOutputStream(tagUpdatedDicomFile)) {
                dos.writeDataset(fmi, dicomAttributes);
            }
            
            // Registering only after the output stream has closed ensures the map never points at
            // a half-written copy.
            registerTempFileMapping(originalPath, tempFilePath);
            log.debug("[DICOM] 태그 수정 완료: {} -> {}", dicomFile.getName(), tempFilePath.getFileName());
            return true;
            
        } catch (IOException e) {
            log.error("[DICOM] 태그 수정 실패: {} - {}", dicomFile.getName(), e.getClass().getSimpleName());
            log.debug("[DICOM] 태그 수정 실패 상세", PathMaskedThrowable.of(e));
            
            if (tempFilePath != null) {
                try {
                    Files.deleteIfExists(tempFilePath);
                } catch (IOException deleteEx) {
                    log.warn("[DICOM] 실패한 임시 파일 삭제 실패: {}", tempFilePath, deleteEx);
                }
            }
            discardTempFileMapping(originalPath);
            return false;
        }
    }
    
    /**
     * Returns at once when smo is null, leaving the map and files as they are. Otherwise it
     * deletes each mapped copy, tries to remove the now-empty folders, and clears the map.
     */
    public void deleteTempFiles() {
        if (this.smo == null) {
            return;
        }
        
        for (Map.Entry<String, Path> entry : originalToTempPathMap.entrySet()) {
            Path tempFile = entry.getValue();
            try {
                if (Files.exists(tempFile)) {
                    Files.delete(tempFile);
                    log.trace("[DICOM] 임시 파일 삭제 완료: {}", tempFile);
                }
            } catch (IOException e) {
                // A copy that can't be deleted is only logged, and its mapping is cleared anyway,
                // so it is no longer tracked.
                log.warn("[DICOM] 임시 파일 삭제 실패: {}", tempFile, e);
            }
        }
        
        cleanupTempDirectory();
        originalToTempPathMap.clear();
    }
    
    /**
     * 임시 디렉토리 초기화
     * 시스템 임시 디렉토리 아래 mview_cd_import/<sanitized_study_uid>/ 생성
     */
    private void initTempDirectory() throws IOException {
        // The subfolder is the sanitized StudyInstanceUID, so popups for the same study share a
        // folder; without a UID, a "temp_" plus current-millis name is used.
        String subDirName;
        if (this.smo != null && this.smo.getStudyInstanceUID() != null) {
            subDirName = sanitizeFileName(this.smo.getStudyInstanceUID());
        } else {
            subDirName = "temp_" + System.currentTimeMillis();
        }
        
        // For example, <java.io.tmpdir>/mview_cd_import/<sanitized UID>.
        this.tempDirectory = Paths.get(System.getProperty("java.io.tmpdir"), TEMP_DIR_NAME, subDirName);
        
        if (!Files.exists(this.tempDirectory)) {
            // createDirectories also creates mview_cd_import if cleanup removed it.
            Files.createDirectories(this.tempDirectory);
            log.debug("[DICOM] 임시 디렉토리 생성: {}", this.tempDirectory);
        }
    }
    
    /**
     * 원본 DICOM 경로에 대한 임시 파일 경로 계산
     */
    private Path getTempFilePath(String originalPath) throws IOException {
        if (this.tempDirectory == null) {
            initTempDirectory();
        }
        
        // An existing mapping wins, so the name is computed only once per original for as long as
        // the mapping lasts.
        if (originalToTempPathMap.containsKey(originalPath)) {
            return originalToTempPathMap.get(originalPath);
        }
        
        Path originalFile = Paths.get(originalPath);
        String fileName = originalFile.getFileName().toString();
        // Adding the hex String.hashCode of the full path keeps same-named files from different
        // folders apart in one temp folder. Equal hash codes are possible, so distinct names are
        // not guaranteed.
        String hashSuffix = "_" + Integer.toHexString(originalPath.hashCode());
        
        String baseName = fileName;
        String extension = "";
        int dotIndex = fileName.lastIndexOf('.');
        // Requiring the dot index to be above 0 leaves names like ".hidden" whole. "IM1.dcm"
        // becomes "IM1_<hex>.dcm_cdImported", and "IM0001" becomes "IM0001_<hex>_cdImported".
        if (dotIndex > 0) {
            baseName = fileName.substring(0, dotIndex);
            extension = fileName.substring(dotIndex);
        }
        
        String uniqueFileName = baseName + hashSuffix + extension + stringAfterUpdated;
        Path tempFilePath = this.tempDirectory.resolve(uniqueFileName);
        
        log.trace("[DICOM] 임시 파일 경로 계산: {} -> {}", originalPath, tempFilePath);
        return tempFilePath;
    }
    
    /**
     * 매핑 등록
     */
    private void registerTempFileMapping(String originalPath, Path tempFilePath) {
        originalToTempPathMap.put(originalPath, tempFilePath);
        log.trace("[DICOM] 경로 매핑 등록 완료: {} -> {}", originalPath, tempFilePath);
    }
    
    /**
     * Null becomes "unknown"; other names are passed to FilePathSanitizer.sanitizeSegment.
     */
    private String sanitizeFileName(String fileName) {
        if (fileName == null) return "unknown";
        return FilePathSanitizer.sanitizeSegment(fileName);
    }
    
    /**
     * 임시 디렉토리 정리 (빈 경우 삭제)
     */
    private void cleanupTempDirectory() {
        // Deletes the study folder only when it is empty, and mview_cd_import only when that is
        // empty too; nothing that still holds files is removed.
        if (this.tempDirectory == null) return;
        
        try {
            if (Files.exists(this.tempDirectory) && isDirectoryEmpty(this.tempDirectory)) {
                Files.delete(this.tempDirectory);
                log.trace("[DICOM] 빈 임시 디렉토리 삭제: {}", this.tempDirectory);
                
                Path parentDir = this.tempDirectory.getParent();
                if (parentDir != null && Files.exists(parentDir)) {
                    if (isDirectoryEmpty(parentDir)) {
                        Files.delete(parentDir);
                        log.trace("[DICOM] 빈 상위 디렉토리 삭제: {}", parentDir);
                    }
                }
            }
        } catch (IOException e) {
            log.warn("[DICOM] 임시 디렉토리 정리 실패: {}", this.tempDirectory, e);
        }
        
        // Reset even when deletion fails, so the next getTempFilePath recomputes the folder.
        this.tempDirectory = null;
    }
    
    private boolean isDirectoryEmpty(Path directory) throws IOException {
        try (Stream<Path> entries = Files.list(directory)) {
            // findFirst stops at the first entry, so a large folder is not fully listed just to
            // test emptiness.
            return !entries.findFirst().isPresent();
        }
    }
    
    /**
     * 정적 메서드: mview_cd_import 임시 디렉토리 정리
     * 시스템 임시 디렉토리의 mview_cd_import 폴더에서 오래된 폴더를 삭제한다.
     */
    public static void cleanupStaleTemporaryFiles() {
        // Static and independent of any popup, it scans every study folder under mview_cd_import
        // and deletes those whose modification time is more than 24 hours old.
        Path tempRoot = Paths.get(System.getProperty("java.io.tmpdir"), TEMP_DIR_NAME);
        if (!Files.exists(tempRoot)) {
            return;
        }
        long now = System.currentTimeMillis();
        int deletedFolders = 0;
        int deletedFiles = 0;
        try (Stream<Path> subdirs = Files.list(tempRoot)) {
            // The listing is collected into a list before anything is deleted, so the loop does
            // not walk a directory stream while removing its entries.
            for (Path subdir : subdirs.toList()) {
                if (!Files.isDirectory(subdir)) continue;
                try {
                    long lastModified = Files.getLastModifiedTime(subdir).toMillis();
                    long age = now - lastModified;
                    // A folder modified 30 hours ago has age 108,000,000 > 86,400,000, so it is
                    // deleted and logged as 30 hours old; integer division truncates 29.9 hours to
                    // 29.
                    if (age > TEMP_FILE_EXPIRY_MS) {
                        int fileCount = deleteDirectoryRecursively(subdir);
                        deletedFolders++;
                        deletedFiles += fileCount;
                        log.trace("[DICOM] 오래된 임시 폴더 삭제: {} ({}시간 경과, {}개 파일)", 
                            subdir.getFileName(), age / (60 * 60 * 1000L), fileCount);
                    }
                } catch (IOException e) {
                    log.warn("[DICOM] 임시 폴더 정리 실패: {}", subdir, e);
                }
            }
        } catch (IOException e) {
            log.warn("[DICOM] 임시 폴더 목록 조회 실패: {}", tempRoot, e);
        }
        if (deletedFolders > 0) {
            log.info("[DICOM] 오래된 CD Import 임시 파일 정리 완료: {}개 폴더, {}개 파일 삭제", 
                deletedFolders, deletedFiles);
        }
        try {
            // The root is deleted only if the sweep left it empty; a listing error counts as "not
            // empty".
            if (Files.exists(tempRoot) && isDirectoryEmptyStatic(tempRoot)) {
                Files.delete(tempRoot);
                log.trace("[DICOM] 빈 임시 루트 폴더 삭제: {}", tempRoot);
            }
        } catch (IOException e) {
            log.warn("[DICOM] 임시 루트 폴더 삭제 실패: {}", tempRoot, e);
        }
    }
    
    /**
     * Depth-first: files are deleted and counted, subfolders are emptied and then deleted, and
     * only files count toward the total. An IOException stops the walk part-way and propagates.
     */
    private static int deleteDirectoryRecursively(Path directory) throws IOException {
        int deletedCount = 0;
        try (Stream<Path> entries = Files.list(directory)) {
            for (Path entry : entries.toList()) {
                if (Files.isDirectory(entry)) {
                    deletedCount += deleteDirectoryRecursively(entry);
                } else {
                    Files.delete(entry);
                    deletedCount++;
                }
            }
        }
        Files.delete(directory);
        return deletedCount;
    }
    
    private static boolean isDirectoryEmptyStatic(Path directory) {
        try (Stream<Path> entries = Files.list(directory)) {
            return !entries.findFirst().isPresent();
        } catch (IOException e) {
            // An unreadable directory is reported as non-empty, so the caller leaves it in place.
            return false;
        }
    }
    
    // ============================================================
    // ==== Annotation 병합 기능 ====
    // ============================================================
    
    /**
     * 업로드 완료 후 서버 annotation과 JSON 파일의 annotation을 병합하여 저장
     * 
     * <p>
     * 서버에서 로드한 annotation과 업로드할 폴더의 JSON 파일들에 저장된 
     * annotation을 병합하여 서버에 다시 저장합니다.
     * </p>
     * 
     * @param user 로그인 사용자
     * @param serverItems 전송 대상 서버 목록
     * @param dcmfileList 전송할 DICOM 파일 목록
     * @param successCount 전송 성공 카운터
     */
    private void uploadWithAnnotationMerge(
            UserModel user,
            List<ServerItem> serverItems, 
            List<String> dcmfileList, 
            AtomicInteger successCount) {
        
        // whenStopped로 업로드 완료 후 annotation 병합 콜백 등록
        whenStopped(() -> {
            // 업로드가 중단되었으면 병합하지 않음
            if (wasLastRunStopped()) {
                log.info("[AnnotationMerge] 업로드가 중단돼 annotation 병합을 하지 않음");
                return;
            }
            
            log.info("[AnnotationMerge] 업로드 완료, annotation 병합 시작");
            mergeAndSaveAnnotations();
        });
        
        // 업로드 시작 (기존 로직)
        uploadItemsSequentially(user, serverItems, dcmfileList, successCount);
    }
    
    /**
     * 창이 닫힐 때 임시 파일 정리 및 리소스 해제
     * PopDcmSendController의 onHidded() 오버라이드
     */
    @Override
    public void onHidded() {
        // 부모 클래스의 onHidded() 호출
        super.onHidded();
        
        // Temp deletion is registered through whenStopped instead of running immediately, in the
        // same way as the merge callback.
        whenStopped(() -> {
            deleteTempFiles();
            log.info("[DICOM] CD Import 임시 파일 정리 완료");
        });
        
    }
    
    /**
     * JSON 파일의 annotation과 서버의 annotation을 병합하여 저장
     */
    private void mergeAndSaveAnnotations() {
        // Nothing happens without local paths, because they are the only source of the JSON files.
        if (this.smo == null || this.smo.getLocalPaths() == null || this.smo.getLocalPaths().isEmpty()) {
            return;
        }
        
        try {
            log.info("[AnnotationMerge] Annotation 병합 시작: Study={}", 
                    this.smo.getStudyInstanceUID());
            
            // 1. JSON 파일들에서 annotation 로드
            List<AnnMea> jsonAnnotations = loadAnnotationsFromJson();
            log.info("[AnnotationMerge] JSON에서 로드된 annotation 수: {}", jsonAnnotations.size());
            
            if (jsonAnnotations.isEmpty()) {
                log.info("[AnnotationMerge] JSON에 annotation이 없어 병합을 건너뜁니다.");
                return;
            }
            
            // 2. 서버에서 기존 annotation 로드
            String worklist = "MVIEW";
            List<AnnMea> serverAnnotations = AmPersistenceService.loadAms(
                    user, 
                    this.smo, 
                    worklist, 
                    this.smo.getStudyInstanceUID());
            
            if (serverAnnotations == null) {
                serverAnnotations = new ArrayList<>();
            }
            log.info("[AnnotationMerge] 서버에서 로드된 annotation 수: {}", serverAnnotations.size());
            
            // 3. 병합 (중복 제거)
            List<AnnMea> mergedAnnotations = mergeAnnotations(serverAnnotations, jsonAnnotations);
            log.info("[AnnotationMerge] 병합 후 annotation 수: {}", mergedAnnotations.size());
            
            // 4. 빈 AnnMea 필터링
            mergedAnnotations = mergedAnnotations.stream()
                    .filter(am -> !am.getAmObjs().isEmpty())
                    .collect(Collectors.toList());
            
            log.info("[AnnotationMerge] 빈 AnnMea 필터링 후: {} annotations", mergedAnnotations.size());
            
            // 5. 서버에 저장
            if (mergedAnnotations.isEmpty()) {
                log.warn("[AnnotationMerge] 병합 결과가 비어있습니다.");
                return;
            }
            
            // The boolean result is only logged; success or failure doesn't change what the popup
            // shows.
            boolean saved = AmPersistenceService.saveAms(
                    user, 
                    this.smo, 
                    mergedAnnotations);
            
            if (saved) {
                log.info("[AnnotationMerge] Annotation 서버 저장 성공: {} annotations", 
                        mergedAnnotations.size());
            } else {
                log.warn("[AnnotationMerge] Annotation 서버 저장 실패");
            }
            
        } catch (Exception e) {
            log.error("[AnnotationMerge] Annotation 병합 중 오류 발생", e);
        }
    }
    
    /**
     * JSON 파일들에서 annotation 로드
     * 업로드 폴더의 모든 DICOM 파일에 대응하는 JSON 파일을 읽어서 병합
     */
    private List<AnnMea> loadAnnotationsFromJson() {
        List<AnnMea> result = new ArrayList<>();
        List<String> fpaths = this.smo.getLocalPaths();
        
        if (fpaths == null || fpaths.isEmpty()) {
            return result;
        }
        
        log.trace("[AnnotationMerge] JSON 파일 검색 시작: {} files", fpaths.size());
        
        for (String strPath : fpaths) {
            try {
                Path dcmPath = Paths.get(strPath);
                String fileName = dcmPath.getFileName().toString();
                
                // .dcm 확장자 제거 후 .json으로 읽기
                String sopInstUid;
                // Strips ".dcm" regardless of case: "/cd/1.2.3.DCM" gives "/cd/1.2.3.json", and
                // "/cd/IM0001" gives "/cd/IM0001.json".
                if (fileName.toLowerCase().endsWith(".dcm")) {
                    sopInstUid = fileName.substring(0, fileName.length() - 4);
                } else {
                    sopInstUid = fileName;
                }
                
                Path jsonPath = dcmPath.getParent().resolve(sopInstUid + ".json");
                
                if (!Files.exists(jsonPath)) {
                    continue;
                }
                
                // JSON 파일 읽기 및 파싱
                String jsonContent = Files.readString(jsonPath);
                // A top-level value that isn't a JSON object throws here and is caught below,
                // skipping the file.
                JsonObject jsonData = JsonParser.parseString(jsonContent).getAsJsonObject();
                
                // 스키마 검증
                if (!AnnotationJsonValidator.validateAnnotationJson(jsonData, jsonPath.toString())) {
                    log.warn("[AnnotationMerge] JSON 검증 실패: {}", jsonPath);
                    continue;
                }
                
                // JSON에서 AnnMea 리스트 생성
                List<AnnMea> ams = AmPersistenceService.fromJson(jsonData);
                
                if (ams != null && !ams.isEmpty()) {
                    result.addAll(ams);
                    log.trace("[AnnotationMerge] JSON에서 annotation 로드: {} ({}개)", 
                            sopInstUid, ams.size());
                }
                
            } catch (Exception e) {
                log.error("[AnnotationMerge] JSON 파일 로드 중 오류: {}", e.getMessage(), e);
            }
        }
        
        return result;
    }
    
    /**
     * 서버 annotation과 JSON annotation을 병합하여 중복 제거
     * 서버에 동일한 annotation(isSameAnnMea)이 있으면 서버 것을 유지
     */
    private List<AnnMea> mergeAnnotations(List<AnnMea> serverAnnotations, List<AnnMea> jsonAnnotations) {
        List<AnnMea> result = new ArrayList<>(serverAnnotations);
        
        int duplicateCount = 0;
        int addedCount = 0;
        
        for (AnnMea jsonAm : jsonAnnotations) {
            boolean isDuplicate = false;
            
            // 서버 annotation과 비교하여 중복 확인
            for (AnnMea serverAm : serverAnnotations) {
                if (isSameAnnMea(serverAm, jsonAm)) {
                    isDuplicate = true;
                    duplicateCount++;
                    break;
                }
            }
            
            if (!isDuplicate) {
                result.add(jsonAm);
                addedCount++;
            }
        }
        
        log.info("[AnnotationMerge] 중복 제거 결과: 추가={}개, 중복={}개", addedCount, duplicateCount);
        
        return result;
    }
    
    /**
     * 두 AnnMea가 동일한지 확인
     * SeriesNumber, ImageIndex가 같고, amObjs의 JSON 비교로 확인
     */
    private boolean isSameAnnMea(AnnMea am1, AnnMea am2) {
        if (am1.getSeriesNumber() != am2.getSeriesNumber()) {
            return false;
        }
        if (am1.getImageIndex() != am2.getImageIndex()) {
            return false;
        }
        
        // amObjs 개수 비교
        if (am1.getAmObjs().size() != am2.getAmObjs().size()) {
            return false;
        }
        
        // 각 amObj의 JSON representation 비교
        List<IAmObj> objs1 = am1.getAmObjs();
        List<IAmObj> objs2 = am2.getAmObjs();
        
        for (int i = 0; i < objs1.size(); i++) {
            if (!isSameAmObj(objs1.get(i), objs2.get(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 두 IAmObj가 동일한지 확인
     * ShapeType이 같고 JSON 표현이 동일하면 같다고 판단
     */
    private boolean isSameAmObj(IAmObj obj1, IAmObj obj2) {
        if (obj1.getShapeType() != obj2.getShapeType()) {
            return false;
        }
        
        try {
            String json1 = obj1.toJson().toString();
            String json2 = obj2.toJson().toString();
            return json1.equals(json2);
        } catch (Exception e) {
            log.warn("[AnnotationMerge] JSON 비교 중 오류 발생", e);
            return false;
        }
    }
}
