/*
 * Relabels the standard buttons of JavaFX dialogs in the application language as each new window
 * appears. When that language differs from the JVM default, it also replaces the stock title and
 * header. install hooks the global window list, and localize finds a DialogPane near each new
 * scene root. It swaps button labels through keyFor and appText, and swaps default texts through a
 * lazily built map from JavaFX's own strings to i18n keys. It then resizes the window on a later
 * pulse if the new labels no longer fit. Dialog results are untouched.
 */
package elbelor.fx;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.I18nUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX 기본 대화상자 제목/머리말과 버튼 문구만 현재 언어에 맞춘다.
 * 실제 선택 결과 처리는 기존 Alert 코드 그대로 사용한다.
 */
public final class DialogButtonLocalizer {

    private static final Logger log = LoggerFactory.getLogger(DialogButtonLocalizer.class);

    /**
     * compareAndSet lets only the first install call add the window listener, even when several
     * threads race.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);

    /**
     * Cache from JavaFX default title/header text to i18n key, built on first use. It is volatile
     * so a built map is seen by other threads, though two threads may each build one.
     */
    private static volatile Map<String, String> fxDefaults;

    private DialogButtonLocalizer() {
    }

    /** 애플리케이션 시작 시 1회 설치. 창이 열릴 때마다 현재 언어를 읽는다. */
    public static void install() {
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }

        // The listener sees every change to the window list, and only additions are handled.
        Window.getWindows().addListener((ListChangeListener<Window>) c -> {
            while (c.next()) {
                if (!c.wasAdded()) {
                    continue;
                }
                for (Window w : c.getAddedSubList()) {
                    // A failure on one window is logged and skipped, so other added windows are
                    // still processed and the listener stays registered.
                    try {
                        localize(w);
                    } catch (RuntimeException e) {
                        log.warn("[UI] 대화상자 버튼 문구 교체 실패: {}", e.getMessage());
                    }
                }
            }
        });

        log.debug("[UI] 대화상자 표준 버튼 앱 언어 적용 설치");
    }

    /** 새로 표시되는 대화상자에서 표준 버튼 label과 기본 제목/머리말을 교체한다. */
    private static void localize(Window w) {
        Scene scene = w.getScene();
        if (scene == null) {
            return;
        }
        // Looks at most three levels below the root; a DialogPane nested deeper is not found and
        // the window is left as is.
        DialogPane pane = findDialogPane(scene.getRoot(), 3);
        if (pane == null) {
            return;
        }
        localize(pane, DialogButtonLocalizer::appText);
        localizeDefaultTexts(w, pane);
        // Deferred so layout reflects the new, possibly longer labels. The window grows only when
        // the pane's preferred width exceeds the scene width by more than half a pixel, and
        // windows already closed or without a scene are skipped.
        Platform.runLater(() -> {
            Scene sc = w.getScene();
            if (sc == null || !w.isShowing()) {
                return;
            }
            if (pane.prefWidth(-1) > sc.getWidth() + 0.5) {
                w.sizeToScene();
            }
        });
    }

    /** JavaFX 기본 제목/머리말은 JVM 기본 locale 문구이므로 앱 언어가 다르면 앱 문구로 교체한다. */
    private static void localizeDefaultTexts(Window w, DialogPane pane) {
        // The bundle is initialised before its locale is read. If the languages match, the JavaFX
        // defaults are already in the app language and stay.
        I18nUtil.initBundle();
        if (sameLanguage(I18nUtil.getLocale(), Locale.getDefault())) {
            return;
        }
        Map<String, String> defaults = javaFxDefaultTexts();

        if (w instanceof Stage stage) {
            String t = replacementFor(stage.getTitle(), defaults, DialogButtonLocalizer::appText);
            if (t != null) {
                stage.setTitle(t);
            }
        }
        String h = replacementFor(pane.getHeaderText(), defaults, DialogButtonLocalizer::appText);
        if (h != null) {
            pane.setHeaderText(h);
        }
    }

    static boolean sameLanguage(Locale a, Locale b) {
        // Compares language only, so ko_KR and ko count as the same; a null on either side returns
        // false and replacement goes ahead.
        return a != null && b != null && a.getLanguage().equals(b.getLanguage());
    }

    static String replacementFor(String current, Map<String, String> defaults, UnaryOperator<String> text) {
        // Null means leave the text alone. Only exact matches of a known JavaFX default are
        // replaced, so custom titles and headers survive.
        if (current == null || current.isEmpty()) {
            return null;
        }
        String key = defaults.get(current);
        return key == null ? null : text.apply(key);
    }

    static Map<String, String> javaFxDefaultTexts() {
        Map<String, String> m = fxDefaults;
        if (m != null) {
            return m;
        }

        // Throwaway dialogs expose the texts JavaFX shows in the JVM default locale. ChoiceDialog
        // and TextInputDialog map to the confirmation title, and putIfAbsent keeps the first key
        // when two dialogs share a text.
        Map<String, String> built = new HashMap<>();
        putDefaults(built, new Alert(Alert.AlertType.CONFIRMATION), "alert.confirm.title");
        putDefaults(built, new Alert(Alert.AlertType.INFORMATION), "alert.info.title");
        putDefaults(built, new Alert(Alert.AlertType.WARNING), "alert.warning.title");
        putDefaults(built, new Alert(Alert.AlertType.ERROR), "alert.error.title");
        putDefaults(built, new ChoiceDialog<>(), "alert.confirm.title");
        putDefaults(built, new TextInputDialog(), "alert.confirm.title");
        m = Collections.unmodifiableMap(built);
        fxDefaults = m;
        return m;
    }

    private static void putDefaults(Map<String, String> m, Dialog<?> d, String key) {
        String title = d.getTitle();
        String header = d.getHeaderText();
        if (title != null && !title.isEmpty()) {
            m.putIfAbsent(title, key);
        }
        if (header != null && !header.isEmpty()) {
            m.putIfAbsent(header, key);
        }
    }

    private static String appText(String key) {
        String t = I18nUtil.get(key);
        // Returns null when the bundle gives nothing or echoes the key back, so callers keep the
        // existing text rather than show a raw key.
        return t == null || t.equals(key) ? null : t;
    }

    /** 현재 대화상자 버튼을 직접 순회해 label만 교체한다. */
    static void localize(DialogPane pane, UnaryOperator<String> text) {
        // keyFor matches by identity, so only the JavaFX ButtonType constants are relabelled;
        // custom button types keep their own text.
        for (ButtonType bt : pane.getButtonTypes()) {
            String key = keyFor(bt);
            if (key == null) {
                continue;
            }
            Node n = pane.lookupButton(bt);
            String t = text.apply(key);
            if (n instanceof Button b && t != null) {
                b.setText(t);
            }
        }
    }

    /** JavaFX 표준 버튼 타입을 공통 i18n 키로 매핑한다. */
    static String keyFor(ButtonType bt) {
        if (bt == ButtonType.OK) return "common.ok";
        if (bt == ButtonType.CANCEL) return "common.cancel";
        if (bt == ButtonType.YES) return "common.yes";
        if (bt == ButtonType.NO) return "common.no";
        if (bt == ButtonType.CLOSE) return "common.close";
        if (bt == ButtonType.APPLY) return "common.apply";
        return null;
    }

    /** Scene root의 하위 노드에서 DialogPane을 찾는다. */
    static DialogPane findDialogPane(Parent root, int depth) {
        // With depth 3, the root and its descendants down to three levels are checked; the first
        // DialogPane found in child order wins.
        if (root == null) {
            return null;
        }
        if (root instanceof DialogPane dp) {
            return dp;
        }
        if (depth <= 0) {
            return null;
        }
        for (Node child : root.getChildrenUnmodifiable()) {
            if (child instanceof Parent p) {
                DialogPane found = findDialogPane(p, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
