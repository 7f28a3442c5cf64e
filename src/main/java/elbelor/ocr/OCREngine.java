package elbelor.ocr;

import com.sun.jna.platform.win32.WinDef;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.ctr.PopCaptureArea;
import elbelor.ctr.PopOCRWindowListController;
import elbelor.etc.Pair;
import elbelor.etc.TimeSpan;
import elbelor.etc.Triple;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.ThemeManager;
import elbelor.jna.WindowTools;
import elbelor.util.core.VideoUtil;
import elbelor.util.ui.JavaFXUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OCR 엔진 관리 및 라우팅 클래스.
 *
 * <p>등록된 OCR 엔진:
 * <ul>
 *   <li><b>Tesseract</b> (검색 기본값)</li>
 *   <li><b>Selvas</b> (전송 기본값)</li>
 *   <li><b>Paddle</b></li>
 *   <li><b>BITDoctor</b></li>
 * </ul>
 *
 * <p><b>PACS 검색용 vs 전송용 구분:</b>
 *
 * <h4>PACS 검색용 OCR ({@code mView/ocr/type})</h4>
 * <ul>
 *   <li>엔진 선택: {@link OcrRules#resolveSearchTypes(String)}</li>
 *   <li>Watch 자동 경로: {@link #doOCR4SearchAuto(String, WatchFire)}</li>
 * </ul>
 *
 * <h4>전송용 OCR ({@code bus/ocr/type})</h4>
 * <ul>
 *   <li>엔진 선택: {@link OcrRules#resolveBusType(String)}</li>
 *   <li>배치 처리 ({@link #doOCRBatched(String, List)})</li>
 * </ul>
 *
 * <p><b>성능 모니터링:</b> TimeSpan을 사용하여 OCR 처리 시간 측정
 *
 * @see OCR_Base OCR 엔진 인터페이스
 * @see OcrRules OCR 엔진 선택 규칙
 */
public class OCREngine {
  // ━━━━━━━━━━━━━━━━━━━━
  // 상수 (UI 설정)
  // ━━━━━━━━━━━━━━━━━━━━

  /** 캡처 영역 표시용 빨간색 테두리 굵기 (픽셀) */
  static final int CAPTURE_AREA_STROKE_WIDTH = 4;

  /** 캡처 영역 색상 - Red 채널 (0-255) */
  static final int CAPTURE_AREA_COLOR_R = 255;

  /** 캡처 영역 색상 - Green 채널 (0-255) */
  static final int CAPTURE_AREA_COLOR_G = 0;

  /** 캡처 영역 색상 - Blue 채널 (0-255) */
  static final int CAPTURE_AREA_COLOR_B = 0;

  // ━━━━━━━━━━━━━━━━━━━━
  // 멤버 변수
  // ━━━━━━━━━━━━━━━━━━━━

  /** SLF4J 로거 */
  protected static Logger log = LoggerFactory.getLogger(OCREngine.class);

  /**
   * OCR 엔진 맵.
   * OCR 타입별 엔진 인스턴스 매핑
   */
  static Map<DicomEnums.OCRType, OCR_Base> ocrlist = new HashMap<>();

  /**
   * Watch 모드 상태 관리자.
   */
  public static OCR_Watch watch;

  // ━━━━━━━━━━━━━━━━━━━━
  // 정적 초기화
  // ━━━━━━━━━━━━━━━━━━━━

  static {
    // OCR 엔진 맵 초기화
    register(DicomEnums.OCRType.tesseract, OCR_Tesseract::new);
    // All four engines are registered before the created flag is set and before OCR_Watch is
    // constructed. One that fails to build is left out instead of failing the whole class.
    register(DicomEnums.OCRType.selvas, OCR_Selvas::new);
    register(DicomEnums.OCRType.paddle, OCR_Paddle::new);
    register(DicomEnums.OCRType.bitdoctor, OCR_BITDoctor::new);

    // 엔진 생성 완료 플래그
    OCR_Base.enginesCreated = true;

    // Watch 모니터 초기화 (OCR 엔진 맵 후)
    watch = new OCR_Watch();
  }

  private static void register(DicomEnums.OCRType type, java.util.function.Supplier<OCR_Base> engine) {
    try {
      ocrlist.put(type, engine.get());
    } catch (Throwable t) {
      log.error("[OCR] {} 엔진 생성 실패", type, t);
    }
  }

  /**
   * OCR 타입별 병렬 실행을 위한 공용 ExecutorService (daemon 스레드).
   */
  private static final java.util.concurrent.ExecutorService OCR_TYPE_EXECUTOR =
      java.util.concurrent.Executors.newCachedThreadPool(r -> {
        // Daemon threads keep the cached pool from holding the JVM open at exit. The pool grows on
        // demand, and every thread has the same name.
        Thread t = new Thread(r, "OCR-Search-Type");
        t.setDaemon(true);
        return t;
      });

  // ━━━━━━━━━━━━━━━━━━━━
  // 공개 메서드
  // ━━━━━━━━━━━━━━━━━━━━

  /**
   * 실행 중인 OCR 엔진의 URL 반환 (진단용).
   *
   * @param type OCR 타입
   * @return OCR 엔진 URL, 없으면 null
   */
  public static String runningUrl(DicomEnums.OCRType type) {
    // A null type returns null without a map lookup.
    final OCR_Base ocr = (type == null) ? null : ocrlist.get(type);
    return (ocr == null) ? null : ocr.geturl();
  }

  /**
   * OCR 창 선택 다이얼로그 표시.
   *
   * <p>캡처 가능한 창과 카메라 장치 목록을 표시하여
   * 사용자가 OCR 대상을 선택하도록 함
   *
   * @param mainStage 메인 Stage
   */
  static public void setOCRWindow(Stage mainStage) {
    try {
      List<String> initProcess = WindowTools.getListWindowName();

      // 카메라 장치 추가
      VideoUtil videoutil = new VideoUtil();
      List<String> devices = videoutil.getCameraDevices();
      for (String device : devices) {
        // addFirst puts cameras ahead of windows, each one going to the front, so devices [A, B]
        // are listed B then A. The list from getListWindowName must be mutable.
        initProcess.addFirst(String.format("%s/Medical/CAMERA_DEVICE", device));
      }

      // OCR 창 선택 다이얼로그 로드
      FXMLLoader fxmlLoader = new FXMLLoader(OCREngine.class.getResource("/vw/PopOCRWindowList.fxml"));
      Parent root1 = fxmlLoader.load();
      PopOCRWindowListController pgList = fxmlLoader.getController();
      pgList.setMainStage(mainStage);
      pgList.setProcessList(initProcess);

      Scene sc = new Scene(root1);
      ThemeManager.applyTheme(sc);
      Stage stage2 = new Stage();
      stage2.initModality(Modality.WINDOW_MODAL);
      stage2.setTitle(elbelor.cmn.I18nUtil.get("ocrWindow.title"));
      stage2.setScene(sc);
      // Load icon with null check
      java.net.URL url = OCREngine.class.getResource("/ico/Pregnant_Icon_64.png");
      if (url != null) {
        stage2.getIcons().add(new Image(url.toExternalForm()));
      } else {
        log.warn("[OCR] 아이콘 리소스를 찾을 수 없음: /ico/Pregnant_Icon_64.png");
      }
      JavaFXUtil.setupStageForCenteredDisplay(stage2);
      stage2.show();

    } catch (Exception ex) {
      // Failures are logged as errors and reported to the user in an error box.
      log.error("[OCR] OCR 캡처 창 생성 실패: {}", ex.getMessage(), ex);
      Platform.runLater(() -> MyFxAlert.showErrBox("Failed to open the OCR window selection dialog."));
    }
  }

  /**
   * PHI 캡처 영역 설정 다이얼로그 표시.
   *
   * <p>사용자가 Patient ID, Date of Birth, Body Part 등
   * PHI 정보의 OCR 캡처 영역을 설정하도록 함
   *
   * @param bi 원본 화면 캡처 이미지
   * @param type 캡처 유형 (창 제목 표시용)
   * @param programStr 프로그램명
   * @param processStr 프로세스명
   * @param mainStage 부모 Stage
   */
  static public void setCaptureArea(BufferedImage bi, String type, String programStr, String processStr, Stage mainStage) {
    // 다이얼로그 크기 계산: 선택한 화면의 90%를 초과하지 않도록
    int dlgW = bi.getWidth();
    int dlgH = bi.getHeight();

    // 메인 Stage 중심점을 포함하는 Screen 검색, 없으면 주 화면으로 폴백
    javafx.stage.Screen screen = null;
    // The screen containing the main stage's centre is used. A hidden stage, or a centre outside
    // every screen, falls back to the primary screen.
    if (mainStage != null && mainStage.isShowing()) {
      double centerX = mainStage.getX() + mainStage.getWidth() / 2;
      double centerY = mainStage.getY() + mainStage.getHeight() / 2;
      for (javafx.stage.Screen s : javafx.stage.Screen.getScreens()) {
        if (s.getVisualBounds().contains(centerX, centerY)) {
          screen = s;
          break;
        }
      }
    }
    if (screen == null) {
      screen = javafx.stage.Screen.getPrimary();
    }

    if (screen != null) {
      final double SCALE_RATIO = 0.9;
      double sw = screen.getVisualBounds().getWidth() * SCALE_RATIO;
      double sh = screen.getVisualBounds().getHeight() * SCALE_RATIO;

      // Each side is capped separately at 90% of the visual bounds, so the aspect ratio can
      // change. For example, 2560x1440 on a 1920x1040 visual area gives 1728x936.
      if ((dlgW > sw) || (dlgH > sh)) {
        dlgW = (int)Math.min(dlgW, sw);
        dlgH = (int)Math.min(dlgH, sh);
      }
    }

    // 캡처 영역 선택 다이얼로그 생성 및 표시
    final Stage stg = new Stage();
    stg.initOwner(mainStage);
    stg.setTitle("Set OCR capture area (" + type + ")");
    stg.setResizable(true);
    java.net.URL url = OCREngine.class.getResource("/ico/Pregnant_Icon_64.png");
    if (url != null) {
      stg.getIcons().add(new Image(url.toExternalForm()));
    } else {
      log.warn("[OCR] 아이콘 리소스를 찾을 수 없음: /ico/Pregnant_Icon_64.png");
    }

    URL css = OCREngine.class.getResource("/dialogbox.css");
    java.net.URL fxml = OCREngine.class.getResource("/vw/PopCaptureArea.fxml");
    PopCaptureArea popupCaptureArea = (PopCaptureArea)MyFxSceneController.create(fxml, stg, dlgW, dlgH, css, false);
    popupCaptureArea.afterInit();
    // The rectangles must stay in the order PID, DOB, BodyPart.
    popupCaptureArea.setOCRdata(programStr, processStr, SwingFXUtils.toFXImage(bi, null),
      new Rectangle2D[] {
        Config.getInstance().getOCRAreaPatinetID(),
        Config.getInstance().getOCRAreaPatinetDOB(),
        Config.getInstance().getOCRAreaBodypart()});
    // 다이얼로그 표시 및 응답 대기
    stg.showAndWait();
  }

  /**
   * 버튼에 OCR 캡처 미리보기 컨텍스트 메뉴 추가.
   *
   * <p>마우스 우측 클릭 시 OCR 캡처 미리보기 이미지를 표시하여
   * 사용자가 캡처 결과를 확인할 수 있도록 함
   *
   * @param btn 버튼 참조
   */
  static public void setOCRContextMenu(Button btn){
      if (btn == null)
          return;

      ContextMenu contextMenu = new ContextMenu();
      btn.setContextMenu(contextMenu);

      btn.setOnContextMenuRequested(e -> {
          final Config cfg = Config.getInstance();
          // The type is read on every right-click, so a changed OCR type takes effect without
          // rebuilding the menu.
          final String ocrType = cfg.getString("mView/ocr/type", "tesseract");

          if (OcrRules.isBitDoctorWatchMode(ocrType)) {
              // BITDoctor Watch 모드: 현재 차트번호를 표시하는 툴팁 표시
              showBitDoctorTooltip(btn, e.getScreenX(), e.getScreenY());
              // Consuming the event stops the button's context menu from opening in watch mode.
              e.consume();
              return;
          }

          // 일반 OCR 모드: 캡처 미리보기 컨텍스트 메뉴
          contextMenu.getItems().clear();

          // 메뉴를 열 때마다 새로 캡처
          final Triple<BufferedImage, String, List<BufferedImage>> captured = capture(null);

          // capture()에서 캡처된 이미지들이 있으면 그것들을 표시
          if (captured != null && captured.getThird() != null && !captured.getThird().isEmpty()) {
              final List<BufferedImage> bis = captured.getThird();

              List<MenuItem> menus = new ArrayList<>();
              for (BufferedImage bi : bis) {
                  // DOB and BodyPart slots are null when disabled or out of range.
                  if (bi == null)
                      continue;

                  final ImageView iv = new ImageView();
                  iv.setImage(SwingFXUtils.toFXImage(bi, null));
                  // Images are shown at native pixel size, so a large crop gives an equally large
                  // menu item.
                  iv.setFitWidth(bi.getWidth());
                  iv.setFitHeight(bi.getHeight());

                  MenuItem itemPreview = new MenuItem("", iv);
                  menus.add(itemPreview);
              }
              contextMenu.getItems().addAll(menus);
          } else {
              MenuItem itemPreview = new MenuItem("No preview enabled");
              contextMenu.getItems().add(itemPreview);
          }

          contextMenu.show(btn, e.getScreenX(), e.getScreenY());
          e.consume();
      });
  }

  /**
   * BITDoctor Watch 모드에서 현재 활성화된 차트 정보를 보여주는 툴팁 표시.
   *
   * @param node 툴팁을 표시할 노드
   * @param screenX 화면 X 좌표
   * @param screenY 화면 Y 좌표
   */
  private static void showBitDoctorTooltip(javafx.scene.Node node, double screenX, double screenY) {
    String message;

    BITDoctorWindowHelper helper = BITDoctorWindowHelper.getInstance();
    WinDef.HWND hwnd = helper.findBitDoctorWindow();

    if (hwnd == null) {
      message = "BITDoctor 윈도우를 찾을 수 없습니다.";
      log.debug("[OCR] BITDoctor 윈도우를 찾을 수 없어 툴팁 미표시");
    } else {
      // BITDoctor 윈도우 타이틀에서 기본 정보 추출
      String windowTitle = helper.getWindowText(hwnd);
      String patientName = helper.extractPatientName(windowTitle);
      String phone = helper.extractPhone(windowTitle);

      // 차트번호 추출
      final OCR_BITDoctor ocrBitDoctor = (OCR_BITDoctor) ocrlist.get(DicomEnums.OCRType.bitdoctor);
      final String chartNumber = ocrBitDoctor.extractChartNumber(hwnd);

      if (chartNumber != null && !chartNumber.isBlank()) {
        StringBuilder sb = new StringBuilder();
        sb.append("현재 차트번호: ").append(chartNumber);

        if (patientName != null && !patientName.isBlank()) {
          sb.append("\n환자명: ").append(patientName);
        }

        if (phone != null && !phone.isBlank()) {
          sb.append("\n전화번호: ").append(phone);
        }

        message = sb.toString();
        log.debug("[OCR] BITDoctor 툴팁 정보 수집 완료");
      } else {
        message = "차트번호가 입력되지 않았습니다.";
        log.debug("[OCR] BITDoctor 윈도우에서 차트번호 없음");
      }
    }

    Tooltip tooltip = new Tooltip(message);
    tooltip.setAutoHide(true);
    tooltip.setStyle("-fx-font-size: 14px; -fx-padding: 10px;");

    // If the node is not attached to a window, no tooltip is shown.
    if (node.getScene() != null && node.getScene().getWindow() != null) {
      // The 10px offset places the tooltip just below the pointer.
      tooltip.show(node.getScene().getWindow(), screenX, screenY + 10);

      // 3초 후 자동 숨김
      javafx.animation.PauseTransition pause =
        new javafx.animation.PauseTransition(javafx.util.Duration.seconds(3));
      pause.setOnFinished(event -> tooltip.hide());
      pause.play();
    }
  }

  /**
   * Patient ID (PID) 영역 캡처.
   *
   * <p>설정된 프로세스/프로그램에서 화면을 캡처하고
   * PID 영역을 잘라 반환.
   *
   * @return Pair(전체 창 캡처, 잘린 PID 이미지) 또는 null (실패 시)
   */
  static public Pair<BufferedImage, BufferedImage> capturePID() {
    final Config cfg = Config.getInstance();
    var process = "";
    var program = "";
    process = cfg.getString("mView/ocr/capture/pid/targetprocess");
    program = cfg.getString("mView/ocr/capture/pid/targetprogram");
    try {
      // If getString returns null, isBlank throws inside the try, and the method logs a warning
      // and returns null.
      if (process.isBlank() || program.isBlank())
        return null;

      BufferedImage winImg = null;
      var type = "";
      var winLeft = 0;
      var winTop = 0;

      // A process starting with CAMERA_DEVICE takes the camera path, and program is passed to
      // captureCamera.
      if (process.startsWith("CAMERA_DEVICE")) {
        VideoUtil videoutil = new VideoUtil();
        winImg = videoutil.captureCamera(program, null);
        type = "camera";
      }
      else {
        Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
        if (captureResult != null) {
          winImg = captureResult.getFirst();
          type = captureResult.getSecond();
        }
      }

      if (winImg == null)
        return null;

      Rectangle2D rcCapture = cfg.getOCRAreaPatinetID();
      // If the PID area is invalid or lies outside the window image, no pair is returned at all.
      BufferedImage bi2 = safeGetSubimage(winImg, rcCapture, "Patient ID");

      // 영역 검증
      if (bi2 == null) {
        return null;
      }

      return new Pair<>(winImg, bi2);
    } catch (Exception e) {
      log.warn("[OCR] PID OCR 처리 중 예외 발생", e);
      return null;
    }
  }

  /**
   * PID 및 신체부위 캡처.
   *
   * <p>PID 영역과, capturebodypart 설정 시 신체부위 영역을 함께 캡처.
   *
   * @return Triple(전체 창 캡처, PID 이미지, 신체부위 이미지) 또는 null
   */
  static public Triple<BufferedImage, BufferedImage, BufferedImage> capturePIDAndBodypart() {
    final Config cfg = Config.getInstance();
    var process = "";
    var program = "";

    process = cfg.getString("mView/ocr/capture/pid/targetprocess");
    program = cfg.getString("mView/ocr/capture/pid/targetprogram");
    try {
      if (process.isBlank() || program.isBlank())
        return null;

      BufferedImage winImg = null;
      var type = "";
      var winLeft = 0;
      var winTop = 0;

      if (process.startsWith("CAMERA_DEVICE")) {
        VideoUtil videoutil = new VideoUtil();
        winImg = videoutil.captureCamera(program, null);
        type = "camera";
      }
      else {
        Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
        if (captureResult != null) {
          winImg = captureResult.getFirst();
          type = captureResult.getSecond();
        }
      }

      if (winImg == null)
        return null;

      Rectangle2D rcCapture = cfg.getOCRAreaPatinetID();
      // Unlike capturePID, a null PID crop does not abort here; the Triple is returned with a null
      // second element.
      BufferedImage pidImage = safeGetSubimage(winImg, rcCapture, "Patient ID");

      // BodyPart 영역 캡처 (설정 확인)
      BufferedImage bodypartImage = null;
      if (cfg.getBoolean("mView/ocr/capturebodypart", false)) {
        rcCapture = cfg.getOCRAreaBodypart();
        // This stays null when bodypart capture is off or the area falls outside the image.
        bodypartImage = safeGetSubimage(winImg, rcCapture, "Bodypart");
      }

      return new Triple<>(winImg, pidImage, bodypartImage);
    } catch (Exception e) {
      log.warn("[OCR] PID/신체부위 캡처 중 예외 발생", e);
      return null;
    }
  }

  /**
   * 전체 캡처 및 영역별 이미지 추출.
   *
   * <p>주요 기능:
   * <ul>
   *   <li>Patient ID 영역 추출</li>
   *   <li>Patient DOB 영역 추출 (설정된 경우)</li>
   *   <li>Body Part 영역 추출 (설정된 경우)</li>
   * </ul>
   *
   * @param wndCaptured 이미 캡처된 이미지 (null이면 새로 캡처)
   * @return Triple(캡처 이미지, 캡처 유형, 잘린 이미지들) 또는 null
   */
  static public Triple<BufferedImage, String, List<BufferedImage>> capture(BufferedImage wndCaptured) {
    // 기존 캡처 이미지 재활용
    if (wndCaptured != null) {
      // A supplied image skips the configuration checks and is cropped with zero offsets.
      // "CaptureAlready" marks it as reused.
      return new Triple<>(wndCaptured, "CaptureAlready", cropCaptured(wndCaptured, 0, 0));
    }

    final Config cfg = Config.getInstance();
    var process = "";
    var program = "";
    process = cfg.getString("mView/ocr/capture/pid/targetprocess");
    program = cfg.getString("mView/ocr/capture/pid/targetprogram");
    log.trace("[OCR] process: {} / program: {}", process, program);

    try {
      if (process.isBlank() || program.isBlank())
        return null;

      BufferedImage winImg = null;
      var type = "";
      var winLeft = 0;
      var winTop = 0;

      // 카메라 또는 화면 캡처
      if (process.startsWith("CAMERA_DEVICE")) {
        VideoUtil videoutil = new VideoUtil();
        winImg = videoutil.captureCamera(program, null);
        type = "camera";
      }
      else {
        Pair<BufferedImage, String> captureResult = WindowTools.capture(program, process);
        if (captureResult != null) {
          winImg = captureResult.getFirst();
          type = captureResult.getSecond();
        }
      }

      // winImg can still be null here. The result then has a null first element and an empty crop
      // list, which callers must check.
      return new Triple<>(winImg, type, cropCaptured(winImg, winLeft, winTop));
    } catch (Exception e) {
      log.warn("[OCR] PID OCR 처리 중 예외 발생", e);
      return null;
    }
  }

  /**
   * OCR 타입별 작업 실행 (병렬/순차 자동 선택).
   *
   * <p><strong>동작:</strong>
   * <ul>
   *   <li>단일 타입: 호출 스레드에서 순차 실행</li>
   *   <li>다중 타입: 공용 Executor에서 병렬 실행</li>
   * </ul>
   *
   * <p>인터럽트되면 남은 작업을 취소하고 null을 반환.
   *
   * @param <R> 결과 타입
   * @param types 실행할 OCR 타입 목록
   * @param perType OCR 타입별 작업 함수
   * @return 결과 리스트, 인터럽트 시 null
   */
  static <R> List<R> runPerTypeCancellable(List<String> types, Function<String, R> perType) {
    final List<R> out = new ArrayList<>();
    // With a single type the work runs on the calling thread and the executor is not used. An
    // empty list falls through to the parallel branch and returns an empty list.
    if (types.size() == 1) {
      final R r = perType.apply(types.get(0));
      // The flag is read without being cleared, so the caller still sees it. A result produced
      // before the check is discarded, and null means cancelled, which is distinct from an empty
      // list.
      if (Thread.currentThread().isInterrupted()) {
        return null;   // 인터럽트됨 → null = "취소"
      }
      if (r != null) {
        out.add(r);
      }
      return out;
    }

    // 병렬로 각 OCR 타입 실행
    final List<java.util.concurrent.Future<R>> futures = new ArrayList<>();
    for (String t : types) {
      futures.add(OCR_TYPE_EXECUTOR.submit(() -> perType.apply(t)));
    }
    try {
      // Results are collected in the order of types, not the order they finish. Null results are
      // dropped, so the list can be shorter than types.
      for (java.util.concurrent.Future<R> f : futures) {
        try {
          final R r = f.get();
          if (r != null) {
            out.add(r);
          }
        } catch (java.util.concurrent.ExecutionException e) {
          // 개별 OCR 타입 실패는 다른 타입 결과에 영향 없음
          log.debug("[OCR] OCR 타입 작업 실패 — 결과 없음으로 처리: {}",
              e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
      }
      return out;
    } catch (InterruptedException e) {
      // 인터럽트: 남은 작업 취소 → null = "취소"
      futures.forEach(f -> f.cancel(true));
      // Catching InterruptedException cleared the flag, so it is set again for the caller.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /** 클릭 경로용 검색 OCR (Watch bodypart 대체 없음). */
  static public List<OCRargument> doOCR4Search(String user_id, BufferedImage wndCaptured) {
    return doOCR4Search(user_id, wndCaptured, null);
  }

  /**
   * Watch 자동 경로용 진입점:
   * fire 의 이미지로 검색 OCR 을 수행하고 fire 의 bodypart 를 대입할 수 있다.
   * 클릭(버튼) 경로는 {@link #doOCR4Search(String, BufferedImage)}(fire null → 원문 유지).
   */
  static public List<OCRargument> doOCR4SearchAuto(String user_id, WatchFire fire) {
    // A null fire, or a fire without an image, leads to a fresh capture; a null fire also means no
    // bodypart substitution.
    return doOCR4Search(user_id, (fire != null) ? fire.image() : null, fire);
  }

  /**
   * BodyPart 대체 (Watch 자동 경로).
   *
   * <p>r 또는 fire 가 null 이면 원문 유지. 대체 여부는
   * {@link OcrKeepScreenRule#shouldSubstituteBodypart} 가 결정하며,
   * 대체 시 info 로그를 남기고 bodypart 를 fire 의 값으로 교체한다.
   */
  static OCRargument substituteWatchBodypart(OCRargument r, WatchFire fire) {
    if ((r == null) || (fire == null)) {
      return r;
    }
    // BodyPart 문자열 → 카테고리로 변환해 대체 여부 판단
    final String candidateCategory = BodypartCategoryMapper.toCategory(r.bodypart());
    if (!OcrKeepScreenRule.shouldSubstituteBodypart(r.pid(), candidateCategory, fire)) {
      return r;
    }
    // A null bodypart is logged as an empty string.
    log.info("[OCR] BodyPart 대체: 검색 '{}' → Watch '{}' (seq={})",
        r.bodypart() == null ? "" : r.bodypart(), fire.bodypartText(), fire.seq());
    // Only bodypart is replaced; type, pid and dob are carried over.
    return new OCRargument(r.ocrtype(), r.pid(), r.dob(), fire.bodypartText());
  }

  /**
   * 검색용 OCR 실행.
   *
   * <p>설정된 검색 OCR 타입별로 OCR 을 실행하고 유효한 결과만 모은다.
   * 설정(capturedob/capturebodypart)에 따라 DOB/BodyPart 필드를 정리한다.
   *
   * @param user_id 로그 추적용 사용자 ID
   * @param wndCaptured 캡처된 이미지 (null이면 새로 캡처)
   * @param fire Watch 자동 경로의 bodypart 원천 (클릭 경로 null)
   * @return 인식된 PID/DOB/BodyPart 목록, 결과가 없거나 실패 시 null
   */
  private static List<OCRargument> doOCR4Search(String user_id, BufferedImage wndCaptured, WatchFire fire) {
    TimeSpan span = new TimeSpan();
    span.beg("doOCR4Search");

    final Config cfg = Config.getInstance();
    final var ocrTypeStr = cfg.getString("mView/ocr/type", "tesseract");
    final boolean captureDOB = cfg.getBoolean("mView/ocr/capturedob", false);
    final boolean captureBodypart = cfg.getBoolean("mView/ocr/capturebodypart", false);

    final List<String> ocrTypes =
      OcrRules.resolveSearchTypes(ocrTypeStr).stream().map(DicomEnums.OCRType::get_name).toList();
    final var process = cfg.getString("mView/ocr/capture/pid/targetprocess");
    // This check runs before capture() so a missing setting shows an error box. runLater queues
    // the alert on the FX application thread whatever thread runs this method.
    if ((process == null) || process.isEmpty()) {
      Platform.runLater(() -> MyFxAlert.showErrBox("OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set."));
      return null;
    }

    span.elapsed("check validations");
    var captured = capture(wndCaptured);

    // The crop list is empty only when no window image was captured. Slots for disabled areas are
    // null but still counted.
    if ((captured == null) || (captured.getFirst() == null)
        || (captured.getThird() == null) || captured.getThird().isEmpty()) {
      log.warn("[OCR] OCR 검색 실패 — 화면 캡처 불가");
      return null;
    }
    span.elapsed("capture");

    // 해당 타입에서 OCR 실행 (병렬)
    List<OCRargument> results = runPerTypeCancellable(ocrTypes, cur -> {
      // If no engine is registered for the resolved type, the call below throws and this task
      // yields null.
      DicomEnums.OCRType type = DicomEnums.OCRType.getTypeFromName(cur);
      log.trace("[OCR] doOCR4Search 타입 결정: cur={}, type={}", cur, type);
      try {
        TimeSpan spanOCR = new TimeSpan();
        spanOCR.beg("OCR : " + type.toString());
        // Every type gets the same captured Triple, so engines running in parallel read the same
        // images.
        var r = ocrlist.get(type).doOCR4Search(type, user_id, captured);

        if (r != null) {
          // 설정에 의한 필드 정리
          if (captureDOB || captureBodypart) {
            if (!captureDOB) {
              r = new OCRargument(type, r.pid, null, r.bodypart);
            }
            else if (!captureBodypart) {
              r = new OCRargument(type, r.pid, r.dob, null);
            }
          }
          else {
            r = new OCRargument(type, r.pid, null, null);
          }
          // This runs after trimming and only when bodypart capture is on, so a bodypart dropped
          // by configuration is never put back.
          if (captureBodypart) {
            // Watch 자동 경로 한정 BodyPart 대체
            r = substituteWatchBodypart(r, fire);
          }
        }
        spanOCR.end();
        // An invalid result becomes null and runPerTypeCancellable drops it. When an exception is
        // thrown, spanOCR is never ended.
        return ((r != null) && r.isValid()) ? r : null;
      } catch (Exception e) {
        log.warn("[OCR] doOCR4Search 타입 {} 처리 중 예외 발생", cur, e);
      }

      return null;
    });

    // Null here means the run was interrupted, not that there were no results; partial results are
    // discarded.
    if (results == null) {   // 인터럽트로 취소됨 → 부분결과 버림
      span.end();
      return null;
    }

    span.elapsed(String.format("OCR  (%s)", ocrTypeStr));

    span.end();
    // An empty result list is reported as null, so callers have a single failure value to check.
    return results.isEmpty() ? null : results;
  }

  /**
   * 잘린 이미지 리스트로 검색용 OCR 실행 (첫 번째 검색 타입 사용).
   *
   * @param captured 캡처된 이미지 리스트
   * @return 인식된 텍스트 리스트
   */
  static public List<String> doOCR4Search(List<BufferedImage> captured) {
    final var ocrTypeStr = Config.getInstance().getString("mView/ocr/type", "tesseract");
    // Only the first resolved search type is used, and get(0) throws if that list is empty.
    final DicomEnums.OCRType type = OcrRules.resolveSearchTypes(ocrTypeStr).get(0);
    return ocrlist.get(type).doOCR4Search_Process("dummy_id", null, captured);
  }

  // ━━━━━━━━━━━━━━━━━━━━
  // Private 메서드
  // ━━━━━━━━━━━━━━━━━━━━

  /**
   * 캡처된 화면에서 지정된 영역(CropArea) 추출.
   *
   * <p>추출 영역:
   * <ul>
   *   <li>Patient ID (필수)</li>
   *   <li>Patient DOB (optional, mView/ocr/capturedob 설정)</li>
   *   <li>Body Part (optional, mView/ocr/capturebodypart 설정)</li>
   * </ul>
   *
   * @param bi 전체 화면 캡처 이미지 (null 가능)
   * @param winLeft 창의 좌측 좌표
   * @param winTop 창의 상단 좌표
   * @return 잘린 이미지 리스트 [PID, DOB, BodyPart] (null 항목 포함)
   */
  private static List<BufferedImage> cropCaptured(BufferedImage bi, int winLeft, int winTop) {
    // 1. SAFETY: 이미지 검증 - 빈 리스트 반환
    if (bi == null) {
      log.warn("[OCR] PID OCR 크롭 - 원본 이미지가 null");
      // A null image yields an empty list rather than three nulls, and callers use that to detect
      // a failed capture.
      return new ArrayList<>();
    }

    final Config cfg = Config.getInstance();
    // For a non-null image the list always has three slots, in the fixed order PID, DOB, BodyPart.
    // A disabled or out-of-range area leaves null, so positions never shift.
    List<BufferedImage> results = new ArrayList<>();

    // 2. LOGIC: Patient ID 영역 추출
    Rectangle2D rcCapture = cfg.getOCRAreaPatinetID();
    log.trace("[OCR] PID OCR 크롭 영역: {}x{}, rect {},{}~{},{}",
      bi.getWidth(), bi.getHeight(),
      rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());

    BufferedImage pidImage = safeGetSubimage(bi, rcCapture, "Patient ID");
    results.add(pidImage);

    // 3. LOGIC: Patient DOB 영역 추출 (설정 확인)
    if (Config.getInstance().getBoolean("mView/ocr/capturedob", false)) {
      rcCapture = cfg.getOCRAreaPatinetDOB();
      log.trace("[OCR] DOB OCR 크롭 영역: {}x{}, rect {},{}~{},{}",
        bi.getWidth(), bi.getHeight(),
        rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());

      BufferedImage dobImage = safeGetSubimage(bi, rcCapture, "DOB");
      results.add(dobImage);
    }
    else {
      results.add(null);
    }

    // 4. LOGIC: Body Part 영역 추출 (설정 확인)
    if (Config.getInstance().getBoolean("mView/ocr/capturebodypart", false)) {
      rcCapture = cfg.getOCRAreaBodypart();
      log.trace("[OCR] 신체부위 OCR 크롭 영역: {}x{}, rect {},{}~{},{}",
        bi.getWidth(), bi.getHeight(),
        rcCapture.getMinX(), rcCapture.getMinY(), rcCapture.getWidth(), rcCapture.getHeight());

      BufferedImage bodypartImage = safeGetSubimage(bi, rcCapture, "Bodypart");
      results.add(bodypartImage);
    }
    else {
      results.add(null);
    }

    return results;
  }

  // ━━━━━━━━━━━━━━━━━━━━
  // 전송 OCR 및 연결 상태 확인
  // ━━━━━━━━━━━━━━━━━━━━

  /**
   * 전송 작업 일괄 OCR 실행.
   *
   * <p><strong>동작:</strong>
   * 이미지 목록 전체를 전송용 OCR 엔진에 한 번에 전달
   *
   * @param user_id 추적용 ID
   * @param list 전송 작업 이미지 목록
   * @return OCR 결과 (PID 리스트)
   */
  static public List<String> doOCRBatched(String user_id, List<BufferedImage> list) {
    final var busTypeStr = Config.getInstance().getString("bus/ocr/type", "selvas");
    final var type = OcrRules.resolveBusType(busTypeStr);
    // This check only logs; the engine actually used is whatever resolveBusType returned.
    if (DicomEnums.OCRType.getBusTypeFromName(busTypeStr) == DicomEnums.OCRType.bitdoctor) {
      log.warn("[OCR] BITDoctor는 이미지 기반 batch OCR 미지원, selvas로 fallback");
    }

    return ocrlist.get(type).doOCRBatched(user_id, list);
  }

  /**
   * 검색용 OCR 연결 상태 확인 (모든 설정 타입).
   *
   * @return 모든 설정된 OCR 엔진이 가용하면 true
   */
  static public boolean checkConnection4search() {
    final String ocrType = Config.getInstance().getString("mView/ocr/type", "tesseract");
    for (DicomEnums.OCRType type : OcrRules.resolveSearchTypes(ocrType)) {
      // The loop stops at the first unavailable engine. With no configured types, the result is
      // true.
      if (!ocrlist.get(type).checkConnection()) {
        return false;
      }
    }
    return true;
  }

  /**
   * 전송용 OCR 연결 상태 확인.
   *
   * @return OCR 엔진 가용 시 true
   */
  static public boolean checkConnection4bus() {
    final var type = OcrRules.resolveBusType(Config.getInstance().getString("bus/ocr/type", "selvas"));
    return ocrlist.get(type).checkConnection();
  }

  /**
   * 전송용 OCR 엔진 URL 확인.
   *
   * @return OCR 엔진 URL 또는 null
   */
  static public String getURL4bus() {
    final var type = OcrRules.resolveBusType(Config.getInstance().getString("bus/ocr/type", "selvas"));
    return ocrlist.get(type).geturl();
  }

  /**
   * BufferedImage에서 안전하게 subimage를 추출하는 헬퍼 메서드.
   *
   * <p><strong>안전 조건:</strong>
   * <ul>
   *   <li>이미지가 null이 아님
   *   <li>Rectangle2D가 null이 아님
   *   <li>x, y >= 0 (음수 좌표 방지)
   *   <li>width, height > 0 (유효한 크기)
   *   <li>x+width, y+height <= image 크기 (범위 내)
   * </ul>
   *
   * @param image 원본 BufferedImage
   * @param rect 추출할 영역의 Rectangle2D
   * @param areaName 영역 이름 (로깅용)
   * @return 안전하게 추출된 subimage 또는 null (검증 실패 시)
   */
  private static BufferedImage safeGetSubimage(BufferedImage image, Rectangle2D rect, String areaName) {
    if ((image == null) || (rect == null)) {
      return null;
    }

    // The casts truncate toward zero. A rect at x=10.7 with width 99.9 becomes x=10, width 99, and
    // x=-0.5 becomes 0, which passes the check below.
    int x = (int)rect.getMinX();
    int y = (int)rect.getMinY();
    int width = (int)rect.getWidth();
    int height = (int)rect.getHeight();

    // 이미지 크기 확인
    int imgWidth = image.getWidth();
    int imgHeight = image.getHeight();

    // 기본 검증: 음수나 0 크기 확인
    if ((x < 0) || (y < 0) || (width <= 0) || (height <= 0)) {
      log.warn("[OCR] 잘못된 크롭 영역({}): x={}, y={}, w={}, h={}", areaName, x, y, width, height);
      return null;
    }

    // 범위 검증: 이미지를 초과하는 영역 확인
    if (((x + width) > imgWidth) || ((y + height) > imgHeight)) {
      log.debug("[OCR] 크롭 영역이 이미지 범위 초과({}): crop=({},{},{},{}) image={}x{}",
        areaName, x, y, width, height, imgWidth, imgHeight);
      return null;
    }

    // 모든 검증 통과: subimage 추출
    return image.getSubimage(x, y, width, height);
  }

  // ━━━━━━━━━━━━━━━━━━━━
  // Inner Classes
  // ━━━━━━━━━━━━━━━━━━━━

  /**
   * OCR 결과 정보 레코드.
   *
   * <p>OCR 추출 결과 구조:
   * <ul>
   *   <li><b>pid:</b> Patient ID (필수)</li>
   *   <li><b>dob:</b> Date of Birth (optional)</li>
   *   <li><b>bodypart:</b> Body Part (optional)</li>
   *   <li><b>ocrtype:</b> 사용된 OCR 엔진</li>
   * </ul>
   *
   * <p><strong>유효성 규칙:</strong>
   * ocrtype 이 none 이거나 PID 가 없으면(또는 "null") 무효
   *
   * @param ocrtype OCR 엔진 타입
   * @param pid Patient ID (필수)
   * @param dob Date of Birth (optional)
   * @param bodypart Body Part (optional)
   */
  public static record OCRargument(DicomEnums.OCRType ocrtype, String pid, String dob, String bodypart) {
    /**
     * OCR 결과 유효성 검증.
     *
     * @return PID가 유효하면 true
     */
    boolean isValid() {
      if (ocrtype == DicomEnums.OCRType.none)
        return false;

      // A null pid becomes "null" and is rejected, and so is the literal text "null". A blank pid
      // trims to "" and still passes; from() is what turns blanks into null.
      return !nullStr(pid).equals("null");
    }

    /**
     * 리스트의 n번째 요소를 trim 하여 추출, 없거나 비어 있으면 null.
     *
     * @param xs 리스트
     * @param i 인덱스
     * @return 요소 또는 null
     */
    static String nthOrNullTrim(List<String> xs, int i) {
      if ((xs == null) || (i < 0) || (i >= xs.size())) return null;
      String s = xs.get(i);
      // Whitespace-only entries become null. For example, ["  12345 ", " ", null] gives pid
      // "12345" with null dob and bodypart.
      return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }

    /**
     * 문자열 리스트에서 OCRargument 생성.
     *
     * <p>인덱스:
     * <ul>
     *   <li>[0]: PID</li>
     *   <li>[1]: DOB</li>
     *   <li>[2]: BodyPart</li>
     * </ul>
     *
     * @param ocrtype OCR 타입
     * @param xs 결과 문자열 리스트
     * @return OCRargument 인스턴스
     */
    public static OCRargument from(DicomEnums.OCRType ocrtype, List<String> xs) {
      return new OCRargument(
      ocrtype,
      nthOrNullTrim(xs, 0),
      nthOrNullTrim(xs, 1),
      nthOrNullTrim(xs, 2)
      );
    }

    /**
     * 문자열 null-safe 변환.
     *
     * @param str 변환할 문자열
     * @return null이면 "null", 아니면 trim 된 문자열
     */
    static String nullStr(String str) {
      // The same mapping serves validity and display, so a null field prints as the text null.
      if (str == null)
        return "null";
      return str.trim();
    }

    /**
     * OCRargument 문자열 표현.
     *
     * @return "OCR(타입) patient = ..., dob = ...,  bodypart = ..." 형식
     */
    @Override
    public String toString() {
      return String.format("OCR(%s) patient = %s, dob = %s,  bodypart = %s",
        ocrtype.toString(), nullStr(pid), nullStr(dob), nullStr(bodypart));
    }
  }
}
