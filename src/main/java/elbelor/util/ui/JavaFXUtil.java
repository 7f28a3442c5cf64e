package elbelor.util.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Dialog;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX UI 관련 유틸리티 메서드를 모아놓은 클래스입니다.
 * 알림 창 중앙 배치를 포함한 다양한 UI 도우미 기능을 제공합니다.
 *
 */
public class JavaFXUtil {

    /** 로깅을 위한 SLF4J Logger */
    private static final Logger log = LoggerFactory.getLogger(JavaFXUtil.class);

    /**
     * Owner 스테이지가 최소화 상태(Iconified)일 때, 모달 다이얼로그 표시 전
     * 자동으로 복구할지 여부.
     *
     * <p>기본값은 {@code false}입니다.</p>
     */
    public static boolean restoreMinimizedOwnerBeforeModal = false;

    /**
     * Alert 창을 중앙에 배치하기 위한 도우미 메서드<br>
     * 현재 가장 적합한 창을 찾아 Alert의 owner로 설정합니다<br>
     * owner 설정에 실패하면 FX 스레드에서 재시도하고 화면 중앙에 배치합니다
     *
     * @param alert 중앙에 배치하려는 Alert 객체
     */
    public static void setupAlertForCenteredDisplay(Alert alert)
    {
        // A null alert is ignored.
        if (alert == null) {
            return;
        }

        // 최적의 owner window 찾기
        Window optimalOwner = getOptimalOwnerForCenteredDisplay();

        // When no window qualifies, the alert keeps no owner and JavaFX places it itself.
        if (optimalOwner != null)
        {
            // This runs before initOwner so the alert does not attach to a minimized window. It
            // does nothing unless restoreMinimizedOwnerBeforeModal is set.
            restoreOwnerIfIconified(optimalOwner);
            // owner 설정이 실패하면 FX 스레드에서 다시 시도
            try {
                alert.initOwner(optimalOwner);
            } catch (Exception e) {
                log.debug("Initial owner setting failed, will retry when showing: {}", e.getMessage());
                Platform.runLater(() -> {
                    try {
                        // The retry runs later on the FX thread and sets the owner only if it is
                        // still unset.
                        if (alert.getOwner() == null) {
                            alert.initOwner(optimalOwner);
                        }
                        // Owner 설정 후 화면 중앙을 기준으로 위치 재조정
                        Stage alertStage = (Stage) alert.getDialogPane().getScene().getWindow();
                        if (alertStage != null) {
                            centerOnScreen(alertStage, optimalOwner);
                        }
                    } catch (Exception ex) {
                        log.debug("Delayed owner/center setup also failed: {}", ex.getMessage());
                    }
                });
            }
        }
    }
    /**
     * Owner selection is the same as for Alert, but a failed initOwner is only logged. There is no
     * delayed retry and no recentering.
     */
    public static void setupAlertForCenteredDisplay_Dialog(Dialog<?> dialog) {
        if (dialog == null) {
            return;
        }
     
        Window optimalOwner = getOptimalOwnerForCenteredDisplay();
     
        if (optimalOwner != null) {
            restoreOwnerIfIconified(optimalOwner);
            try {
                dialog.initOwner(optimalOwner);
            } catch (Exception e) {
                log.debug("Dialog owner setting failed: {}", e.getMessage());
            }
        }
    }

    /**
     * restoreMinimizedOwnerBeforeModal 플래그가 켜져 있고 owner가 Iconified 상태라면
     * 최소화를 해제합니다.
     *
     * @param owner 검사 대상 윈도우
     */
    private static void restoreOwnerIfIconified(Window owner) {
        if (!restoreMinimizedOwnerBeforeModal) {
            return;
        }
        // Only a Stage can be iconified; other Window types are left alone.
        if (owner instanceof Stage ownerStage && ownerStage.isIconified()) {
            ownerStage.setIconified(false);
        }
    }
    
    /**
     * Stage가 화면 중앙에 표시되도록 설정합니다.
     * 
     * <p>이 메서드는 현재 가장 적합한 윈도우를 owner로 설정하고,
     * Stage가 표시될 때 해당 윈도우가 있는 화면의 중앙에 위치하도록 하는 리스너를 설정합니다.</p>
     * 
     * <h3>동작 방식:</h3>
     * <ul>
     *   <li>현재 활성 윈도우를 자동으로 찾아 기준으로 사용</li>
     *   <li>윈도우가 표시될 때 자동으로 위치 계산</li>
     *   <li>기준 윈도우가 있는 화면의 중앙에 배치</li>
     * </ul>
     * 
     * @param stage 중앙에 배치할 Stage
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * @Override
     * public void start(Stage primaryStage) {
     *     // 설정 창 생성
     *     Stage settingsStage = new Stage();
     *     
     *     // 한 번의 호출로 중앙 위치 설정
     *     JavaFXUtil.setupStageForCenteredDisplay(settingsStage);
     *     
     *     settingsStage.show();
     * }
     * }</pre>
     */
    public static void setupStageForCenteredDisplay(Stage stage)
    {
        setupStageForCenteredDisplay(stage, null);
    }
    
    /**
     * Stage가 지정된 부모 윈도우가 있는 화면의 중앙에 표시되도록 설정합니다.
     * 
     * @param stage 중앙에 배치할 Stage
     * @param parentWindow 부모 윈도우 (null인 경우 자동으로 현재 활성 윈도우 사용)
     * 
     * <h3>동작 방식:</h3>
     * <ul>
     *   <li>지정된 부모 윈도우 또는 현재 활성 윈도우 사용</li>
     *   <li>부모 윈도우가 있는 화면의 중앙에 자식 윈도우 배치</li>
     *   <li>윈도우가 표시될 때 자동으로 위치 계산 및 조정</li>
     * </ul>
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * @Override
     * public void start(Stage primaryStage) {
     *     // 메인 윈도우를 기준으로 설정 창 생성
     *     Stage settingsStage = new Stage();
     *     
     *     // 메인 윈도우가 있는 화면의 중앙에 설정 창이 표시됨
     *     JavaFXUtil.setupStageForCenteredDisplay(settingsStage, primaryStage);
     *     
     *     settingsStage.show();
     * }
     * }</pre>
     */
    public static void setupStageForCenteredDisplay(Stage stage, Window parentWindow)
    {
        if (stage == null)
        {
            return;
        }
        
        // 부모 윈도우 설정: 지정된 윈도우가 없으면 최적의 윈도우 자동 검색
        Window effectiveParent = (parentWindow != null) ? parentWindow : getOptimalOwnerForCenteredDisplay();
        
        // 부모 윈도우가 있다면 자식으로 설정 (단, 자기 자신이 아닌 경우에만)
        if (effectiveParent != null && stage != effectiveParent)
        {
            stage.initOwner(effectiveParent);
        }
        
        // Stage가 표시될 때 중앙에 위치하도록 설정
        stage.setOnShowing((WindowEvent event) -> {
            // Platform.runLater를 사용하여 다음 UI 업데이트 사이클에서 실행
            // 이렇게 하면 Stage 크기가 정확히 계산된 후 위치 설정 가능
            Platform.runLater(() -> {
                centerOnScreen(stage, effectiveParent);
            });
        });
    }
    
    /**
     * 백그라운드 스레드에서 안전하게 UI 작업을 수행합니다.
     * 
     * <p>JavaFX는 UI 작업이 Application Thread에서만 실행되어야 합니다.
     * 이 메서드는 현재 스레드가 Application Thread인지 확인하고,
     * 그렇지 않은 경우 Platform.runLater를 사용하여 안전하게 실행합니다.</p>
     * 
     * <h3>사용 시나리오</h3>
     * <ul>
     *   <li>백그라운드 스레드에서 UI 컨트롤 업데이트</li>
     *   <li>데이터 처리 후 결과를 화면에 표시</li>
     *   <li>실시간 데이터 업데이트 (차트, 그래프 등)</li>
     *   <li>상태 표시줄 업데이트</li>
     * </ul>
     * 
     * @param runnable FX Thread에서 실행할 작업
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * // 백그라운드 스레드에서 Label 업데이트
     * backgroundExecutor.submit(() -> {
     *     // 백그라운드 작업
     *     String result = performHeavyComputation();
     *     
     *     // UI 업데이트를 안전하게 수행
     *     JavaFXUtil.runOnFXThread(() -> {
     *         resultLabel.setText(result);
     *         progressBar.setProgress(1.0);
     *     });
     * });
     * }</pre>
     * 
     * @see #runAndWaitOnFXThread(Runnable)
     * @see Platform#runLater(Runnable)
     */
    public static void runOnFXThread(Runnable runnable)
    {
        if (runnable == null) {
            return;
        }

        // On the FX thread the task runs before this method returns, and its exceptions reach the
        // caller. From any other thread it is queued and this method returns at once.
        if (Platform.isFxApplicationThread()) {
            // 이미 FX Thread인 경우 즉시 실행
            runnable.run();
        } else {
            // 백그라운드 스레드인 경우 Platform.runLater 사용
            Platform.runLater(runnable);
        }
    }
    
    /**
     * 백그라운드 스레드에서 안전하게 UI 작업을 수행하고 완료를 대기합니다.
     * 
     * <p>UI 작업이 완료될 때까지 현재 스레드를 블로킹합니다.
     * 다음 작업이 UI 업데이트 완료에 의존하는 경우 유용합니다.
     * 작업 중 발생한 예외는 로그로만 남깁니다.</p>
     * 
     * @param runnable FX Thread에서 실행할 작업
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * // UI 업데이트 완료 대기
     * JavaFXUtil.runAndWaitOnFXThread(() -> {
     *     statusLabel.setText("Processing...");
     *     // UI 업데이트 작업
     * });
     * 
     * // UI 업데이트가 완료된 후 다음 작업 실행
     * performFollowUpWork();
     * }</pre>
     * 
     * @see #runOnFXThread(Runnable)
     */
    public static void runAndWaitOnFXThread(Runnable runnable)
    {
        if (runnable == null) {
            return;
        }

        try {
            // Running inline here is required. Queueing the task and then waiting on the FX thread
            // would block the very thread that has to run it.
            if (Platform.isFxApplicationThread()) {
                // 이미 FX Thread인 경우 즉시 실행
                runnable.run();
            } else {
                // FutureTask를 사용하여 동기적으로 실행
                FutureTask<Void> futureTask = new FutureTask<>(runnable, null);
                Platform.runLater(futureTask);
                // This blocks until the FX thread has run the task. An exception from the task
                // arrives wrapped, is logged below, and is never rethrown.
                futureTask.get(); // 작업 완료 대기
            }
        } catch (java.lang.InterruptedException ie) {
            // Restore the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            log.error("Interrupted while executing runnable on FX Thread", ie);
        } catch (Exception e) {
            log.error("Failed to execute runnable on FX Thread", e);
        }
    }
    
    /**
     * 백그라운드 스레드에서 안전하게 UI 작업을 수행하고 결과를 반환합니다.
     * 
     * <p>Callable을 사용하여 UI 작업의 결과를 동기적으로 받을 수 있습니다.
     * 예외 발생 시 기본값을 반환하여 애플리케이션의 안정성을 보장합니다.</p>
     * 
     * @param <T> 반환할 결과의 타입
     * @param callable FX Thread에서 실행할 작업
     * @param fallbackOnError 예외 발생 시 반환할 기본값
     * @return UI 작업의 결과, 예외 발생 시 fallbackOnError
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * // UI 컨트롤에서 값을 안전하게 가져오기
     * String currentText = JavaFXUtil.callAndWaitOnFXThread(
     *     () -> textField.getText(), 
     *     "default"
     * );
     * 
     * // UI 컨트롤 상태 확인
     * boolean isVisible = JavaFXUtil.callAndWaitOnFXThread(
     *     () -> someLabel.isVisible(), 
     *     false
     * );
     * 
     * // 동적으로 컨트롤 생성 후 결과 반환
     * Button createdButton = JavaFXUtil.callAndWaitOnFXThread(
     *     () -> {
     *         Button btn = new Button("Dynamic");
     *         someContainer.getChildren().add(btn);
     *         return btn;
     *     }, 
     *     null
     * );
     * }</pre>
     * 
     * @see #runAndWaitOnFXThread(Runnable)
     */
    public static <T> T callAndWaitOnFXThread(Callable<T> callable, T fallbackOnError)
    {
        // A null callable returns fallbackOnError without touching the FX thread.
        if (callable == null)
        {
            return fallbackOnError;
        }
        
        try
        {
            // The inline path exists for the same blocking reason as in runAndWaitOnFXThread. A
            // throwing call() also yields fallbackOnError.
            if (Platform.isFxApplicationThread())
            {
                // 이미 FX Thread인 경우 즉시 실행
                return callable.call();
            }
            else
            {
                // FutureTask를 사용하여 결과를 동기적으로 받음
                FutureTask<T> futureTask = new FutureTask<>(callable);
                Platform.runLater(futureTask);
                // A null result can come from the callable itself or from a null fallbackOnError,
                // so null alone does not mean failure.
                return futureTask.get(); // 작업 완료 대기 및 결과 반환
            }
        }
        catch (java.lang.InterruptedException ie)
        {
            Thread.currentThread().interrupt();
            log.error("Interrupted while calling on FX Thread", ie);
            return fallbackOnError;
        }
        catch (Exception e)
        {
            log.error("Failed to call on FX Thread", e);
            return fallbackOnError;
        }
    }
    
    /**
     * 백그라운드 스레드에서 안전하게 애플리케이션을 종료합니다.
     * 
     * <p>JavaFX 애플리케이션의 종료는 Application Thread에서 수행하는 것이
     * 안전합니다. 이 메서드는 현재 스레드를 확인하고 적절한 방식으로
     * Platform.exit()를 호출합니다.</p>
     * 
     * <h3>주의사항</h3>
     * <p>이 메서드는 애플리케이션을 종료하므로 다음 사항을 확인해야 합니다:</p>
     * <ul>
     *   <li>데이터 저장이 완료되었는지 확인</li>
     *   <li>진행 중인 작업이 없는지 확인</li>
     *   <li>사용자의 종료 의도가 명확한지 확인</li>
     * </ul>
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * // 백그라운드 스레드에서 안전하게 종료
     * backgroundExecutor.submit(() -> {
     *     saveApplicationState();
     *     closeAllResources();
     *     JavaFXUtil.safeExit();
     * });
     * }</pre>
     */
    public static void safeExit() {
        // From the FX thread Platform.exit() runs immediately; from any other thread it is queued.
        runOnFXThread(Platform::exit);
    }
    
    /**
     * 현재 스레드가 JavaFX Application Thread인지 확인합니다.
     * 
     * <p>이 메서드를 사용하여 현재 스레드의 상태를 확인하고
     * 적절한 스레드 안전성 처리를 수행할 수 있습니다.</p>
     * 
     * @return Application Thread인 경우 true, 그렇지 않으면 false
     * 
     * <h3>사용 예시</h3>
     * <pre>{@code
     * if (JavaFXUtil.isFXApplicationThread()) {
     *     // FX Thread에서 직접 UI 조작
     *     label.setText("Direct update");
     * } else {
     *     // 백그라운드 스레드에서 Platform.runLater 사용
     *     JavaFXUtil.runOnFXThread(() -> label.setText("Updated"));
     * }
     * }</pre>
     * 
     * @see Platform#isFxApplicationThread()
     */
    public static boolean isFXApplicationThread()
    {
        return Platform.isFxApplicationThread();
    }

    /**
     * 현재 포커스된 윈도우를 반환합니다.
     * 여러 개의 스테이지가 있는 경우 포커스된 스테이지를 찾아냅니다.
     *
     * @return 포커스된 Window 객체, 찾지 못한 경우 null
     * @deprecated 포커스가 빠지면 반환되는 대상이 없어지므로 사용을 권장하지 않습니다.
     */
    @Deprecated
    public static Window getFocusedWindow()
    {
        // Order follows Window.getWindows(). If several windows report focus, the first one in
        // that list wins.
        return Stage.getWindows().stream()
                .filter(Window::isShowing)
                .filter(Window::isFocused)
                .findFirst()
                .orElse(null);
    }
    
    /**
     * 현재 가장 적합한 owner window를 찾습니다.
     * 1. 현재 포커스된 윈도우 (우선순위)
     * 2. 표시 중인 윈도우 중 크기가 가장 큰 것의 최상위 부모 윈도우
     * 
     * @return 찾은 Window 객체, 없으면 null
     */
    public static Window getOptimalOwnerForCenteredDisplay()
    {
        // 1. 현재 포커스된 윈도우 먼저 확인
        Window focusedWindow = getFocusedWindow();
        // A focused window is returned as it is. It is not walked up to its top-most owner the way
        // the fallback below is.
        if (focusedWindow != null)
        {
            return focusedWindow;
        }
        
        // 2. 포커스된 윈도우가 없다면 표시 중인 윈도우 중 가장 큰 것 선택
        return Stage.getWindows().stream()
                .filter(Window::isShowing)
                // 너비와 높이가 0보다 큰 윈도우만 고려
                .filter(w -> w.getWidth() > 0 && w.getHeight() > 0)
                .max((w1, w2) -> {
                    // Example: 800x600 (480000) beats 1024x400 (409600). On equal areas the
                    // earlier window in the list is kept.
                    double area1 = w1.getWidth() * w1.getHeight();
                    double area2 = w2.getWidth() * w2.getHeight();
                    return Double.compare(area1, area2);
                })
                .map(JavaFXUtil::getTopMostParentWindow)
                .orElse(null);
    }
    
    /**
     * 주어진 윈도우에서 가장 상위 부모 윈도우를 반환합니다.
     * 예: A window -> B window -> C window 구조에서 A를 반환
     * 
     * @param window 시작 윈도우
     * @return 가장 상위 부모 윈도우
     */
    private static Window getTopMostParentWindow(Window window)
    {
        // Only Stage owners are followed. The walk stops at the first window that is not a Stage
        // or has no owner.
        Window topMostWindow = window;
        
        // Stage인 경우 부모를 따라 올라감
        while (topMostWindow instanceof Stage)
        {
            Stage stage = (Stage) topMostWindow;
            Window owner = stage.getOwner();
            
            if (owner == null)
            {
                // 더 이상 부모가 없으면 현재가 최상위
                break;
            }
            
            topMostWindow = owner;
        }
        
        return topMostWindow;
    }
    
    /**
     * Stage를 화면 중앙에 위치시킵니다.
     * 
     * <p>기준 윈도우의 중심점이 포함된 화면을 찾아, 그 화면의 가시 영역 중앙에
     * Stage가 오도록 위치를 계산하고 설정합니다.</p>
     * 
     * <h3>동작 원리:</h3>
     * <ul>
     *   <li>기준 윈도우가 있는 화면을 찾고, 없으면 주 화면 사용</li>
     *   <li>화면 좌상단 + (화면 크기 - Stage 크기) / 2 = Stage 좌상단 위치</li>
     *   <li>Stage 크기가 아직 없으면 400x300으로 가정</li>
     * </ul>
     * 
     * @param stage 중앙에 위치시킬 Stage
     * @param parentWindow 기준 윈도우 (null이거나 화면을 찾지 못한 경우 주 화면 사용)
     * 
     * @apiNote 이 메서드는 Stage가 이미 표시된 상태에서 호출해야 정확한 크기 정보를 얻을 수 있습니다.
     */
    public static void centerOnScreen(Stage stage, Window parentWindow)
    {
        if (stage == null)
        {
            return;
        }
        
        Screen targetScreen = null;
        Rectangle2D screenBounds;
        
        if (parentWindow != null)
        {
            // 부모 윈도우가 있으면 해당 윈도우가 있는 모니터 찾기
            targetScreen = getScreenForWindow(parentWindow);
        }
        
        // 부모 윈도우가 없거나 찾지 못한 경우 primary screen 사용
        if (targetScreen == null)
        {
            // This is used when no parent is given, or when the parent's center lies on no
            // screen's visible area.
            targetScreen = Screen.getPrimary();
        }
        
        // 대상 화면의 가시 영역 가져오기 (작업 표시줄 제외)
        screenBounds = targetScreen.getVisualBounds();
        
        // 스테이지가 아직 계산된 크기를 가지고 있다면 사용, 아니면 예상 크기 사용
        double stageWidth = stage.getWidth();
        double stageHeight = stage.getHeight();
        
        // 크기가 아직 설정되지 않았다면 기본 추정값 사용
        if (stageWidth <= 0)
        {
            // A width or height of 0 or less is replaced by a 400x300 guess for the math only. The
            // stage is moved, not resized.
            stageWidth = 400.0;
        }
        if (stageHeight <= 0)
        {
            stageHeight = 300.0;
        }
        
        // 스테이지를 해당 화면의 중앙에 배치
        double centerX = screenBounds.getMinX() + (screenBounds.getWidth() - stageWidth) / 2.0;
        double centerY = screenBounds.getMinY() + (screenBounds.getHeight() - stageHeight) / 2.0;
        
        stage.setX(centerX);
        stage.setY(centerY);
        
        log.debug("Stage positioned at center of screen: ({}, {}) on screen bounds: {}", 
                 centerX, centerY, screenBounds);
    }
    
    /**
     * 주어진 윈도우가 위치한 모니터를 찾습니다.
     * 
     * @param window 확인할 윈도우
     * @return 윈도우가 위치한 Screen 객체, 찾지 못한 경우 null
     */
    private static Screen getScreenForWindow(Window window)
    {
        if (window == null)
        {
            return null;
        }
        
        // 윈도우의 중심점 계산
        double windowCenterX = window.getX() + window.getWidth() / 2.0;
        double windowCenterY = window.getY() + window.getHeight() / 2.0;
        
        // 모든 모니터를 순회하면서 윈도우 중심점이 포함된 모니터 찾기
        return Screen.getScreens().stream()
                .filter(screen -> {
                    Rectangle2D bounds = screen.getVisualBounds();
                    // Visual bounds leave out areas such as the taskbar. A center lying there
                    // matches no screen, and the caller falls back to the primary screen.
                    return bounds.contains(windowCenterX, windowCenterY);
                })
                .findFirst()
                .orElse(null);
    }
    
}
