/*
 * JavaFX controller for a popup that sends a set of DICOM files to DICOM servers the user ticks in
 * a list. initialize loads the saved servers into the list and wires the buttons. Echo checks
 * every server once. Upload saves the selection, then uploadItemsSequentially handles one server
 * per daemon thread: echoTest, then dcmSend, whose latch is awaited before recursing to the next
 * server. sendLock guards the state shared between the FX thread, worker threads and sender
 * callbacks: closed, uploading, cltsnd and the stopped callbacks. finishSequence is where every
 * upload run ends. setSmo or setFilelist must supply the file list before Upload has anything to
 * send.
 */
package elbelor.ctr;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.async.AsyncTaskManager;
import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;
import elbelor.dcm.CEchoSCU;
import elbelor.dcm.CStoreSCU;
import elbelor.dcm.CStoreSendResult;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.net.EssentialLOG;
import elbelor.ui.manager.WindowPositionManager;

public class PopDcmSendController extends MyFxSceneController {
    /**
     * Key under which WindowPositionManager stores and restores this popup's position.
     */
    private static final String WINDOW_ID = "dcm_send";

    // 중앙 윈도우 위치 관리자 (Singleton)
    private final WindowPositionManager positionManager = WindowPositionManager.getInstance();

    /**
     * Starts as an empty model so the log detail strings in dcmSend can call smo.toString() even
     * when only setFilelist was used.
     */
    protected StudyModel smo = new StudyModel();
    @FXML
    Label lblTitle;         // 상단 타이틀
    @FXML
    Label lblServers;       // 좌측 Servers
    @FXML
    Label fxStdinstuidLbl;
    @FXML
    Label fxImgCntLbl;
    @FXML
    ListView<ServerItem> fxServerListView;
    @FXML
    Button fxUploadBtn;
    @FXML
    Button fxCloseBtn;
    @FXML
    ProgressBar fxUploadPrgs;
    @FXML
    Label fxStatusLbl;
    @FXML
    Button fxEchoBtn;
    @FXML
    StackPane overlay;
    @FXML
    ProgressIndicator globalProgress;
    /**
     * Sender of the upload now in flight, or null. It is written only under sendLock so onHidded
     * can cancel exactly the running one.
     */
    CStoreSCU cltsnd = null;
    UserModel user = null;

    // 콜백/상태 접근 동기화: closed + cltsnd + uploading + 정지 콜백 등록
    private final Object sendLock = new Object();
    /**
     * Set once by onHidded and never reset. Every later upload step checks it and stops without
     * touching the closed window.
     */
    private boolean closed = false;
    /**
     * True from beginUpload until finishSequence, so a second click or an overlapping run is
     * refused.
     */
    private boolean uploading = false;
    private boolean lastRunStopped = false;
    /**
     * Runnables registered by whenStopped during a run; finishSequence drains them so each fires
     * once.
     */
    private final java.util.List<Runnable> stoppedCallbacks = new java.util.ArrayList<>();
    /** 정지 콜백 전용 실행기. 유휴 시 스레드 0개. */
    private final java.util.concurrent.ThreadPoolExecutor stoppedExecutor =
            new java.util.concurrent.ThreadPoolExecutor(
                    0, 1, 30L, java.util.concurrent.TimeUnit.SECONDS,
                    new java.util.concurrent.LinkedBlockingQueue<Runnable>(),
                    r -> { Thread t = new Thread(r, "PopDcmSend-Stopped"); t.setDaemon(true); return t; });
    /** 서버별 C-ECHO 성공 여부 */
    private final java.util.Map<ServerItem, Boolean> echoOk = new java.util.concurrent.ConcurrentHashMap<>();
    // 전송할 DICOM 파일 경로 목록
    List<String> dcmFileList = new ArrayList<>();
    /**
     * Counts servers whose send ended SUCCESS or PARTIAL. It is incremented on the FX thread and
     * reset to 0 when a run ends.
     */
    java.util.concurrent.atomic.AtomicInteger successCount = new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Number of servers selected for the current run, shown as the denominator of the completion
     * status.
     */
    int totalUploads = 0;
    /**
     * Switches the Echo button between running checks (false) and clearing the icons (true). It is
     * only changed on the FX thread.
     */
    private boolean echoed = false; // EchoTest 실행 상태

    /**
     * ServerItem 클래스: 서버 정보를 담고 있는 객체
     */
    public static class ServerItem {
        /**
         * Icon node shown directly in the list cell. Setting its image updates the row without
         * refreshing the cell.
         */
        ImageView echoResult;
        private boolean selected;
        private String serverName;
        private QRServerModel qrServerModel;
        /**
         * Status text node placed in the row, updated in place by the upload steps.
         */
        private Text sendResult;

        public ServerItem(boolean selected, String serverName, ImageView echoResult,
                          QRServerModel qrServerModel, Text sendResult) {
            this.selected = selected;
            this.serverName = serverName;
            this.echoResult = echoResult;
            this.qrServerModel = qrServerModel;
            this.sendResult = sendResult;
        }
        
        // Getter/Setter methods
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
        
        public String getServerName() { return serverName; }
        public void setServerName(String serverName) { this.serverName = serverName; }
        
        public ImageView getEchoResult() { return echoResult; }
        public void setEchoResult(ImageView echoResult) { this.echoResult = echoResult; }
        
        public QRServerModel getQrServerModel() { return qrServerModel; }
        public void setQrServerModel(QRServerModel qrServerModel) { this.qrServerModel = qrServerModel; }
        
        public Text getSendResult() { return sendResult; }
        public void setSendResult(Text sendResult) { this.sendResult = sendResult; }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 다국어 리소스 연결
        initializeUITexts();
        
        // 저장된 서버 목록(JSON)을 화면요소에 추가
        QRServers svrs = QRServers.getInstance();
        // Reloads the saved server list from JSON so the rows and their initial check states
        // reflect the last saved is_used flags.
        svrs.loadJson();
        for (QRServerModel svr : svrs.getAll()) {
            // The row name is svr.toString(). The Upload handler relies on this to match rows back
            // to saved servers by string equality.
            ServerItem serverItem = new ServerItem(svr.getIsUsed(), svr.toString(), new ImageView(), svr, new Text());
            fxServerListView.getItems().add(serverItem);
        }

        //버튼들 액션 정의
        fxCloseBtn.setOnAction(e -> {
            // Closing goes through the Stage; onHidded, not this handler, is what marks the
            // controller closed and cancels a send.
            Stage stg = (Stage) getRoot().getScene().getWindow();
            stg.close();
        });
        fxEchoBtn.setOnAction(e -> {
            if (!echoed) {
                // 진행 오버레이 표시
                overlay.setVisible(true);

                // Runs off the FX thread because echoTest waits on the network. This loop calls
                // echoTest for each server in turn on this one thread.
                AsyncTaskManager.createDaemonThread(() -> {
                    List<ServerItem> items = fxServerListView.getItems();
                    // One count per server; each echoTest counts down in its finally block. With
                    // an empty list the latch starts at zero and await returns at once.
                    CountDownLatch latch = new CountDownLatch(items.size());
                    
                    // 서버별 C-ECHO
                    for (ServerItem si : items) {
                        echoTest(si, latch);
                    }

                    // 결과 기다리기
                    try { latch.await(); } catch (InterruptedException ex) {
                        log.warn("[Net] C-ECHO CountDownLatch 대기 인터럽트", ex);
                    }

                    // UI DOM에 접근은 Platform.runLater를 사용함
                    Platform.runLater(() -> {
                        // 오버레이 숨김
                        overlay.setVisible(false);

                        // Clear로 버튼 변경
                        fxEchoBtn.setText(I18nUtil.get("dicom.send.clear"));
                        // Set inside runLater so it flips only after all checks have finished and
                        // the overlay is gone.
                        echoed = true;
                    });
                }, "Send-EchoTest").start();
            }
            // Clear 상태 → Echo 실행 버튼으로 되돌림
            else {
                // Clear mode: removes the icons and returns the button to Echo so the next click
                // runs a fresh check.
                Platform.runLater(() -> {
                    clearAllEchoes();
                    fxEchoBtn.setText(I18nUtil.get("dicom.send.echo"));
                    echoed = false;
                });
            }
        });

        fxUploadBtn.setOnAction(e -> {
            // 연타 방지 + closed 이후 차단 (beginUpload 원자화)
            if (!beginUpload()) return;

            try {
                List<ServerItem> selectedServerItemList = new ArrayList<>();
                for (ServerItem serverItem : fxServerListView.getItems()) {
                    if (serverItem.isSelected()) selectedServerItemList.add(serverItem);
                }

                // 서버 is_used 저장
                for (QRServerModel svr : svrs.getAll()) {
                    String savedServerItemName = svr.toString();
                    svr.setIsUsed(false);
                    for (ServerItem serverItem : selectedServerItemList) {
                        String selectedServerItemName = serverItem.getServerName();
                        if (savedServerItemName.equals(selectedServerItemName)) {
                            svr.setIsUsed(true);
                        }
                    }
                }
                svrs.saveJson();

                // Must be set before the run starts, because the completion message reads it after
                // the last server.
                totalUploads = selectedServerItemList.size();
                // The selection list is consumed by removeFirst as the recursion advances, so it
                // is a fresh list built for this click.
                uploadItemsSequentially(user, selectedServerItemList, dcmFileList, successCount);
            } catch (RuntimeException | Error ex) {
                log.error("[Net] DICOM Send 업로드 시작 실패", ex);
                finishSequence(true); // 업로드 플래그/버튼 원복
            }
        });

        // 서버 리스트
        fxServerListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(ServerItem item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty or recycled cell must drop the previous row
                // graphic.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // A new row is built on every update, but the icon and status nodes come from
                    // the item, so their current state survives the rebuild.
                    HBox row = new HBox(10);

                    // 체크박스
                    CheckBox checkBox = new CheckBox();
                    checkBox.setSelected(item.isSelected());
                    // Writes the tick back into the model, because the Upload handler reads
                    // isSelected from items, not from cells.
                    checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) -> item.setSelected(isSelected));

                    // 서버 이름
                    Text serverName = new Text(item.getServerName());
                    serverName.getStyleClass().add("dlg-label");

                    // 상태 아이콘
                    ImageView imageView = item.echoResult;

                    // 상태 텍스트
                    Text text = item.getSendResult();

                    row.getChildren().addAll(checkBox, serverName, imageView, text);
                    setGraphic(row);
                }
            }
        });
        fxServerListView.setFocusTraversable(false);

        // 화면 위치 복원
        Platform.runLater(() -> {
            if (fxServerListView != null && fxServerListView.getScene() != null) {
                Stage stage = (Stage) fxServerListView.getScene().getWindow();
                if (stage != null) {
                    Window owner = stage.getOwner();
                    // A non-Stage owner is passed as null.
                    Stage ownerStage = (owner instanceof Stage os) ? os : null;
                    positionManager.restoreWindowPosition(stage, WINDOW_ID, null, ownerStage);
                }
            }
        });
    }
    /**
     * UI 텍스트 초기화 (다국어 리소스 연결)
     */
    private void initializeUITexts() {
        // Each control is null-checked so a layout that omits it still loads.
        if (lblTitle != null) {
            lblTitle.setText(I18nUtil.get("dicom.send.title"));
        }
        if (lblServers != null) {
            lblServers.setText(I18nUtil.get("dicom.send.servers"));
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
    }

    // [Clear] 모든 서버의 Echo 결과 아이콘 제거
    void clearAllEchoes() {
        for (ServerItem si : fxServerListView.getItems()) {
            // Clears only the icon; echoOk keeps its last results until the next echo overwrites
            // them.
            si.getEchoResult().setImage(null);
        }
    }

    // 특정 서버에 C-ECHO로 접근 확인, 끝나면 latch 해소
    public void echoTest(ServerItem serverItem, CountDownLatch latch) {

        //기본정보 가져오기
        QRServerModel qrsm = serverItem.getQrServerModel();
        // Target address comes from the saved server model; the calling AE title comes from
        // configuration below.
        String aet = qrsm.getAeTitle();
        String ip = qrsm.getIp();
        int port = qrsm.getPort();

        // DICOM 통신 성능 측정
        TimeSpan sp = TimeSpan.start("Echo");

        // C-ECHO 세션용 스레드 자원 — 종료 시 함께 shutdown
        java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors
                .newFixedThreadPool(1, r -> { Thread t = new Thread(r, "PopDcmSend-Exec"); t.setDaemon(true); return t; });
        // A fresh pair of daemon executors per call, both shut down in the finally block, so no
        // thread outlives a single echo.
        java.util.concurrent.ScheduledExecutorService scheduledExecutor = java.util.concurrent.Executors
                .newScheduledThreadPool(1, r -> { Thread t = new Thread(r, "PopDcmSend-Sched"); t.setDaemon(true); return t; });

        Image color = null;
        boolean echoSucceeded = false;
        try {
            // 설정에서 AE Title 읽기
            String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MP_VCAD");

            log.debug("[Net] C-ECHO 요청: callingAET={}, 서버={}:{}:{}", callingAET, aet, ip, port);

            CEchoSCU scu = new CEchoSCU(callingAET);
            scu.setExecutor(executor);
            scu.setScheduledExecutor(scheduledExecutor);

            try {
                log.debug("[Net] C-ECHO 시도: 서버={} {}:{}", aet, ip, port);
                // Blocks until the echo completes. Any exception, network or association failure
                // alike, lands in the red branch.
                scu.echo(aet, ip, port);
                // Set before the icon load, so a server that answered is recorded as OK even if
                // the green icon cannot be loaded.
                echoSucceeded = true;
                // 아이콘 로드 실패 시 한 번 더 시도, 그래도 실패면 측정 없이 종료
                try {
                    color = new Image("/ico/green.png");
                } catch (IllegalArgumentException ex) {
                    try {
                        color = new Image("/ico/green.png");
                    } catch (IllegalArgumentException ex1) {
                        // Returning here still runs the finally block with color null, so the icon
                        // is cleared, the latch counts down, and only sp.end() is skipped.
                        return;
                    }
                }
            } catch (Exception e) {
                // 결과에 따라 초록/빨강만 칠한다.
                try {
                    color = new Image("/ico/red.png");
                } catch (IllegalArgumentException ex) {
                    try {
                        color = new Image("/ico/red.png");
                    } catch (IllegalArgumentException ex1) {
                        return;
                    }
                }
            }
        } finally {
            // echoOk는 ConcurrentHashMap — 작업 스레드에서 put, 다른 스레드에서 get
            echoOk.put(serverItem, echoSucceeded);
            // ▸ UI 접근은 FX 스레드로 고정
            final Image icon = color; // effectively final 보장
            // Skips the icon update once the window is closed.
            if (!isClosed()) {
                Platform.runLater(() -> serverItem.getEchoResult().setImage(icon));
            }
            executor.shutdown();
            scheduledExecutor.shutdown();
            // Counted down last so the waiter sees the stored result and shut-down executors.
            // Because this is in finally, a thrown exception cannot leave the waiter blocked.
            latch.countDown();
        }
        // Reached only when neither icon-load return above was taken.
        sp.end();
    }

    @Override
    public void afterInit() {
        super.afterInit();
    }

    public void setUser(UserModel user) {
        this.user = user;
    }

    public void onHidded() {
        // Setting closed and cancelling under the same lock dcmSend uses to register its sender
        // means a send either never starts or is cancelled here.
        synchronized (sendLock) {
            closed = true;
            if (cltsnd != null) cltsnd.cancel();
        }
    }

    protected boolean isClosed() { synchronized (sendLock) { return closed; } }

    protected boolean wasLastRunStopped() { synchronized (sendLock) { return lastRunStopped; } }

    /** 원자적 업로드 시작: 이미 진행 중이거나 닫혔으면 false. 성공 시 버튼 비활성화. */
    protected boolean beginUpload() {
        synchronized (sendLock) {
            if (uploading || closed) return false;
            uploading = true;
            // Clears the previous run's stopped result so wasLastRunStopped reflects only the run
            // now starting.
            lastRunStopped = false;
        }
        // Done outside the lock. It runs on the FX thread because beginUpload is called from the
        // button handler.
        fxUploadBtn.setDisable(true);
        return true;
    }

    /** beginUpload 이후 전송을 시작하지 않고 끝낼 때 — 중단 아님(stopped=false)으로 종료. */
    protected void abortUploadStart() { finishSequence(false); }

    /** 업로드 시퀀스 종료 단일 진입점: 플래그 정리 → 콜백 1회 발화 → (열린 창이면) 버튼 복구. */
    protected void finishSequence(boolean stopped) {
        // Callbacks are copied and cleared under the lock, then run outside it, so each registered
        // callback fires exactly once per run.
        java.util.List<Runnable> run;
        boolean windowOpen;
        synchronized (sendLock) {
            uploading = false;
            lastRunStopped = stopped;
            run = new java.util.ArrayList<>(stoppedCallbacks);
            stoppedCallbacks.clear();
            // Captured under the same lock, so a close racing with this call either sees the
            // button restored or leaves it alone.
            windowOpen = !closed;
        }
        // 등록된 정지 콜백을 전용 stoppedExecutor에서 실행
        for (Runnable r : run) stoppedExecutor.execute(r);
        // closed 이후엔 닫힌 창 버튼을 건드리지 않음
        if (windowOpen) Platform.runLater(() -> fxUploadBtn.setDisable(false));
    }

    /** 업로드가 중단/완료되는 시점에 1회 호출되도록 콜백 등록. 이미 업로드 중이 아니면 즉시 실행. */
    public void whenStopped(Runnable r) {
        synchronized (sendLock) {
            // While a run is active the callback waits for finishSequence. Otherwise it is handed
            // straight to stoppedExecutor, so it always runs off the caller's thread.
            if (uploading) { stoppedCallbacks.add(r); return; }
        }
        stoppedExecutor.execute(r);
    }

    /**
     * 선택 서버 하나로 DICOM 파일을 전송한다. 끝나면 latch를 해소한다.
     * @param user 로그인 사용자
     * @param serverItem Ip,port가 있는 서버 아이템
     */
    private void dcmSend(UserModel user,ServerItem serverItem, List<String> dcmfileList, CountDownLatch latch) {
        QRServerModel qr = serverItem.getQrServerModel();
        // Every early exit counts the latch down, otherwise uploadItemsSequentially would wait
        // forever on this server.
        if (qr == null) { latch.countDown(); return; }
        CStoreSCU sender;
        synchronized (sendLock) {
            if (closed) { latch.countDown(); return; }      // 닫힌 창이면 전송 시작 자체 안 함
            // The sender is created and published in cltsnd under sendLock, so onHidded can cancel
            // it from this point on.
            sender = new CStoreSCU(qr.getAeTitle(), qr.getIp(), qr.getPort());
            cltsnd = sender;
        }
        // send reports through this listener; end is the only place that releases the latch for a
        // started send.
        sender.send(dcmfileList, false, new CStoreSCU.ICltFileSenderListener() {
            // Per-send map of failed file index to error message, filled on the FX thread by
            // error.
            final Map<Integer, String> errorFiles = new HashMap<>();

            @Override
            public void beg(int total) {
                errorFiles.clear();
                if (isClosed()) return;
                Platform.runLater(() -> {
                    // -1 puts the ProgressBar in indeterminate mode until the first process
                    // report.
                    fxUploadPrgs.setProgress(-1);
                    fxStatusLbl.setText(I18nUtil.get("dicom.send.statusUploading"));
                    fxStatusLbl.setEllipsisString("");
                });
            }

            @Override
            public void process(int current, int total) {
                if (isClosed()) return;
                Platform.runLater(() -> {
                    // The total > 0 guard avoids dividing by zero. For example, current 3 of total
                    // 12 shows 0.25.
                    if (total > 0) fxUploadPrgs.setProgress((double) current / total);
                    fxStatusLbl.setText(I18nUtil.get("dicom.send.statusUploadingProgress", current, total));
                    fxStatusLbl.setEllipsisString("");
                });
            }

            @Override
            public void error(int current, int total, String err) {
                if (isClosed()) return;
                Platform.runLater(() -> {
                    if (total > 0) fxUploadPrgs.setProgress((double) current / total);
                    // Recorded inside runLater, so the map is updated on the FX thread.
                    errorFiles.put(current, err);
                    fxStatusLbl.setText(I18nUtil.get("dicom.send.statusFailed", current, total));
                    fxStatusLbl.setEllipsisString("");
                });
            }

            @Override
            public void end(CStoreSendResult result) {
                try {
                    onEnd(result);
                } catch (RuntimeException | Error e) {
                    log.error("[Net] DICOM Send 결과 처리 중 오류", e);
                } finally {
                    // 항상 latch 해소 — 아니면 업로드 체인이 무기한 멈춤
                    synchronized (sendLock) { if (cltsnd == sender) cltsnd = null; }
                    latch.countDown();
                }
            }

            private void onEnd(CStoreSendResult result) {
                CStoreSendResult.Status status = result.status();
                // 실패 사유(다국어 메시지로 조립)
                String reasons = result.describeFailures(I18nUtil::get);

                // After a close no dialogs are shown, but any files already stored are still
                // written to the essential log with a Stopped count.
                if (isClosed()) {
                    // 사용자가 창을 닫아 중단: 팝업 생략, 진행분만 EssentialLOG 기록
                    log.info("[Net] DICOM Send 사용자 중단: {} 성공 {}/{}", qr.getServerName(),
                            result.getSuccessCount(), result.getTotal());
                    if (result.getSuccessCount() > 0) {
                        EssentialLOG.log(user, EssentialLOG.LOG_OP.sendDICOM,
                                String.format("IP:%s,AE:%s,Port:%d,Study:%s,Stopped:%d/%d",
                                        qr.getIp(), qr.getAeTitle(), qr.getPort(),
                                        smo != null ? smo.toString() : "",
                                        result.getSuccessCount(), result.getTotal()),
                                dcmfileList.toString());
                    }
                    return;
                }

                // FAILED picks one of three messages: no DICOM files to send, a per-file failure
                // summary when failureCount > 0, or else the fatal reason and code.
                if (status == CStoreSendResult.Status.FAILED) {
                    // 전면 실패 — 한 건도 전송 못 함 (오류 창)
                    Platform.runLater(() -> {
                        fxUploadPrgs.setProgress(0);
                        String msg = result.isNothingToSend()
                                ? I18nUtil.get("dicom.send.noDicomFiles")
                                : result.getFailureCount() > 0
                                ? I18nUtil.get("dicom.send.uploadFailureDetail", result.getSuccessCount(),
                                        result.getTotal(), result.getNotSentCount(), reasons,
                                        result.primaryCode())
                                : I18nUtil.get("dicom.send.uploadFailure", result.getFatalReason(),
                                        result.getFatalCode());
                        MyFxAlert.showErrBox(msg);
                        serverItem.getSendResult().setText(I18nUtil.get("dicom.send.failed.result"));
                        setSendResultStatus(serverItem.getSendResult(), "status-fill-error");
                    });
                    return;
                }

                // SUCCESS / PARTIAL
                final boolean partial = (status == CStoreSendResult.Status.PARTIAL);
                Platform.runLater(() -> {
                    // Counts both SUCCESS and PARTIAL. This runLater is queued before the latch is
                    // released, so the completion status posted later reads the updated count.
                    successCount.incrementAndGet();
                    // Remembers the last server that received files and saves the configuration
                    // asynchronously.
                    Config.getInstance().setString("common/sendscu/lastqrn", qr.getServerName());
                    Config.getInstance().SaveAsync();

                    String strDetail = String.format("IP:%s,AE:%s,Port:%d,Study:%s",
                            qr.getIp(), qr.getAeTitle(), qr.getPort(), smo != null ? smo.toString() : "");
                    if (partial) {
                        // 일부 전송 — 진행 표시 + 미전송 수/사유를 경고
                        fxUploadPrgs.setProgress(result.getTotal() > 0
                                ? (double) result.getSuccessCount() / result.getTotal() : 0);
                        serverItem.getSendResult().setText(I18nUtil.get("dicom.send.partial.result"));
                        setSendResultStatus(serverItem.getSendResult(), "status-fill-warn");
                        MyFxAlert.showWarningBox(
                                I18nUtil.get("dicom.send.partialWarning", result.getSuccessCount(),
                                        result.getTotal(), result.getNotSentCount(), reasons),
                                MyFxAlert.NORMAL_WAIT,
                                fxStatusLbl.getScene() != null ? fxStatusLbl.getScene().getWindow() : null);
                        // The log detail gains Sent and Failed counts only in the partial case.
                        strDetail += String.format(",Sent:%d/%d,Failed:%d",
                                result.getSuccessCount(), result.getTotal(), result.getNotSentCount());
                    } else {
                        // 완전 성공
                        fxUploadPrgs.setProgress(1);
                        serverItem.getSendResult().setText(I18nUtil.get("dicom.send.succeed"));
                        setSendResultStatus(serverItem.getSendResult(), "status-fill-success");
                    }
                    // partial도 실제 전송 성공분 로깅
                    EssentialLOG.log(user, EssentialLOG.LOG_OP.sendDICOM, strDetail, dcmfileList.toString());
                });
            }
        });
    }

    /**
     * 선택된 서버들에 차례로 Echo 확인 후 파일을 전달한다
     * @param user 로그인 사용자
     * @param serverItems 서버 아이템 리스트
     * @param dcmfileList 전달할 dcm 파일리스트
     * @param successCount 성공적으로 파일 전달이 이루어진 서버의 카운트
     */
    protected void uploadItemsSequentially(
            UserModel user,
            List<ServerItem> serverItems,
            List<String> dcmfileList,
            java.util.concurrent.atomic.AtomicInteger successCount) {
        // closed 이후의 모든 재귀 단계 조기 차단
        if (isClosed()) {
            // Reached at the start of a run or after any step once the window is closed. The
            // remaining servers are skipped and the run ends as stopped.
            log.info("[Net] DICOM Send 사용자 중단: 남은 서버 {}곳 건너뜀", serverItems.size());
            successCount.set(0); // 다음 실행을 위해 카운트 초기화
            finishSequence(true); // 중단으로 시퀀스 종료
            return;
        }
        // 더 이상 대상이 없으면 종료
        if (serverItems.isEmpty()) {
            // Ends the run before the status update so the button and callbacks are released even
            // if the FX queue is busy. With no servers selected, this reports 0 of 0.
            finishSequence(false); // 정상 완료로 시퀀스 종료
            Platform.runLater(() -> {
                log.info("[Net] 전체 서버 업로드 완료. 성공: {}건", successCount.get());
                fxStatusLbl.setText(I18nUtil.get("dicom.send.statusCompleted", successCount.get(), totalUploads));
                fxStatusLbl.setEllipsisString("");
                // Reset inside runLater after it is displayed, so the next run starts at zero.
                successCount.set(0);
            });
            return;
        }

        // 대상이 있으면 하나 꺼내서 처리
        ServerItem currentItem = serverItems.removeFirst();

        Platform.runLater(() -> {
            fxStatusLbl.setText(I18nUtil.get("dicom.send.checkingServer", currentItem.getServerName()));
        });

        // Each step runs on a new daemon thread, which starts the next step and ends, so the
        // recursion never deepens a single call stack.
        AsyncTaskManager.createDaemonThread(() -> {
            try {
                final CountDownLatch echoLatch = new CountDownLatch(1);
                final boolean[] echoSuccess = {false};

                echoTest(currentItem, echoLatch);

                // 에코 완료 대기
                try {
                    echoLatch.await();
                } catch (InterruptedException e) {
                    log.warn("[Net] C-ECHO 테스트 인터럽트", e);
                }

                // Boolean.TRUE.equals treats a missing entry as failure. The entry is the one
                // echoTest just wrote, replacing any earlier Echo-button result.
                echoSuccess[0] = Boolean.TRUE.equals(echoOk.get(currentItem));

                // Re-checks after the echo because the window may have closed while it ran; the
                // recursive call below then ends the run as stopped.
                if (isClosed()) {
                    log.info("[Net] DICOM Send 사용자 중단: Echo 뒤 업로드 안 함 {}", currentItem.getServerName());
                } else if (echoSuccess[0]) {
                    log.info("[Net] 서버 응답 확인, 업로드 시작: {}", currentItem.getServerName());

                    Platform.runLater(() -> {
                        currentItem.getSendResult().setText(I18nUtil.get("dicom.send.uploading"));
                        setSendResultStatus(currentItem.getSendResult(), "status-fill-info");
                    });

                    // 업로드 수행 — dcmSend가 비동기이므로 완료 후 다음 서버로 진행
                    final CountDownLatch uploadLatch = new CountDownLatch(1);
                    // dcmSend returns once sending is under way; the latch released in the
                    // listener's end keeps servers from being sent to in parallel.
                    dcmSend(user, currentItem, dcmfileList, uploadLatch);
                    try {
                        uploadLatch.await();
                    } catch (InterruptedException e) {
                        log.warn("[Net] DICOM 전송 CountDownLatch 대기 인터럽트", e);
                    }
                } else {
                    // A server that failed its echo is skipped and marked offline; the run
                    // continues with the next server.
                    log.warn("[Net] 서버 응답 없음, 업로드 건너뜀: {}", currentItem.getServerName());
                    Platform.runLater(() -> {
                        fxUploadPrgs.setProgress(0);
                        currentItem.getSendResult().setText(I18nUtil.get("dicom.send.offlineSkipped"));
                        setSendResultStatus(currentItem.getSendResult(), "status-fill-warn");
                    });
                }

                // 재귀 호출: 다음 서버 처리
                uploadItemsSequentially(user, serverItems, dcmfileList, successCount);
            } catch (RuntimeException | Error t) {
                // 예외로 스레드가 끝나면 업로드 버튼이 계속 비활성화되므로 시퀀스를 종료한다
                log.error("[Net] DICOM Send 순차 업로드 중 오류 — 업로드를 끝냄", t);
                // Ends the run as stopped when this step throws, so the button does not stay
                // disabled.
                finishSequence(true);
            }
        }, "Send-EchoCheck").start();
    }

    /**
     * StudyModel의 Study Instance UID와 파일 목록을 설정하고 표시한다
     * @param smo 표시할 Study의 StudyModel 인스턴스
     */
    public void setSmo(StudyModel smo) {
        // Invalid input leaves the previous study and file list untouched.
        if (smo == null || smo.getLocalPaths() == null || smo.getLocalPaths().isEmpty()) {
            log.warn("[Net] setSmo: StudyModel이 비어있거나 로컬 파일 목록이 없음");
            return;
        }

        // Study Instance UID 표시
        fxStdinstuidLbl.setText(I18nUtil.get("dicom.send.studyInstanceUID", smo.getStudyInstanceUID()));

        // DICOM 파일 개수 표시
        // 즉시 전체 개수 표시 → 비동기로 파일 스캔 후 분류된 개수로 갱신
        List<String> paths = smo.getLocalPaths();
        // The raw path count is shown at once, then replaced on the FX thread by the classified
        // count from buildFileCountLabel, which reads every file in the background.
        fxImgCntLbl.setText(I18nUtil.get("dicom.send.imageCount", paths.size()));
        AsyncTaskManager.getInstance().executeAsync(
                () -> buildFileCountLabel(paths),
                text -> fxImgCntLbl.setText(text)
        );

        // 내부 데이터 저장
        this.smo = smo;
        // Stored last; Upload sends whatever list is held here when it is clicked.
        this.dcmFileList = smo.getLocalPaths();
    }

    /**
     * Study Instance UID와 전송할 dcm파일리스트를 설정하고 표시한다
     * @param studyInstUid Study Instance UID
     * @param dcmfilelist DICOM 파일 경로 리스트
     */
    public void setFilelist(String studyInstUid, List<String> dcmfilelist) {
        // The UID is only displayed, not stored. smo keeps its previous value, and the send log's
        // Study field is taken from it.
        if (studyInstUid == null || studyInstUid.isBlank()) {
            log.warn("[Net] setFilelist: Study Instance UID가 비어있음");
            return;
        }

        if (dcmfilelist == null || dcmfilelist.isEmpty()) {
            log.warn("[Net] setFilelist: DICOM 파일 목록이 비어있음");
            return;
        }

        // Study Instance UID 표시
        fxStdinstuidLbl.setText(I18nUtil.get("dicom.send.studyInstanceUID", studyInstUid));

        // DICOM 파일 개수 표시
        // 즉시 전체 개수 표시 → 비동기로 파일 스캔 후 분류된 개수로 갱신
        fxImgCntLbl.setText(I18nUtil.get("dicom.send.imageCount", dcmfilelist.size()));
        // Same two-step count display as setSmo, with the background scan in buildFileCountLabel.
        AsyncTaskManager.getInstance().executeAsync(
                () -> buildFileCountLabel(dcmfilelist),
                text -> fxImgCntLbl.setText(text)
        );

        // 내부 데이터 저장
        this.dcmFileList = dcmfilelist;
    }

    /**
     * 파일 리스트를 스캔하여 일반 이미지와 Related Object 수를 분류한다.
     *
     * 각 파일을 로드하므로 백그라운드 스레드에서 실행해야 한다.
     *
     * @param filePaths DICOM 파일 경로 리스트
     * @return 이미지 수(및 Related Object 수) 표시 텍스트
     */
    private String buildFileCountLabel(List<String> filePaths) {
        int imageCount = 0;
        int relatedObjectCount = 0;
        DcmVtkLib dcmVtk = new DcmVtkLib();

        // Every path adds exactly one to one of the two counters, so the two always sum to
        // filePaths.size(). For example, 10 paths with 2 related objects give 8 images and 2
        // related.
        for (String path : filePaths) {
            try {
                if (dcmVtk.isDcmFile(new File(path))) {
                    DcmDataSet dds = dcmVtk.loadDataSet(new File(path));
                    // A file that loads as null is counted as an image.
                    if (dds != null && dds.isRelatedObject()) {
                        relatedObjectCount++;
                    } else {
                        imageCount++;
                    }
                } else {
                    // 비 DICOM 파일도 일반 이미지로 센다
                    imageCount++;
                }
            } catch (Exception e) {
                // DICOM 로드 실패 시 일반 이미지로 간주
                log.warn("[DICOM] 파일 타입 확인 실패: {}", path, e);
                imageCount++;
            }
        }

        // The related-object text is appended only when at least one was found; otherwise the
        // label matches the plain count format used before the scan.
        if (relatedObjectCount > 0) {
            return I18nUtil.get("dicom.send.imageCount", imageCount)
                    + I18nUtil.get("dicom.send.relatedObjectCount", relatedObjectCount);
        }
        return I18nUtil.get("dicom.send.imageCount", imageCount);
    }

    /**
     * 전송 결과 Text에 색상 클래스 설정
     * @param text 결과 Text 노드
     * @param cssClass CSS 클래스명 (status-fill-success, status-fill-error, status-fill-info, status-fill-warn)
     */
    private void setSendResultStatus(Text text, String cssClass) {
        // Removes all four status classes first so a row never keeps two conflicting colours
        // after, for example, going from uploading to success.
        text.getStyleClass().removeAll("status-fill-success", "status-fill-error",
                "status-fill-info", "status-fill-warn");
        text.getStyleClass().add(cssClass);
    }
}
