/*
 * Provides the shared base for settings-screen controllers that load child panels from FXML, place
 * them in tabs and relay the children's state upward. initChildPanel loads a child, initializes
 * it, binds its changed and restart properties to this controller's, and registers it in
 * childControllers. Server submission, pending local writes, busy flags, discarding and disposal
 * each walk that list in registration order. firstShown runs once, on the first onShown(true), and
 * wrapScrollable decides per panel whether to add a vertical scroll wrapper.
 */
package elbelor.fx;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import elbelor.cmn.I18nUtil;

/**
 * 설정 화면 공통 기반 컨트롤러.
 */
public abstract class PnCfgBaseController extends MyFxSceneController {

    /** 변경 감지 속성 */
    protected BooleanProperty changed    = new SimpleBooleanProperty(false);
    /**
     * Only child bindings in this class touch this flag, and they only raise it, so once a child
     * asks for a restart it stays true here.
     */
    protected BooleanProperty needRestart = new SimpleBooleanProperty(false);
    /**
     * Keeps firstShown to one call even when the screen is hidden and shown again.
     */
    private boolean bFirstShown = false;

    // ── 자식 패널 생명주기 ────────────────────────────────────────────────
    /** initChildPanel 로 등록된 자식 컨트롤러. */
    protected final List<PnCfgBaseController> childControllers = new ArrayList<>();

    /** fill 영역이 있는 scrollable 모드 content 의 최소 높이 (px). */
    private static final double FILL_CONTENT_MIN_HEIGHT = 480.0;

    @Override
    public void onShown(boolean bShow) {
        // The parent handler runs before the one-time firstShown hook.
        super.onShown(bShow);
        if(!bFirstShown && bShow) {
            bFirstShown = true;
            firstShown();
        }
    }

    /** 자식 컨트롤러 변경 감지 바인딩 */
    protected final void bindChildChanged(PnCfgBaseController ctr) {
        // A child turning true marks this controller changed at once. A child turning false
        // recomputes the flag as an OR over every registered child, so another child that is still
        // dirty keeps it true.
        ctr.changed().addListener((obs, o, n) -> {
            if (Boolean.TRUE.equals(n)) changed.set(true);
            else changed.set(childControllers.stream().anyMatch(c -> c.onValueChanged()));
        });
        ctr.restart().addListener((obs, o, n) -> {
            // Latches only. A child dropping back to false does not clear this controller's
            // restart flag.
            if (Boolean.TRUE.equals(n)) needRestart.set(true);
        });
    }

    public BooleanProperty changed() { return this.changed; }
    public BooleanProperty restart() { return this.needRestart; }

    public boolean onValueChanged() { return this.changed.get(); }
    public boolean needRestart()    { return this.needRestart.get(); }

    /** 자식 설정 섹션 FXML 을 로드하고 탭에 배치, 변경 감지 바인딩까지 수행한다. */
    protected PnCfgBaseController initChildPanel(TabPane tabPane, String fxmlPath, String tabI18nKey) {
        URL fxmlUrl = this.getClass().getResource(fxmlPath);
        PnCfgBaseController ctr = (PnCfgBaseController)MyFxController.create(fxmlUrl, this.getStage(), this);
        // On load failure nothing is attached or registered, and callers receive null.
        if(ctr == null || ctr.getRoot() == null) {
            log.error("서브패널 로드 실패: {}", fxmlPath);
            return null;
        }
        // The child shares the parent stage's scene and finishes afterInit before its properties
        // are bound and its root is placed in a tab.
        ctr.setScene(this.getStage().getScene());
        ctr.afterInit();
        bindChildChanged(ctr);

        Tab tab = new Tab(I18nUtil.get(tabI18nKey));
        // The child root may be wrapped in a ScrollPane or used as is, depending on
        // wrapScrollable.
        tab.setContent(wrapScrollable(ctr.getRoot()));
        tab.setClosable(false);
        tabPane.getTabs().add(tab);
        // Registration is what brings the child into submitServerPending, pendingLocalWrites,
        // setSaveBusy, isSyncBusy, discardPendingLocalWrite and dispose.
        childControllers.add(ctr);
        return ctr;
    }

    /** 자식 패널 FXML 을 로드만 수행한다 (탭 부착 없이). 타입이 맞지 않거나 로드 실패 시 null. */
    @SuppressWarnings("unchecked")
    protected <T extends MyFxController> T loadChildController(String fxmlPath, Class<T> type) {
        URL fxmlUrl = this.getClass().getResource(fxmlPath);
        // getResource resolves the path relative to the runtime subclass, so relative paths depend
        // on that class's package.
        if(fxmlUrl == null) {
            log.error("자식 패널 FXML 리소스를 찾을 수 없음: {}", fxmlPath);
            return null;
        }
        MyFxController raw = MyFxController.create(fxmlUrl, this.getStage(), this);
        // isInstance is false for null, so a failed create and a wrong controller type take the
        // same path.
        if(!type.isInstance(raw)) {
            log.error("자식 패널 로드 실패 또는 타입 불일치: {} (기대={}, 실제={})"
                , fxmlPath, type.getSimpleName(), raw);
            return null;
        }
        T child = type.cast(raw);
        if(child.getRoot() == null) {
            log.error("자식 패널 root 가 null — FXML 로드 실패: {}", fxmlPath);
            return null;
        }
        return child;
    }

    /** 자식 패널 root 가 ScrollPane/TabPane/SplitPane/BorderPane 이 아니면 스크롤 래퍼로 감싼다.
     *  fill 영역이 있으면 fitToHeight 및 최소 높이를 설정한다.
     *  이미 해당 컨테이너이면 원본을 그대로 반환한다. */
    public static Node wrapScrollable(Parent content) {
        // Null input yields null and no ScrollPane is created.
        if(content == null) return null;
        // 스크롤/레이아웃 컨테이너는 재래핑하지 않는다
        if(content instanceof javafx.scene.control.ScrollPane
            || content instanceof javafx.scene.control.TabPane
            || content instanceof javafx.scene.control.SplitPane
            || content instanceof javafx.scene.layout.BorderPane)
            return content;
        // 내부에 자체 스크롤 컨트롤이 fill 로 배치되어 있으면 그대로 반환
        if(hasSelfScrollingFill(content)) return content;

        // The width tracks the viewport and the horizontal bar is disabled, so content wraps or
        // shrinks instead of scrolling sideways.
        javafx.scene.control.ScrollPane sp = new javafx.scene.control.ScrollPane(content);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        sp.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.AS_NEEDED);
        sp.getStyleClass().add("config-scroll");
        // When some descendant wants to fill vertically, content is stretched to the viewport
        // height with a minimum of 480 px. A Region with min height 200 becomes 480, so a 300 px
        // viewport shows a vertical bar.
        if(hasFillHeightContent(content)) {
            sp.setFitToHeight(true);
            if(content instanceof javafx.scene.layout.Region region
                && region.getMinHeight() < FILL_CONTENT_MIN_HEIGHT) {
                region.setMinHeight(FILL_CONTENT_MIN_HEIGHT);
            }
        } else {
            sp.setFitToHeight(false);
        }
        return sp;
    }

    /** 자체 스크롤을 가진 컨트롤(TableView/TreeView/Chart/TabPane/수직 SplitPane)이
     *  fill 로 배치되어 있는지 재귀 검사한다. */
    private static boolean hasSelfScrollingFill(Node node) {
        if(node == null) return false;
        // A TabPane or vertical SplitPane at any depth counts without any grow setting.
        if(node instanceof javafx.scene.control.TabPane) return true;
        if(node instanceof javafx.scene.control.SplitPane sp
            && sp.getOrientation() == javafx.geometry.Orientation.VERTICAL) return true;
        // Table, tree and chart controls count only when their VBox vgrow is ALWAYS. The search is
        // depth-first and stops at the first match.
        boolean fill = javafx.scene.layout.Priority.ALWAYS.equals(
            javafx.scene.layout.VBox.getVgrow(node));
        if(fill && (node instanceof javafx.scene.control.TableView
            || node instanceof javafx.scene.control.TreeTableView
            || node instanceof javafx.scene.control.TreeView
            || node instanceof javafx.scene.chart.Chart)) return true;
        if(node instanceof Parent p) {
            for(Node child : p.getChildrenUnmodifiable()) {
                if(hasSelfScrollingFill(child)) return true;
            }
        }
        return false;
    }

    private static boolean hasFillHeightContent(Node node) {
        if(node == null) return false;
        // Unlike hasSelfScrollingFill, any node with VBox vgrow ALWAYS counts here, whatever its
        // type.
        if(javafx.scene.layout.Priority.ALWAYS.equals(javafx.scene.layout.VBox.getVgrow(node))) return true;
        if(node instanceof javafx.scene.control.TabPane) return true;
        if(node instanceof javafx.scene.control.SplitPane sp
            && sp.getOrientation() == javafx.geometry.Orientation.VERTICAL) return true;
        if(node instanceof Parent p) {
            for(Node child : p.getChildrenUnmodifiable()) {
                if(hasFillHeightContent(child)) return true;
            }
        }
        return false;
    }

    public abstract void onApply();
    public abstract void firstShown();

    /** 탭 활성화 시 호출된다. 기본은 no-op. */
    public void onActivated() { }

    // ── 서버 반영 생명주기 ────────────────────────────────────────────────
    /** 모든 자식 패널의 변경값을 서버로 전송하고 결과를 ServerSaveResult 로 합쳐 반환한다. */
    public CompletableFuture<ServerSaveResult> submitServerPending() {
        // With no children there is nothing to send, so the result is an already-completed
        // success.
        if(childControllers.isEmpty()) return CompletableFuture.completedFuture(ServerSaveResult.success());
        List<CompletableFuture<ServerSaveResult>> futures = new ArrayList<>();
        for(PnCfgBaseController child : childControllers) {
            CompletableFuture<ServerSaveResult> f;
            try {
                // A child that throws before returning a future becomes a failure with no keys and
                // a null reason, so the other children still submit.
                f = child.submitServerPending();
            } catch (RuntimeException e) {
                log.warn("[Config] 자식 패널 서버 전송 시작 실패: {}", e.getMessage());
                f = CompletableFuture.completedFuture(ServerSaveResult.failure(List.of(), null));
            }
            // A null future from a child is treated as success.
            futures.add(f == null ? CompletableFuture.completedFuture(ServerSaveResult.success()) : f);
        }
        // allOf finishes once every future is done, including failed ones, and handle ignores the
        // aggregate exception. Each exceptional future becomes a keyless failure. For example,
        // child A failing with keys [a] and reason "x" plus child B completing exceptionally
        // combine to ok=false, keys [a], reason "x".
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).handle((v, ex) -> {
            List<ServerSaveResult> results = new ArrayList<>();
            for(CompletableFuture<ServerSaveResult> f : futures) {
                results.add(f.isCompletedExceptionally() ? ServerSaveResult.failure(List.of(), null) : f.getNow(null));
            }
            return ServerSaveResult.combine(results);
        });
    }

    /** 자식 패널들의 로컬 저장 대기 값 (key → value) 을 모아 반환한다. */
    public Map<String,String> pendingLocalWrites() {
        // Keys merge in child order, so a later child overwrites an earlier child's value for the
        // same key.
        Map<String,String> out = new LinkedHashMap<>();
        for(PnCfgBaseController child : childControllers) out.putAll(child.pendingLocalWrites());
        return out;
    }

    /** 저장 진행 상태를 자식 패널에 전파한다. */
    public void setSaveBusy(boolean busy) {
        // Only propagates to children. This base keeps no busy state of its own.
        for(PnCfgBaseController child : childControllers) child.setSaveBusy(busy);
    }

    /** 자식 어느 한 쪽이라도 동기화 중이면 true. */
    public boolean isSyncBusy() {
        // Returns true at the first busy child. With no children the result is false.
        for(PnCfgBaseController child : childControllers)
            if(child.isSyncBusy()) return true;
        return false;
    }

    /** 해당 키의 로컬 저장 대기 값을 자식 패널에서 폐기한다. */
    public void discardPendingLocalWrite(String key) {
        // Every child receives the key, whether or not it holds a pending value for it.
        for(PnCfgBaseController child : childControllers) child.discardPendingLocalWrite(key);
    }

    /** 자식 패널의 리소스를 해제한다. 개별 실패는 경고 로그만 남기고 계속한다. */
    public void dispose() {
        // A RuntimeException from one child is logged, and the remaining children are still
        // disposed.
        for(PnCfgBaseController child : childControllers) {
            try { child.dispose(); } catch(RuntimeException e) {
                log.warn("[Config] 자식 패널 dispose 실패: {}", e.getMessage());
            }
        }
    }

    /** i18n 텍스트 설정 헬퍼 */
    protected static void setText(Label label, String key, String fallback) {
        // A null control is skipped. The fallback is passed to I18nUtil together with the key.
        if(label != null) label.setText(I18nUtil.get(key, fallback));
    }
    protected static void setText(CheckBox check, String key, String fallback) {
        if(check != null) check.setText(I18nUtil.get(key, fallback));
    }
    protected static void setText(Button button, String key, String fallback) {
        if(button != null) button.setText(I18nUtil.get(key, fallback));
    }
}
