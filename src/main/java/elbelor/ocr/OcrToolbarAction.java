package elbelor.ocr;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

import elbelor.shortcut.Shortcuts;

/**
 * 메인 창의 "OCR Patient ID" 버튼과 MVIEW 단축키(OCR Search, OCR Watch)를 OCR 엔진에 잇는다.
 * 결과(첫 엔진의 PID/DOB/BodyPart)는 status 로 보여 준다. mView/search/patientid 는 OCR_Base 가 저장한다.
 */
public final class OcrToolbarAction {

  private OcrToolbarAction() {
  }

  /** 툴바에 버튼을 추가: 클릭 = 검색, 우클릭 = 캡처 미리보기와 대상 창/영역 설정. */
  public static Button install(ToolBar toolBar, Stage mainStage, Supplier<String> userId, Consumer<String> status) {
    Button btn = new Button("OCR Patient ID");
    btn.setId("btnOcrPatientId");
    btn.setTooltip(new javafx.scene.control.Tooltip(
        Shortcuts.appendShortcutToTooltip(Shortcuts.Group.MVIEW, "OCR Search", "OCR Patient ID")));
    btn.setOnAction(e -> search(userId.get(), status));
    OCREngine.setOCRContextMenu(btn);
    // The preview menu is rebuilt on every right-click; the setup entry is added after it.
    btn.getContextMenu().setOnShowing(e -> {
      MenuItem setup = new MenuItem("Set OCR window and capture area...");
      setup.setOnAction(a -> OCREngine.setOCRWindow(mainStage));
      btn.getContextMenu().getItems().addAll(new SeparatorMenuItem(), setup);
    });
    toolBar.getItems().add(btn);
    return btn;
  }

  /** MVIEW "OCR Search": 설정된 창을 캡처해 OCR 검색 (백그라운드, 최신 요청만 반영). */
  public static void search(String userId, Consumer<String> status) {
    status.accept("OCR ...");
    OcrSearchRunner.getInstance().submit(() -> OCREngine.doOCR4Search(userId, null), r -> status.accept(describe(r)));
  }

  /** MVIEW "OCR Watch": 감시 모드 켜기/끄기. */
  public static void toggleWatch(String userId, Consumer<String> status) {
    if (OCREngine.watch.isRunning()) {
      OCREngine.watch.stop();
      status.accept("OCR Watch off");
    } else {
      OCREngine.watch.start(userId, r -> status.accept(describe(r)));
      status.accept("OCR Watch on");
    }
  }

  static String describe(List<OCREngine.OCRargument> r) {
    return (r == null || r.isEmpty()) ? "OCR: no patient ID recognized" : r.getFirst().toString();
  }
}
