package elbelor.fx;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import elbelor.async.AsyncTaskManager;
import elbelor.cmn.Config;
import elbelor.cmn.I18nUtil;
import elbelor.mod.UserModel;
import elbelor.net.SystemMessageClient;
import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자 시스템 메시지 → GUI 표시 헬퍼.
 *
 * <ul>
 *   <li>{@link #showSystemMessages} — blocking 메시지는 모달로 표시하고 확인 시 ACK,
 *       normal 메시지는 토스트({@link MyFxAlert#showToast})로 표시하고 ACK.</li>
 *   <li>{@link #showBlockingSystemMessage} — 특정 메시지를 코드에서 직접 모달로 띄울 때 사용.</li>
 * </ul>
 */
public class UserAlertHelper {
    private static final Logger log = LoggerFactory.getLogger(UserAlertHelper.class);

    /** detail 스크롤 본문 기본 높이(px). 장문은 이 안에서 스크롤된다. */
    private static final double DETAIL_PREF_HEIGHT = 200;
    /** 알림창 최소 폭. */
    private static final double DIALOG_MIN_WIDTH = 480;
    /** 알림창 기본 폭. */
    private static final double DIALOG_PREF_WIDTH = 560;
    /** 알림창 최대 폭. */
    private static final double DIALOG_MAX_WIDTH = 760;

    private UserAlertHelper() {}

    /** 시스템 메시지 표시. blocking 전부 → 모달(확인 시 ACK), 그다음 normal 전부 → 토스트(ACK). */
    public static void showSystemMessages(UserModel user, String key) {
        if (user == null) return;
        // Alerts and showAndWait need the FX thread, so off-thread callers get the work re-posted
        // and return at once.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showSystemMessages(user, key));
            return;
        }
        List<UserModel.SystemMessage> msgs = user.getSystemMessages(key);
        if (msgs == null || msgs.isEmpty()) {
            log.debug("[UI] 표시할 시스템 메시지 없음: key='{}'", key);
            return;
        }
        // One client is shared by every ACK thread started in this call.
        SystemMessageClient client = new SystemMessageClient(
                Config.getInstance().server().getLoginReportUrl());
        String sessionId = user.getSessionId();

        // Every blocking message goes first, each waiting in showAndWait, so they appear one after
        // another before any toast. Only a confirmed message is ACKed.
        for (UserModel.SystemMessage msg : msgs) {
            if (msg == null || !msg.isValid() || !msg.isBlocking()) continue;
            try {
                boolean confirmed = showBlockingSystemMessage(msg, null);
                if (confirmed) {
                    ackAsync(client, sessionId, msg.getId());
                }
            } catch (Exception e) {
                log.warn("[UI] 차단 메시지 표시 실패(무시): id={} {}", msg.getId(), e.getMessage());
            }
        }
        for (UserModel.SystemMessage msg : msgs) {
            if (msg == null || !msg.isValid() || msg.isBlocking()) continue;
            try {
                showGeneralToast(msg);
                // A toast is ACKed as soon as it is shown, not when the user acts on it.
                ackAsync(client, sessionId, msg.getId());
            } catch (Exception e) {
                log.warn("[UI] 일반 메시지 표시 실패(무시): id={} {}", msg.getId(), e.getMessage());
            }
        }
        // The list is cleared even when a blocking message was dismissed without confirming or
        // failed to show; such messages were not ACKed.
        user.clearSystemMessages(key);
    }

    /**
     * 단일 blocking 시스템 메시지를 모달로 표시 — 확인 버튼으로 닫으면 true 반환.
     *
     * @param msg blocking 시스템 메시지(null/invalid 면 false)
     * @param owner 모달 부모 창. null 이면 중앙 정렬({@link JavaFXUtil#setupAlertForCenteredDisplay}).
     */
    public static boolean showBlockingSystemMessage(UserModel.SystemMessage msg, Window owner) {
        return showBlockingSystemMessage(msg, owner, false);
    }

    /**
     * blocking 시스템 메시지를 모달로 표시한다. {@code allowDecline=true} 면 [동의][거부] 두 버튼을 두고,
     * 확인/동의 버튼을 누른 경우에만 true 를 반환한다.
     *
     * @param allowDecline true 면 거부 버튼을 함께 표시. false 면 확인 버튼만.
     */
    public static boolean showBlockingSystemMessage(UserModel.SystemMessage msg, Window owner, boolean allowDecline) {
        if (msg == null || !msg.isValid()) return false;
        AlertType type = msg.isUrgent() ? AlertType.WARNING : AlertType.INFORMATION;
        Alert alert = new Alert(type);
        if (owner != null) {
            alert.initOwner(owner);
        } else {
            JavaFXUtil.setupAlertForCenteredDisplay(alert);
        }
        // Owner and modality must be set before the alert is shown.
        alert.initModality(Modality.APPLICATION_MODAL);
        MyFxAlert.apply_css(alert);

        // 장문 본문을 크게 키워 읽을 수 있도록 크기조절 허용.
        alert.setResizable(true);

        // 약관류는 "동의", 그 외는 "확인".
        String okText = msg.isCompliance() ? I18nUtil.get("systemMessage.agree")
                                           : I18nUtil.get("systemMessage.confirm");
        ButtonType okType = new ButtonType(okText, ButtonBar.ButtonData.OK_DONE);
        if (allowDecline) {
            ButtonType cancelType = new ButtonType(I18nUtil.get("systemMessage.decline"),
                    ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(okType, cancelType);
        } else {
            alert.getButtonTypes().setAll(okType);
        }
        alert.setTitle(resolveTitle(msg));
        alert.setHeaderText(null);
        alert.getDialogPane().setContent(buildContent(msg));
        applyDialogWidth(alert);
        applyIconAndFront(alert);
        centerOnShown(alert, owner);
        Optional<ButtonType> r = alert.showAndWait();
        // True only when the result is the okType instance created above. Decline and close both
        // give false.
        return r.isPresent() && r.get() == okType; // 거부/닫기 모두 false
    }

    /** normal 메시지 — 토스트. detail 있으면 {@code 상세보기} 액션 추가. */
    private static void showGeneralToast(UserModel.SystemMessage msg) {
        StringBuilder sb = new StringBuilder();
        if (msg.getTitle() != null && !msg.getTitle().isBlank()) {
            sb.append(msg.getTitle()).append(System.lineSeparator());
        }
        sb.append(msg.getSummary());
        boolean hasDetail = msg.getDetail() != null && !msg.getDetail().isBlank();
        // The detail action and its label are given only when there is a non-blank detail;
        // otherwise both are null.
        Runnable detailAction = hasDetail ? () -> showDetailDialog(msg) : null;
        MyFxAlert.showToast(sb.toString(), MyFxAlert.NORMAL_WAIT,
                Pos.BOTTOM_CENTER, AlertType.INFORMATION,
                !ThemeManager.isLightBackground(), detailAction,
                hasDetail ? I18nUtil.get("systemMessage.detail") : null);
    }

    /** 토스트의 "상세보기" — blocking 과 같은 본문으로 비모달 다이얼로그 표시. */
    private static void showDetailDialog(UserModel.SystemMessage msg) {
        Alert alert = new Alert(AlertType.INFORMATION);
        // 부모 창: 투명(TRANSPARENT) 스테이지(토스트 등)는 제외한다.
        Window owner = findOwnerWindowExcludingToasts();
        if (owner != null) alert.initOwner(owner);
        MyFxAlert.apply_css(alert);
        alert.setResizable(true);
        alert.getButtonTypes().setAll(ButtonType.CLOSE);
        alert.setTitle(resolveTitle(msg));
        alert.setHeaderText(resolveTitle(msg));
        alert.getDialogPane().setContent(buildContent(msg));
        applyDialogWidth(alert);
        applyIconAndFront(alert);
        centerOnShown(alert, owner);
        // No modality is set and show() does not wait, so the toast's action returns immediately.
        alert.show(); // 비차단 표시
    }

    /**
     * Alert 가 표시된 뒤 다이얼로그 스테이지를 기준 창(없으면 owner) 중앙으로 배치한다.
     */
    private static void centerOnShown(Alert alert, Window preferredRef) {
        // runLater defers centering until after the shown event, when the stage has its final
        // size.
        alert.setOnShown(ev -> Platform.runLater(() -> {
            try {
                Stage dialogStage = (Stage) alert.getDialogPane().getScene().getWindow();
                Window ref = (preferredRef != null) ? preferredRef : dialogStage.getOwner();
                JavaFXUtil.centerOnScreen(dialogStage, ref);
            } catch (Exception e) {
                log.trace("[UI] 다이얼로그 중앙 배치 실패: {}", e.getMessage());
            }
        }));
    }

    /** 알림창 폭을 min/pref/max 로 고정하고 최소 높이 제한은 해제한다. */
    private static void applyDialogWidth(Alert alert) {
        alert.getDialogPane().setMinWidth(DIALOG_MIN_WIDTH);
        alert.getDialogPane().setPrefWidth(DIALOG_PREF_WIDTH);
        alert.getDialogPane().setMaxWidth(DIALOG_MAX_WIDTH);
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height tracks the
        // preferred height.
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
    }

    /**
     * 부모 창 탐색 — 보이는 창 중 면적이 가장 큰 것.
     * TRANSPARENT 스타일 스테이지(토스트 등)는 제외한다.
     */
    private static Window findOwnerWindowExcludingToasts() {
        return Stage.getWindows().stream()
                .filter(Window::isShowing)
                .filter(w -> w.getWidth() > 0 && w.getHeight() > 0)
                .filter(w -> !(w instanceof Stage s) || s.getStyle() != StageStyle.TRANSPARENT)
                .max(Comparator.comparingDouble(w -> w.getWidth() * w.getHeight()))
                .orElse(null);
    }

    /**
     * 본문 노드 — summary + (있으면) 스크롤되는 detail + 발행일.
     * 스타일은 sysmsg-* 클래스로.
     */
    private static VBox buildContent(UserModel.SystemMessage msg) {
        VBox box = new VBox(12);
        box.getStyleClass().add("sysmsg-box");

        Label summaryLb = new Label(msg.getSummary());
        summaryLb.getStyleClass().add("sysmsg-summary");
        summaryLb.setWrapText(true);
        // 516 is DIALOG_PREF_WIDTH 560 minus 44, the same as the detail viewport, so the summary
        // and the detail wrap at the same width.
        summaryLb.setMaxWidth(516);
        box.getChildren().add(summaryLb);

        // 상세(장문 본문) — 세로 스크롤 영역 안에 줄바꿈 Label.
        if (msg.getDetail() != null && !msg.getDetail().isBlank()) {
            Label detailLb = new Label(msg.getDetail());
            detailLb.getStyleClass().add("sysmsg-detail");
            detailLb.setWrapText(true);
            // Together with fitToWidth, this lets the label fill the viewport and wrap instead of
            // scrolling sideways.
            detailLb.setMaxWidth(Double.MAX_VALUE);

            ScrollPane scroll = new ScrollPane(detailLb);
            scroll.getStyleClass().add("sysmsg-scroll");
            scroll.setFitToWidth(true);
            scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); // 가로 불필요.
            scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED); // 장문 세로.
            scroll.setFocusTraversable(false);
            scroll.setPrefViewportWidth(DIALOG_PREF_WIDTH - 44);
            scroll.setPrefHeight(DETAIL_PREF_HEIGHT);
            // 창을 키우면 스크롤 영역도 세로로 늘어난다.
            VBox.setVgrow(scroll, Priority.ALWAYS);
            box.getChildren().add(scroll);
        }

        // 발행일 — 맨 아래, 작게.
        String publishedLabel = formatPublishedAt(msg.getPublishedAt());
        if (publishedLabel != null) {
            Label pubLb = new Label(I18nUtil.get("systemMessage.publishedAt", publishedLabel));
            pubLb.getStyleClass().add("sysmsg-published");
            box.getChildren().add(pubLb);
        }
        return box;
    }

    /** 창 타이틀 — title 없으면 i18n 기본. */
    private static String resolveTitle(UserModel.SystemMessage msg) {
        return (msg.getTitle() != null && !msg.getTitle().isBlank())
                ? msg.getTitle() : I18nUtil.get("systemMessage.title");
    }

    /** 발행일 표시문 — yyyy-MM-dd 로 시작하면 날짜부분만, 아니면 원문. 비어 있으면 null. */
    private static String formatPublishedAt(String publishedAt) {
        if (publishedAt == null || publishedAt.isBlank()) return null;
        String s = publishedAt.trim();
        // ISO-8601 형식(yyyy-MM-ddT...)의 앞 10자(yyyy-MM-dd)만. 그 외 형식은 원문 그대로 노출.
        if (s.length() >= 10 && s.charAt(4) == '-' && s.charAt(7) == '-') {
            return s.substring(0, 10);
        }
        return s;
    }

    /** 다이얼로그 창에 메시지 아이콘(/ico/msg.png)을 지정하고 앞으로 가져온다. 실패는 무시한다. */
    private static void applyIconAndFront(Alert alert) {
        try {
            Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
            try {
                stage.getIcons().add(new Image("/ico/msg.png"));
            } catch (IllegalArgumentException ex) {
                log.trace("[UI] 메시지 아이콘 로드 실패: {}", ex.getMessage());
            }
            stage.toFront();
        } catch (Exception e) {
            log.trace("[UI] 다이얼로그 아이콘/front 처리 실패: {}", e.getMessage());
        }
    }

    private static void ackAsync(SystemMessageClient client, String sessionId, long id) {
        // Ids of zero or below are never ACKed.
        if (id <= 0) return;
        // Each ACK runs on its own daemon thread, so the network call neither blocks the FX thread
        // nor keeps the JVM alive. Its outcome is not observed here.
        AsyncTaskManager.createDaemonThread(() -> client.acknowledge(sessionId, id),
                "sysmsg-ack").start();
    }
}
