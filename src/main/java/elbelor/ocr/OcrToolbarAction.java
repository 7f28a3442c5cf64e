package elbelor.ocr;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.control.ToolBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import elbelor.shortcut.ShortcutItem;
import elbelor.shortcut.Shortcuts;

/**
 * 메인 창의 "OCR Patient ID" 버튼과 MVIEW 단축키(OCR Search, OCR Watch)를 OCR 엔진에 잇는다.
 * 결과(첫 엔진의 PID/DOB/BodyPart)는 상태바로 보낸다. mView/search/patientid 는 OCR_Base 가 저장한다.
 */
public final class OcrToolbarAction {

  private OcrToolbarAction() {
  }

  /**
   * 툴바에 버튼을 추가하고 단축키를 건다: 클릭 = 검색, 우클릭 = 캡처 미리보기와 대상 창/영역 설정.
   * @param status (메시지, 오류 여부) 를 상태바에 표시
   */
  public static Button install(ToolBar toolBar, Stage mainStage, Supplier<String> userId, BiConsumer<String, Boolean> status) {
    Button btn = new Button("OCR Patient ID");
    btn.setTooltip(new Tooltip(Shortcuts.appendShortcutToTooltip(Shortcuts.Group.MVIEW, "OCR Search", "OCR Patient ID")));
    btn.setOnAction(e -> search(userId.get(), status));
    OCREngine.setOCRContextMenu(btn);
    // The preview menu is rebuilt on every right-click; the setup entry is added after it.
    EventHandler<? super ContextMenuEvent> preview = btn.getOnContextMenuRequested();
    btn.setOnContextMenuRequested(e -> {
      preview.handle(e);
      if (btn.getContextMenu().isShowing()) {
        MenuItem setup = new MenuItem("Set OCR window and capture area...");
        setup.setOnAction(a -> OCREngine.setOCRWindow(mainStage));
        btn.getContextMenu().getItems().addAll(new SeparatorMenuItem(), setup);
      }
    });
    toolBar.getItems().add(btn);
    toolBar.getScene().addEventFilter(KeyEvent.KEY_PRESSED, e -> {
      for (ShortcutItem item : Shortcuts.getInstance().getShortcuts(Shortcuts.Group.MVIEW)) {
        if (item.isInactived() || !item.isEqual(e)) {
          continue;
        }
        if ("OCR Search".equals(item.getName())) {
          search(userId.get(), status);
          e.consume();
        } else if ("OCR Watch".equals(item.getName())) {
          toggleWatch(userId.get(), status);
          e.consume();
        }
      }
    });
    return btn;
  }

  /** MVIEW "OCR Search": 설정된 창을 캡처해 OCR 검색 (백그라운드, 최신 요청만 반영). */
  private static void search(String userId, BiConsumer<String, Boolean> status) {
    status.accept("OCR ...", false);
    OcrSearchRunner.getInstance().submit(() -> OCREngine.doOCR4Search(userId, null), r -> show(r, status));
  }

  /** MVIEW "OCR Watch": 감시 모드 켜기/끄기. */
  private static void toggleWatch(String userId, BiConsumer<String, Boolean> status) {
    if (OCREngine.watch.isRunning()) {
      OCREngine.watch.stop();
      status.accept("OCR Watch off", false);
    } else {
      OCREngine.watch.start(userId, r -> show(r, status));
      status.accept("OCR Watch on", false);
    }
  }

  private static void show(List<OCREngine.OCRargument> r, BiConsumer<String, Boolean> status) {
    boolean none = (r == null) || r.isEmpty();
    status.accept(none ? "OCR: no patient ID recognized" : r.getFirst().toString(), none);
  }
}
