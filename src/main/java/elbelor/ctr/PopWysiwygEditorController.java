/*
 * Hosts a rich-text HTML report template editor inside a WebView and keeps it in step with JavaFX
 * side panels for report type, paper size and margins, presets and template identity. initialize
 * loads the editor page and waits for the page to report readiness through the injected
 * JavaBridge. The page is extracted to a temp directory when packaged in a jar, or replaced by an
 * inline contenteditable fallback. After readiness, editor content moves in and out through
 * executeScript calls to setContent, getContent and insertHtmlAtCursorB64. currentTemplate is the
 * working object: collectFromUI writes every control into it before save, export and preview,
 * while loadTemplateToUI and loadNewTemplate push a template back into the controls. Listing,
 * saving and deleting go through ReportTemplateManager on AsyncTaskManager, their callbacks return
 * early once onClose sets closing, and the dirty flag gates the confirmations in onNew and
 * onClose.
 */
package elbelor.ctr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import elbelor.async.AsyncTaskManager;
import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.rpt.HtmlReportTemplate;
import elbelor.rpt.ReportTemplateManager;
import elbelor.rpt.TemplateVariableResolver;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WYSIWYG HTML 리포트 템플릿 에디터 컨트롤러.
 *
 * <p>TinyMCE 에디터를 WebView에 임베드하여 리치 텍스트 리포트 템플릿을 편집합니다.</p>
 *
 * @see HtmlReportTemplate WYSIWYG 템플릿 데이터 모델
 */
public class PopWysiwygEditorController extends MyFxSceneController {

    private static final Logger log = LoggerFactory.getLogger(PopWysiwygEditorController.class);

    /** 에디터 타이틀 라벨 */
    @FXML private Label fxLblEditorTitle;

    // ========================================================================
    // 상단 툴바
    // ========================================================================

    /** 리포트 타입 선택 */
    @FXML private Label fxLblType;
    /**
     * Items are fixed to General, BUS and ABUS3D in initialize; nothing is selected until
     * setReportType or the user picks one, and each selection change rebuilds the variable menu
     * and may reload the template list.
     */
    @FXML private ComboBox<String> fxCmbType;

    /** 기존 템플릿 로드 */
    @FXML private Label fxLblTemplate;
    /**
     * Holds the names of the templates last listed for the current institution and type; selecting
     * a name loads that template from loadedTemplatesByName, not from the server.
     */
    @FXML private ComboBox<String> fxCmbTemplate;

    /** WYSIWYG 에디터 삽입 메뉴 */
    @FXML private MenuButton fxMbtnVariable;
    /**
     * Built once in initialize from the fixed header, footer and separator items plus
     * getDefaultSections; each item inserts section markup at the editor cursor.
     */
    @FXML private MenuButton fxMbtnSection;
    /**
     * Rebuilt from presetsByCategory after each preset or category change, so it mirrors the
     * panel's unsaved presets rather than what was last saved.
     */
    @FXML private MenuButton fxMbtnPreset;

    /** Blank 새로 시작 */
    @FXML private Button fxBtnNew;

    /** PDF 미리보기 */
    @FXML private Button fxBtnPreview;

    // ========================================================================
    // 중앙 - TinyMCE WYSIWYG 에디터
    // ========================================================================

    /** WebView (TinyMCE 에디터 호스트) */
    @FXML private WebView fxWebView;

    // ========================================================================
    // 설정 패널 - 용지 설정
    // ========================================================================

    @FXML private TitledPane fxTpPaperSettings;

    /** 용지 크기 */
    @FXML private Label fxLblPaperSize;
    /**
     * Offers A4 and LETTER; buildPreviewHtml and showPreviewPopup treat any value other than A4,
     * compared ignoring case, as Letter dimensions.
     */
    @FXML private ComboBox<String> fxCmbPaperSize;

    /** 여백 설정 (mm) - Spinner 사용 */
    @FXML private Label fxLblMarginTop;
    /**
     * All four margin spinners hold whole millimetres from 0 to 100; the defaults 25, 35, 30 and
     * 30 (top, bottom, left, right) are repeated in initialize, loadNewTemplate and the spinnerVal
     * fallbacks, so change them together.
     */
    @FXML private Spinner<Integer> fxSpnMarginTop;
    @FXML private Label fxLblMarginBottom;
    @FXML private Spinner<Integer> fxSpnMarginBottom;
    @FXML private Label fxLblMarginLeft;
    @FXML private Spinner<Integer> fxSpnMarginLeft;
    @FXML private Label fxLblMarginRight;
    @FXML private Spinner<Integer> fxSpnMarginRight;

    /** 페이지 테두리 */
    @FXML private Label fxLblPageBorder;
    /**
     * Decides whether the preview's page container gets a border rule.
     */
    @FXML private CheckBox fxChkPageBorder;

    // ========================================================================
    // 설정 패널 - 프리셋 관리
    // ========================================================================

    @FXML private TitledPane fxTpPresets;

    /** 프리셋 카테고리 목록 */
    @FXML private VBox fxVboxPresetCategories;

    /** 카테고리 추가 버튼 */
    @FXML private Button fxBtnAddCategory;

    // ========================================================================
    // 설정 패널 - 템플릿 정보
    // ========================================================================

    @FXML private TitledPane fxTpTemplateInfo;

    /** 템플릿 이름 */
    @FXML private Label fxLblTemplateName;
    /**
     * Read by collectFromUI on each save; onSaveAs writes the new name here before saving so that
     * the re-collect inside onSave keeps it.
     */
    @FXML private TextField fxTfTemplateName;

    /** 기관 */
    @FXML private Label fxLblInstitution;
    /**
     * Besides being saved with the template, this value gates list loading in onTypeChanged, where
     * a blank value means no list, and replaces the sample hospital_name in the preview.
     */
    @FXML private TextField fxTfInstitution;

    /** 기본 템플릿 여부 */
    @FXML private Label fxLblDefault;
    /**
     * loadNewTemplate ticks this for every fresh template, while loaded templates show their
     * stored flag.
     */
    @FXML private CheckBox fxChkIsDefault;

    // ========================================================================
    // 설정 패널 - 액션 버튼
    // ========================================================================

    @FXML private Button fxBtnSave;
    @FXML private Button fxBtnSaveAs;
    @FXML private Button fxBtnDuplicate;
    @FXML private Button fxBtnExport;
    @FXML private Button fxBtnImport;
    @FXML private Button fxBtnDelete;
    @FXML private Button fxBtnClose;

    // ========================================================================
    // 내부 상태
    // ========================================================================

    /** WebView 엔진 */
    private WebEngine webEngine;

    /** 현재 편집 중인 템플릿 */
    private HtmlReportTemplate currentTemplate;

    /** 템플릿 관리자 */
    private ReportTemplateManager templateManager;

    /** TinyMCE 에디터 준비 상태 */
    private volatile boolean editorReady = false;

    /** 현재 리포트 타입 */
    private String currentReportType = "General";

    /** JavaFX-JavaScript 브릿지 객체 (TinyMCE 콜백용) */
    private JavaBridge javaBridge;

    /** 캐시된 템플릿 목록 (이름 → HtmlReportTemplate) */
    private final Map<String, HtmlReportTemplate> loadedTemplatesByName = new LinkedHashMap<>();

    /** 프리셋 카테고리별 엔트리 (설정 패널 편집용) */
    private final Map<String, List<HtmlReportTemplate.PresetEntry>> presetsByCategory = new LinkedHashMap<>();

    /** 선택된 프리셋 카테고리 */
    private String selectedPresetCategory;

    /** 선택된 프리셋 인덱스 */
    private int selectedPresetIndex = -1;

    /** 변경 여부 (WYSIWYG 에디터 변경 감지) */
    private volatile boolean dirty = false;

    /** 창 닫기 진행 중 여부 (비동기 콜백 안전 처리) */
    private volatile boolean closing = false;

    /** JAR에서 추출한 임시 리소스 디렉토리 (cleanup 대상) */
    private Path extractedResourceDir;

    /** PDF 미리보기 팝업 Stage (열려 있는 동안 재사용) */
    private Stage previewStage;

    /** PDF 미리보기 팝업 내 WebView */
    private WebView previewWebView;

    /**
     * 기본 섹션 정의 (LinkedHashMap으로 순서 보장).
     * 호출할 때마다 새 맵을 생성합니다.
     */
    private static LinkedHashMap<String, String> getDefaultSections() {
        // A new map on each call means labels are looked up through I18nUtil at call time and
        // callers may change the result freely; insertion order becomes the order of the Insert
        // Section menu items.
        LinkedHashMap<String, String> sections = new LinkedHashMap<>();
        // Each key added below has its own branch in buildSectionHtml, so none of them falls
        // through to the generic default section.
        sections.put("patient_info",  I18nUtil.get("template.field.patient_info",  "Patient Information"));
        sections.put("exam_info",     I18nUtil.get("template.field.exam_info",     "Exam Information"));
        sections.put("findings",      I18nUtil.get("template.field.findings",      "Findings"));
        sections.put("reading",       I18nUtil.get("template.field.reading",       "Reading"));
        sections.put("images",        I18nUtil.get("template.field.images",        "Images"));
        sections.put("conclusion",    I18nUtil.get("template.field.conclusion",    "Conclusion"));
        sections.put("signature",     I18nUtil.get("template.field.signature",     "Signature"));
        return sections;
    }

    // ========================================================================
    // Initialize
    // ========================================================================

    /**
     * JavaFX 초기화 메서드.
     *
     * <p>WebView를 설정하고 TinyMCE 에디터 HTML 페이지를 로드합니다.
     * ComboBox, Spinner, 이벤트 핸들러를 설정합니다.</p>
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // ---- WebView 및 TinyMCE 에디터 초기화 ----
        webEngine = fxWebView.getEngine();
        // Order matters here: the engine and its load listener are set up before any page loads,
        // then the controls get items and listeners, then loadNewTemplate seeds the working
        // template before the menus are built and texts applied.
        webEngine.setJavaScriptEnabled(true);

        // JavaBridge를 WebView에 주입 (TinyMCE → Java 콜백)
        webEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // Registered before any load starts so the first SUCCEEDED is not missed; it fires
            // again for every later load of this engine, injecting a new bridge each time.
            if (newState == Worker.State.SUCCEEDED) {
                injectJavaBridge();
            } else if (newState == Worker.State.FAILED) {
                log.warn("[Report] WebEngine 로드 실패: {}", webEngine.getLoadWorker().getException());
            }
        });

        // editor.html 로드
        // jar: 프로토콜이면 리소스를 임시 디렉토리로 추출 후 file://로 로드합니다.
        URL editorUrl = getClass().getResource("/wysiwyg/editor.html");
        // Inside a jar the resource URL uses the jar protocol, so the page and every file named in
        // resource-list.txt are copied into one temporary directory and the page is loaded from
        // disk as a file URI.
        if (editorUrl != null && "jar".equals(editorUrl.getProtocol())) {
            try {
                // extractWysiwygResources stores the directory in extractedResourceDir before
                // copying anything, so a partly extracted directory is still removed by onClose
                // when this throws.
                extractedResourceDir = extractWysiwygResources();
                Path editorPath = extractedResourceDir.resolve("editor.html");
                webEngine.load(editorPath.toUri().toString());
            } catch (IOException e) {
                // Any IOException here, including the case where resource-list.txt cannot be
                // found, switches to the inline contenteditable page, which has no TinyMCE.
                log.warn("[Report] JAR에서 wysiwyg 리소스 추출 실패, fallback 에디터 사용: {}", e.getMessage());
                webEngine.loadContent(buildFallbackEditorHtml(), "text/html");
            }
        } else if (editorUrl != null) {
            // JAR 밖의 리소스는 URL로 직접 로드
            webEngine.load(editorUrl.toExternalForm());
        } else {
            log.warn("[Report] editor.html 리소스를 찾을 수 없음. 기본 HTML 에디터를 인라인으로 로드합니다.");
            webEngine.loadContent(buildFallbackEditorHtml(), "text/html");
        }

        // ---- 리포트 타입 선택 ComboBox ----
        fxCmbType.setItems(FXCollections.observableArrayList(
                "General", "BUS", "ABUS3D"));
        // Selecting an item reruns onTypeChanged; picking the item that is already selected does
        // not change the property, so it does not reload the list.
        fxCmbType.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldVal, newVal) -> onTypeChanged(newVal));

        // ---- 기존 템플릿 선택 ComboBox ----
        fxCmbTemplate.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldVal, newVal) -> {
                    // The manager check keeps selections from loading cached templates before
                    // setTemplateManager has run; a null value arrives when the items are replaced
                    // or onNew clears the selection.
                    if (newVal != null && templateManager != null) {
                        onTemplateSelected(newVal);
                    }
                });

        // ---- 용지 크기 ComboBox ----
        fxCmbPaperSize.setItems(FXCollections.observableArrayList("A4", "LETTER"));
        fxCmbPaperSize.getSelectionModel().select("A4");

        // ---- 여백 Spinner 초기화 (0~100mm, 기본값 설정) ----
        initMarginSpinner(fxSpnMarginTop, 25);
        initMarginSpinner(fxSpnMarginBottom, 35);
        initMarginSpinner(fxSpnMarginLeft, 30);
        initMarginSpinner(fxSpnMarginRight, 30);

        // ---- 용지 설정 변경 리스너 (currentTemplate에 반영) ----
        addPaperSettingsListeners();

        // ---- 초기 상태 설정 ----
        loadNewTemplate();
        // Menus are built after loadNewTemplate so the preset menu sees the two default
        // categories; the variable menu starts with General because no type is selected yet.
        buildVariableMenu("General");
        buildSectionMenu();
        buildPresetMenu();

        // ---- i18n 텍스트 적용 (Toolbar + 설정 패널 + TitledPane) ----
        applyI18n();
    }

    /**
     * JAR 내부의 wysiwyg 리소스(TinyMCE, editor.html 등)를 임시 디렉토리로 추출합니다.
     *
     * <p>추출할 파일 목록은 resource-list.txt에서 읽으며, 추출 후
     * editor.html을 {@code file://} 프로토콜로 로드합니다.</p>
     *
     * @return 추출된 임시 디렉토리 경로
     * @throws IOException 리소스 추출 실패 시
     */
    private Path extractWysiwygResources() throws IOException {
        // Each call creates a new, uniquely named directory under the system temp location;
        // nothing here reuses an earlier extraction.
        Path tempDir = Files.createTempDirectory("mview_wysiwyg_");
        extractedResourceDir = tempDir;
        log.debug("[Report] wysiwyg 리소스 추출 시작: {}", tempDir);

        // JAR 내부 리소스 목록을 읽기 위해 resource-list.txt 참조
        List<String> fileList;
        try (InputStream listStream = getClass().getResourceAsStream("/wysiwyg/resource-list.txt")) {
            // Without the list there is no way to enumerate the jar entries here, so the method
            // fails and initialize falls back to the inline editor.
            if (listStream == null) {
                throw new IOException("resource-list.txt를 찾을 수 없습니다.");
            }
            try (var reader = new BufferedReader(
                    new InputStreamReader(listStream, StandardCharsets.UTF_8))) {
                // Lines are trimmed, and blank lines and lines starting with # are skipped; each
                // remaining line is a path relative to /wysiwyg/, e.g. a line sub/x.js maps to the
                // resource /wysiwyg/sub/x.js.
                fileList = reader.lines()
                        .map(String::trim)
                        .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                        .toList();
            }
        }

        int extracted = 0;
        for (String relativePath : fileList) {
            String resourcePath = "/wysiwyg/" + relativePath;
            try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
                // Listed files that cannot be opened as resources are skipped and not counted, so
                // the logged count can be smaller than the number of list lines.
                if (is == null) {
                    log.debug("[Report] 리소스를 찾을 수 없어 건너뜀: {}", resourcePath);
                    continue;
                }
                // Classpath resource paths use forward slashes, so they are converted to the
                // platform separator before resolving; parent folders are created as needed and an
                // existing file is overwritten.
                Path targetFile = tempDir.resolve(relativePath.replace('/', File.separatorChar));
                Files.createDirectories(targetFile.getParent());
                Files.copy(is, targetFile, StandardCopyOption.REPLACE_EXISTING);
                extracted++;
            }
        }

        log.info("[Report] wysiwyg 리소스 추출 완료: {}개 파일, 경로={}", extracted, tempDir);
        return tempDir;
    }

    /**
     * 추출한 임시 리소스 디렉토리를 재귀적으로 삭제합니다.
     * {@link #onClose()}에서 호출됩니다.
     */
    private void cleanupExtractedResources() {
        // Nothing to delete when the page was not extracted from a jar.
        if (extractedResourceDir == null) return;
        try {
            // 역순 정렬로 파일 → 디렉토리 순서 삭제
            try (Stream<Path> paths = Files.walk(extractedResourceDir)) {
                // Files.walk yields a directory before its contents, and a child path sorts after
                // its parent, so reverse order deletes each file before the folder holding it; a
                // failed delete is only logged and the walk goes on.
                paths.sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.deleteIfExists(path);
                            } catch (IOException e) {
                                log.debug("[Report] 임시 파일 삭제 실패: {}", path);
                            }
                        });
            }
            log.debug("[Report] wysiwyg 임시 디렉토리 정리 완료: {}", extractedResourceDir);
        } catch (IOException e) {
            log.debug("[Report] 임시 디렉토리 정리 실패: {}", e.getMessage());
        }
    }

    /**
     * JavaBridge 객체를 WebView의 JavaScript window에 주입합니다.
     *
     * <p>TinyMCE 에디터에서 javaBridge.onReady() 등을 호출할 수 있도록 합니다.</p>
     */
    private void injectJavaBridge() {
        // The bridge is kept in a field because objects handed to setMember are held only weakly
        // by the WebView; without a strong reference the page's callbacks could be
        // garbage-collected.
        javaBridge = new JavaBridge();
        JSObject window = (JSObject) webEngine.executeScript("window");
        window.setMember("javaBridge", javaBridge);
        log.debug("[Report] JavaBridge가 WebView에 주입됨");

        // TinyMCE가 없거나 활성 에디터가 없으면 바로 onReady 호출
        try {
            // With no tinymce object or no active editor yet, readiness is signalled at once,
            // which is the path the fallback page takes; when an active editor exists this does
            // nothing and editorReady stays false until the page itself calls
            // javaBridge.onReady().
            webEngine.executeScript(
                    "if (typeof tinymce === 'undefined' || tinymce.activeEditor == null) {" +
                    "   javaBridge.onReady(); }");
        } catch (Exception e) {
            // If the check itself throws, the editor is still marked ready and the current
            // template pushed, so the Java side does not stay waiting for a callback that may
            // never come.
            log.debug("[Report] TinyMCE 상태 확인 중 예외 (정상적일 수 있음): {}", e.getMessage());
            // 폴백: 준비 상태를 강제로 설정하고 현재 템플릿 로드
            Platform.runLater(() -> {
                editorReady = true;
                loadCurrentTemplate();
            });
        }
    }

    /**
     * editor.html 리소스를 찾을 수 없을 때 사용할 기본 HTML 에디터를 생성합니다.
     *
     * <p>TinyMCE 없이 contenteditable div를 사용하는 기본 에디터입니다.</p>
     */
    private String buildFallbackEditorHtml() {
        // The inline page defines the same global functions that loadContentToEditor,
        // getContentFromEditor and insertHtmlAtCursor call, plus setFontFamily and setFontSize,
        // and input events mark the template dirty through the bridge. Its own onReady call is
        // guarded by a typeof check because the bridge is injected only after the load succeeds,
        // at which point injectJavaBridge signals readiness since tinymce is undefined.
        return "<!DOCTYPE html>\n" +
                "<html><head>\n" +
                "<meta charset='UTF-8'>\n" +
                "<style>\n" +
                "  body { margin: 0; padding: 0; font-family: NanumGothic, sans-serif; }\n" +
                "  #editor { width: 100%; min-height: 600px; padding: 16px; box-sizing: border-box;" +
                "            outline: none; border: none; }\n" +
                "</style>\n" +
                "</head><body>\n" +
                "<div id='editor' contenteditable='true'></div>\n" +
                "<script>\n" +
                "  function setContent(html) { document.getElementById('editor').innerHTML = html; }\n" +
                "  function getContent() { return document.getElementById('editor').innerHTML; }\n" +
                "  function insertHtmlAtCursor(html) {\n" +
                "    document.getElementById('editor').focus();\n" +
                "    document.execCommand('insertHTML', false, html);\n" +
                "  }\n" +
                "  function insertHtmlAtCursorB64(b) { insertHtmlAtCursor(decodeURIComponent(escape(atob(b)))); }\n" +
                "  function setFontFamily(f) { document.getElementById('editor').style.fontFamily = f; }\n" +
                "  function setFontSize(s) { document.getElementById('editor').style.fontSize = s + 'pt'; }\n" +
                "  document.getElementById('editor').addEventListener('input', function() {\n" +
                "    if (typeof javaBridge !== 'undefined') javaBridge.onContentChanged();\n" +
                "  });\n" +
                "  if (typeof javaBridge !== 'undefined') javaBridge.onReady();\n" +
                "</script>\n" +
                "</body></html>";
    }

    /**
     * Spinner를 설정합니다. 기본 범위 0~100mm, 편집 가능.
     *
     * @param spinner  대상 Spinner
     * @param defaultValue 기본값
     */
    private void initMarginSpinner(Spinner<Integer> spinner, int defaultValue) {
        // The value factory enforces the 0 to 100 range; the spinner is editable so a value can be
        // typed as well as stepped with the arrows.
        spinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 100, defaultValue));
        spinner.setEditable(true);
    }

    /**
     * Spinner 값을 안전하게 가져옵니다. null이면 기본값을 반환합니다.
     *
     * @param spinner   대상 Spinner
     * @param defaultValue 기본값
     * @return Spinner 현재 값 또는 기본값
     */
    private int spinnerVal(Spinner<Integer> spinner, int defaultValue) {
        // Spinner.getValue can return null, and the fallback keeps collectFromUI and
        // onPaperSettingsChanged from unboxing a null Integer.
        Integer v = spinner.getValue();
        return v != null ? v : defaultValue;
    }

    /**
     * 용지 설정 컴포넌트의 값 변경을 감지하여 currentTemplate에 반영합니다.
     */
    private void addPaperSettingsListeners() {
        // Each of the six paper controls funnels into onPaperSettingsChanged, which copies all six
        // values at once; registering after initMarginSpinner keeps the initial spinner values
        // from firing it.
        fxCmbPaperSize.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> onPaperSettingsChanged());
        fxSpnMarginTop.valueProperty()
                .addListener((obs, oldVal, newVal) -> onPaperSettingsChanged());
        fxSpnMarginBottom.valueProperty()
                .addListener((obs, oldVal, newVal) -> onPaperSettingsChanged());
        fxSpnMarginLeft.valueProperty()
                .addListener((obs, oldVal, newVal) -> onPaperSettingsChanged());
        fxSpnMarginRight.valueProperty()
                .addListener((obs, oldVal, newVal) -> onPaperSettingsChanged());
        fxChkPageBorder.selectedProperty()
                .addListener((obs, oldVal, newVal) -> onPaperSettingsChanged());
    }

    /**
     * 모든 i18n 텍스트를 FXML 요소에 적용합니다.
     * 툴바, 설정 패널, TitledPane 타이틀 등 전체 UI 텍스트를 i18n으로 처리합니다.
     */
    private void applyI18n() {
        // 에디터 타이틀
        fxLblEditorTitle.setText(I18nUtil.get("wysiwyg.editor.title", "WYSIWYG Report Template Editor"));

        // ---- Toolbar ----
        fxLblType.setText(I18nUtil.get("template.type", "Type:"));
        // Runs once at the end of initialize, so the texts fetched here stay as they were when the
        // window opened.
        fxLblTemplate.setText(I18nUtil.get("template.template", "Template:"));
        fxMbtnVariable.setText(I18nUtil.get("wysiwyg.insertVariable", "Insert Variable"));
        fxMbtnSection.setText(I18nUtil.get("wysiwyg.insertSection", "Insert Section"));
        fxMbtnPreset.setText(I18nUtil.get("wysiwyg.insertPreset", "Insert Preset"));
        fxBtnPreview.setText(I18nUtil.get("wysiwyg.pdfPreview", "PDF Preview"));

        // ---- Paper Settings Panel ----
        fxTpPaperSettings.setText(I18nUtil.get("wysiwyg.paperSettings", "Paper Settings"));
        fxLblPaperSize.setText(I18nUtil.get("template.paperSize", "Paper Size:"));
        fxLblMarginTop.setText(I18nUtil.get("template.marginTop", "Margin Top:"));
        fxLblMarginBottom.setText(I18nUtil.get("template.marginBottom", "Margin Btm:"));
        fxLblMarginLeft.setText(I18nUtil.get("template.marginLeft", "Margin Left:"));
        fxLblMarginRight.setText(I18nUtil.get("template.marginRight", "Margin Right:"));
        fxLblPageBorder.setText(I18nUtil.get("template.pageBorder", "Page Border:"));

        // ---- Presets Panel ----
        fxTpPresets.setText(I18nUtil.get("template.presets", "Presets"));
        fxBtnAddCategory.setText(I18nUtil.get("template.preset.addCategory", "Add Category"));

        // ---- Template Info Panel ----
        fxTpTemplateInfo.setText(I18nUtil.get("template.info", "Template Info"));
        fxLblTemplateName.setText(I18nUtil.get("template.name", "Name:"));
        fxLblInstitution.setText(I18nUtil.get("template.institution", "Institution:"));
        fxLblDefault.setText(I18nUtil.get("template.default", "Default:"));

        // ---- Action Buttons ----
        fxBtnSave.setText(I18nUtil.get("template.save", "Save"));
        fxBtnSaveAs.setText(I18nUtil.get("template.saveas", "Save As..."));
        fxBtnDuplicate.setText(I18nUtil.get("template.duplicate", "Duplicate"));
        fxBtnExport.setText(I18nUtil.get("template.export", "Export"));
        fxBtnImport.setText(I18nUtil.get("template.import", "Import"));
        fxBtnDelete.setText(I18nUtil.get("template.delete", "Delete"));
        fxBtnClose.setText(I18nUtil.get("template.close", "Close"));
    }

    /**
     * 템플릿 관리자를 설정합니다.
     *
     * @param manager ReportTemplateManager 인스턴스
     */
    public void setTemplateManager(ReportTemplateManager manager) {
        // Must be set before templates can be listed or saved: loadTemplateNames, onTypeChanged's
        // list loading and the template selection listener all skip work while it is null, and
        // onSave and onDelete show a warning instead.
        this.templateManager = manager;
    }

    /**
     * 기관명을 설정합니다.
     *
     * @param institutionName 기관명
     */
    public void setInstitutionName(String institutionName) {
        // Setting the text does not reload the template list by itself, so callers should set the
        // institution before calling setReportType.
        if (fxTfInstitution != null) {
            fxTfInstitution.setText(institutionName);
        }
    }

    /**
     * 현재 리포트 타입을 설정합니다.
     *
     * @param type 리포트 타입 ("BUS", "ABUS3D", "General")
     */
    public void setReportType(String type) {
        if (fxCmbType != null) {
            // Selecting a different type fires onTypeChanged, which lists templates only when
            // setTemplateManager and setInstitutionName have already run; passing the already
            // selected type fires nothing.
            fxCmbType.getSelectionModel().select(type);
        }
    }

    // ========================================================================
    // TinyMCE Editor Access (via JavaScript)
    // ========================================================================

    /**
     * WebView 내 TinyMCE 에디터 콘텐츠를 설정합니다.
     *
     * <p>HTML 콘텐츠를 Base64로 인코딩하여 executeScript 인젝션 위험을 방지합니다.</p>
     *
     * @param html 설정할 HTML 문자열
     */
    private void loadContentToEditor(String html) {
        // Calls made before the page is ready are dropped, not queued; the template's HTML still
        // appears because onReady replays currentTemplate through loadCurrentTemplate.
        if (!editorReady) {
            log.debug("[Report] 에디터가 아직 준비되지 않음. 콘텐츠 로드 건너뜀.");
            return;
        }

        String safeHtml = html != null ? html : "";
        // Encoding the UTF-8 bytes as Base64 keeps quotes, backslashes and line breaks out of the
        // JavaScript string literal; for example HTML containing it's would otherwise end the
        // quoted argument at its apostrophe.
        String encoded = java.util.Base64.getEncoder()
                .encodeToString(safeHtml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            // A successful load replaces the whole editor document, so the unsaved flag is
            // cleared; a failing script leaves dirty as it was.
            webEngine.executeScript("setContent(atob('" + encoded + "'))");
            dirty = false;
        } catch (Exception e) {
            log.warn("[Report] 에디터 콘텐츠 로드 실패: {}", e.getMessage());
        }
    }

    /**
     * WebView 내 TinyMCE 에디터 콘텐츠를 getContent()로 읽습니다.
     *
     * @return 에디터의 HTML 콘텐츠
     */
    private String getContentFromEditor() {
        // Before readiness, and on any script failure, callers receive an empty string rather than
        // null, so collectFromUI and onPreview always get a String.
        if (!editorReady) {
            log.debug("[Report] 에디터가 아직 준비되지 않음. 빈 콘텐츠 반환.");
            return "";
        }
        try {
            Object result = webEngine.executeScript("getContent()");
            return result != null ? result.toString() : "";
        } catch (Exception e) {
            log.warn("[Report] 에디터 콘텐츠 가져오기 실패: {}", e.getMessage());
            return "";
        }
    }

    /**
     * WebView 내 TinyMCE 에디터 커서 위치에 HTML을 삽입합니다.
     *
     * <p>HTML 콘텐츠를 Base64로 인코딩하여 JavaScript 인젝션 위험을 방지합니다.</p>
     *
     * @param html 삽입할 HTML 문자열
     */
    private void insertHtmlAtCursor(String html) {
        // Ignored before readiness, so menu clicks while the page loads insert nothing. The HTML
        // travels as Base64 of its UTF-8 bytes; in the fallback page insertHtmlAtCursorB64 turns
        // it back into text with atob and a UTF-8 decode before inserting.
        if (!editorReady) return;

        String encoded = java.util.Base64.getEncoder()
                .encodeToString(html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try {
            webEngine.executeScript("insertHtmlAtCursorB64('" + encoded + "')");
        } catch (Exception e) {
            log.warn("[Report] HTML 삽입 실패: {}", e.getMessage());
        }
    }

    // ========================================================================
    // Template Management
    // ========================================================================

    /**
     * 리포트 타입이 변경되었을 때 템플릿 목록을 갱신합니다.
     *
     * @param type 새 리포트 타입
     */
    private void onTypeChanged(String type) {
        // A null type arrives when the selection is cleared and is ignored, so currentReportType
        // keeps the previous type.
        if (type == null) return;
        currentReportType = type;
        // The variable menu follows the type even when no templates can be listed, because the
        // resolver's variable list is looked up per type.
        buildVariableMenu(type);

        if (templateManager == null) return;

        String institution = fxTfInstitution.getText();
        // A blank institution stops here, leaving the previous template list and editor content in
        // place.
        if (institution == null || institution.isBlank()) return;

        loadTemplateNames(institution, type);
    }

    /**
     * 해당 기관/타입의 템플릿 목록을 비동기 로드합니다.
     */
    private void loadTemplateNames(String institution, String type) {
        if (templateManager == null) return;

        // The listing runs through AsyncTaskManager; a failure is logged and turned into null,
        // which the result callback handles like an empty list by starting a new template.
        AsyncTaskManager.getInstance().executeAsync(
                () -> {
                    try {
                        return templateManager.listHtml(institution, type);
                    } catch (Exception e) {
                        log.warn("[Report] 템플릿 목록 로드 실패: {}", e.getMessage());
                        return null;
                    }
                },
                templates -> {
                    // Once onClose has set closing, late results are discarded instead of touching
                    // controls of a closed window.
                    if (closing) return; // 창 닫기 진행 중이면 UI 접근 방지
                    if (templates != null) {
                        // The cache is replaced as a whole and keyed by name; if two templates
                        // share a name the later one wins in the map while the combo shows the
                        // name twice, and both entries load the same template.
                        loadedTemplatesByName.clear();
                        List<String> names = new ArrayList<>();
                        for (HtmlReportTemplate t : templates) {
                            loadedTemplatesByName.put(t.getName(), t);
                            names.add(t.getName());
                        }
                        // Replacing the items clears the selection; selectFirst then fires the
                        // selection listener, which loads the first template into the editor
                        // without asking about unsaved changes.
                        fxCmbTemplate.setItems(FXCollections.observableArrayList(names));
                        if (!names.isEmpty()) {
                            fxCmbTemplate.getSelectionModel().selectFirst();
                        } else {
                            // No templates for this institution and type, so the editor resets to
                            // a new default template.
                            loadNewTemplate();
                        }
                    } else {
                        loadNewTemplate();
                    }
                }
        );
    }

    /**
     * 콤보박스에서 템플릿이 선택되었을 때 에디터에 로드합니다.
     *
     * @param templateName 선택된 템플릿 이름
     */
    private void onTemplateSelected(String templateName) {
        // Templates come only from the cache built by loadTemplateNames; a name not in it, such as
        // one removed after a delete, is logged and the editor is left unchanged.
        if (templateName == null) return;

        HtmlReportTemplate template = loadedTemplatesByName.get(templateName);
        if (template != null) {
            loadTemplateToUI(template);
        } else {
            log.warn("[Report] 캐시에서 템플릿 '{}' 를 찾을 수 없음", templateName);
        }
    }

    /**
     * 현재 템플릿을 에디터에 로드합니다. (editorReady 콜백에서 호출)
     */
    private void loadCurrentTemplate() {
        // Called once the page is ready; it replays the working template's HTML, which
        // loadContentToEditor dropped while editorReady was false, and refreshes the preset menu.
        // With no working template it does nothing.
        if (currentTemplate != null) {
            loadContentToEditor(currentTemplate.getHtmlContent());
            buildPresetMenu();
        }
    }

    /**
     * 새 템플릿을 생성하여 에디터에 로드합니다.
     */
    private void loadNewTemplate() {
        // Falls back to General when no type is selected, as during initialize, and to an empty
        // institution when the field has no text.
        String type = fxCmbType.getSelectionModel().getSelectedItem();
        String institution = (fxTfInstitution != null && fxTfInstitution.getText() != null)
                ? fxTfInstitution.getText() : "";

        // currentTemplate is set before the controls below change, so the listeners they fire
        // update its paper config when it has one and may set dirty, which the final line clears
        // again.
        currentTemplate = HtmlReportTemplate.createDefault(institution, type != null ? type : "General");

        // UI 갱신
        fxTfTemplateName.setText(currentTemplate.getName());
        fxChkIsDefault.setSelected(true);
        fxCmbPaperSize.getSelectionModel().select("A4");
        fxSpnMarginTop.getValueFactory().setValue(25);
        fxSpnMarginBottom.getValueFactory().setValue(35);
        fxSpnMarginLeft.getValueFactory().setValue(30);
        fxSpnMarginRight.getValueFactory().setValue(30);
        fxChkPageBorder.setSelected(false);

        // Every new template starts with the two fixed categories findings and conclusions, which
        // cannot be deleted from the panel.
        presetsByCategory.clear();
        presetsByCategory.put("findings", new ArrayList<>());
        presetsByCategory.put("conclusions", new ArrayList<>());
        rebuildPresetCategoriesUI();
        buildPresetMenu();

        // Clears the editor; while the page is still loading this call is skipped and onReady's
        // loadCurrentTemplate shows the new template's own HTML instead.
        loadContentToEditor("");
        dirty = false;
    }

    /**
     * HtmlReportTemplate를 에디터 UI에 로드합니다.
     *
     * @param template 로드할 템플릿
     */
    private void loadTemplateToUI(HtmlReportTemplate template) {
        // A JSON round trip gives a separate copy, so edits do not touch the instance cached in
        // loadedTemplatesByName; if it yields null, the cached instance itself becomes the working
        // template.
        HtmlReportTemplate copy = HtmlReportTemplate.fromJson(template.toJson());
        // The previous working template would otherwise be the one receiving the incoming paper
        // values set below.
        currentTemplate = null;

        fxTfTemplateName.setText(template.getName());
        fxTfInstitution.setText(template.getInstitutionName());
        fxChkIsDefault.setSelected(template.isDefault());

        HtmlReportTemplate.PaperConfig paper = template.getPaper();
        // A template without a paper config keeps whatever values the controls already showed, and
        // collectFromUI later builds a config from them.
        if (paper != null) {
            fxCmbPaperSize.getSelectionModel().select(paper.getPaperSize());
            // The cast drops any fractional part, so e.g. a stored 25.9 would display as 25 and be
            // collected back as 25.
            fxSpnMarginTop.getValueFactory().setValue((int) paper.getMarginTop());
            fxSpnMarginBottom.getValueFactory().setValue((int) paper.getMarginBottom());
            fxSpnMarginLeft.getValueFactory().setValue((int) paper.getMarginLeft());
            fxSpnMarginRight.getValueFactory().setValue((int) paper.getMarginRight());
            fxChkPageBorder.setSelected(paper.isShowPageBorder());
        }
        currentTemplate = copy != null ? copy : template;

        // 프리셋 로드
        presetsByCategory.clear();
        // Lists are copied so panel edits change only presetsByCategory; the PresetEntry objects
        // are shared with the source, but the panel replaces entries rather than mutating them.
        Map<String, List<HtmlReportTemplate.PresetEntry>> presets = template.getPresets();
        if (presets != null) {
            for (Map.Entry<String, List<HtmlReportTemplate.PresetEntry>> e : presets.entrySet()) {
                presetsByCategory.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        // The two fixed categories are appended when absent, after any stored ones, so every
        // loaded template shows them in the panel.
        if (!presetsByCategory.containsKey("findings")) {
            presetsByCategory.put("findings", new ArrayList<>());
        }
        if (!presetsByCategory.containsKey("conclusions")) {
            presetsByCategory.put("conclusions", new ArrayList<>());
        }
        rebuildPresetCategoriesUI();
        buildPresetMenu();

        // 에디터 콘텐츠 로드
        loadContentToEditor(template.getHtmlContent());
        // Setting the paper controls above fires their listeners while currentTemplate is null, so
        // they write nothing back. Clearing dirty last is what leaves a freshly loaded template
        // unmodified.
        dirty = false;
    }

    /**
     * 현재 UI 상태에서 HtmlReportTemplate를 수집합니다.
     *
     * @return 수집된 HtmlReportTemplate
     */
    private HtmlReportTemplate collectFromUI() {
        // Writes every control into currentTemplate in place and returns that same object, so
        // callers that need a stable value (onSave, onSaveAs, onDuplicate) serialize it straight
        // away; a null working template is replaced by a blank one first.
        if (currentTemplate == null) {
            currentTemplate = new HtmlReportTemplate();
        }

        currentTemplate.setName(fxTfTemplateName.getText());
        currentTemplate.setInstitutionName(fxTfInstitution.getText());
        currentTemplate.setType(fxCmbType.getSelectionModel().getSelectedItem());
        currentTemplate.setDefault(fxChkIsDefault.isSelected());
        currentTemplate.setHtmlContent(getContentFromEditor());

        // 용지 설정
        HtmlReportTemplate.PaperConfig paper = currentTemplate.getPaper();
        if (paper == null) {
            paper = new HtmlReportTemplate.PaperConfig();
            currentTemplate.setPaper(paper);
        }
        paper.setPaperSize(fxCmbPaperSize.getSelectionModel().getSelectedItem());
        paper.setMarginTop(spinnerVal(fxSpnMarginTop, 25));
        paper.setMarginBottom(spinnerVal(fxSpnMarginBottom, 35));
        paper.setMarginLeft(spinnerVal(fxSpnMarginLeft, 30));
        paper.setMarginRight(spinnerVal(fxSpnMarginRight, 30));
        paper.setShowPageBorder(fxChkPageBorder.isSelected());

        // 프리셋
        Map<String, List<HtmlReportTemplate.PresetEntry>> presets = new LinkedHashMap<>();
        // Fresh lists, so the collected template and presetsByCategory no longer share list
        // objects after this point.
        for (Map.Entry<String, List<HtmlReportTemplate.PresetEntry>> e : presetsByCategory.entrySet()) {
            presets.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        currentTemplate.setPresets(presets);

        currentTemplate.touchUpdated();
        return currentTemplate;
    }

    // ========================================================================
    // 용지 설정 변경 핸들러
    // ========================================================================

    /**
     * 용지 설정 컨트롤 값 변경 시 currentTemplate.paper를 갱신하고 변경 상태로 표시합니다.
     */
    private void onPaperSettingsChanged() {
        // Skips updates while there is no working template, as inside loadTemplateToUI, or when it
        // has no paper config; in both cases dirty is left unchanged.
        if (currentTemplate == null) return;

        HtmlReportTemplate.PaperConfig paper = currentTemplate.getPaper();
        if (paper == null) return;

        // All six values are re-read on each change, so raising the top margin from 25 to 26 also
        // rewrites the five unchanged values.
        paper.setPaperSize(fxCmbPaperSize.getSelectionModel().getSelectedItem());
        paper.setMarginTop(spinnerVal(fxSpnMarginTop, 25));
        paper.setMarginBottom(spinnerVal(fxSpnMarginBottom, 35));
        paper.setMarginLeft(spinnerVal(fxSpnMarginLeft, 30));
        paper.setMarginRight(spinnerVal(fxSpnMarginRight, 30));
        paper.setShowPageBorder(fxChkPageBorder.isSelected());

        dirty = true;
    }

    // ========================================================================
    // 변수 삽입 메뉴 빌드
    // ========================================================================

    /**
     * Insert Variable 메뉴를 빌드합니다.
     *
     * @param reportType 현재 리포트 타입
     */
    private void buildVariableMenu(String reportType) {
        // Items show the description, two spaces and the tag, e.g. key patient_name ends in
        // {{patient_name}}. Clicking inserts a span with class tmpl-var, the key in data-var and
        // contenteditable false, so the tag cannot be edited from inside.
        fxMbtnVariable.getItems().clear();

        Map<String, String> vars = TemplateVariableResolver.getVariableDescriptions(reportType);
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            String varTag = "{{" + entry.getKey() + "}}";
            MenuItem mi = new MenuItem(entry.getValue() + "  " + varTag);
            mi.setOnAction(e ->
                insertHtmlAtCursor("<span class=\"tmpl-var\" data-var=\"" + entry.getKey() +
                        "\" contenteditable=\"false\">" + varTag + "</span>"));
            fxMbtnVariable.getItems().add(mi);
        }
    }

    // ========================================================================
    // 섹션 삽입 메뉴 빌드
    // ========================================================================

    /**
     * Insert Section 메뉴를 빌드합니다.
     *
     * <p>Header, Footer, Separator 항목 뒤에 구분선과 기본 섹션 항목을 추가합니다.
     * 각 항목은 {@link #buildSectionHtml}로 만든 HTML을 커서 위치에 삽입합니다.</p>
     */
    private void buildSectionMenu() {
        // Items are cleared first so a rebuild does not duplicate them; header, footer and
        // separator come first, then a menu separator and one item per default section in map
        // order.
        fxMbtnSection.getItems().clear();

        MenuItem headerItem = new MenuItem(I18nUtil.get("wysiwyg.section.header", "Report Header"));
        headerItem.setOnAction(e -> insertHtmlAtCursor(buildSectionHtml("header", "")));

        MenuItem footerItem = new MenuItem(I18nUtil.get("wysiwyg.section.footer", "Report Footer"));
        footerItem.setOnAction(e -> insertHtmlAtCursor(buildSectionHtml("footer", "")));

        MenuItem separatorItem = new MenuItem(I18nUtil.get("wysiwyg.section.separator", "Separator (Horizontal Line)"));
        separatorItem.setOnAction(e -> insertHtmlAtCursor(buildSectionHtml("separator", "")));

        fxMbtnSection.getItems().addAll(headerItem, footerItem, separatorItem);
        fxMbtnSection.getItems().add(new SeparatorMenuItem());

        // 기본 섹션 정의 맵에서 메뉴 항목 생성
        LinkedHashMap<String, String> sections = getDefaultSections();
        for (Map.Entry<String, String> entry : sections.entrySet()) {
            final String sectionId = entry.getKey();
            final String sectionLabel = entry.getValue();
            MenuItem mi = new MenuItem(sectionLabel);
            // Each item captures its own id and label, so each entry inserts its own section.
            mi.setOnAction(e -> {
                String sectionHtml = buildSectionHtml(sectionId, sectionLabel);
                insertHtmlAtCursor(sectionHtml);
            });
            fxMbtnSection.getItems().add(mi);
        }
    }

    /**
     * 섹션 HTML을 생성합니다.
     *
     * <p>header/footer는 data-section 속성을 가진 &lt;section&gt; 요소로, separator는 &lt;hr&gt;로,
     * 나머지 섹션은 제목과 리포트 생성 시 채워질 영역을 가진 &lt;section&gt; 요소로 만듭니다.</p>
     *
     * @param sectionId    섹션 식별자
     * @param sectionLabel 섹션 표시 이름
     * @return 생성된 HTML 문자열
     */
    private String buildSectionHtml(String sectionId, String sectionLabel) {
        // Header and footer carry data-section values that buildPreviewHtml later finds by regex
        // to pin them to the page edges, so their markup must stay matchable by that pattern: a
        // section tag with a double-quoted data-section attribute.
        switch (sectionId) {
            case "header":
                // {{hospital_name}} stays a variable tag here; the preview replaces it with the
                // institution field or sample data.
                return "<section class=\"tmpl-section\" data-section=\"header\">" +
                       "<div style=\"text-align: center; border-bottom: 1px solid #333; " +
                       "padding-bottom: 4px; margin-bottom: 8px;\">" +
                       "<p style=\"margin: 0; font-size: 12pt; font-weight: bold;\">{{hospital_name}}</p>" +
                       "</div></section><br/>";
            case "footer":
                return "<section class=\"tmpl-section\" data-section=\"footer\">" +
                       "<div style=\"border-top: 1px solid #999; padding-top: 3px; font-size: 7pt; color: #888; text-align: center;\">" +
                       "<p style=\"margin: 0;\">{{hospital_name}} | Printed: {{report_date}}</p>" +
                       "</div></section>";
            case "separator":
                return "<hr style=\"border: none; border-top: 1px solid #ccc; margin: 12px 0;\"/>";
            // The fillable sections wrap placeholder content in a tmpl-dynamic div whose data-fill
            // names the slot, e.g. findings uses findings_content and images uses clinical_images,
            // under an h3 heading made from the localized label.
            case "patient_info":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<div class=\"tmpl-dynamic\" data-fill=\"patient_info_content\">" +
                       "<table><tr><td>Patient ID: {{patient_id}}</td><td>Name: {{patient_name}}</td></tr>" +
                       "<tr><td>Gender: {{patient_gender}}</td><td>Age: {{patient_age}}</td></tr>" +
                       "<tr><td>Study Date: {{study_date}}</td><td>Modality: {{modality}}</td></tr></table>" +
                       "<!-- /data-fill -->" +
                       "</div></section><br/>";
            case "exam_info":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<div class=\"tmpl-dynamic\" data-fill=\"exam_info_content\">" +
                       "<table><tr><td>Exam Date: {{study_date}}</td><td>Modality: {{modality}}</td></tr>" +
                       "<tr><td>Accession No: {{accession_number}}</td><td>Referring: {{referring_physician}}</td></tr></table>" +
                       "<!-- /data-fill -->" +
                       "</div></section><br/>";
            case "findings":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<div class=\"tmpl-dynamic\" data-fill=\"findings_content\">" +
                       "[이 영역은 리포트 생성 시 실제 데이터로 대체됩니다]" +
                       "<!-- /data-fill -->" +
                       "</div></section><br/>";
            case "reading":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<div class=\"tmpl-dynamic\" data-fill=\"reading_content\">" +
                       "[이 영역은 리포트 생성 시 실제 데이터로 대체됩니다]" +
                       "<!-- /data-fill -->" +
                       "</div></section><br/>";
            case "images":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<div class=\"tmpl-dynamic\" data-fill=\"clinical_images\">" +
                       "[이 영역은 리포트 생성 시 실제 데이터로 대체됩니다]" +
                       "<!-- /data-fill -->" +
                       "</div></section><br/>";
            case "conclusion":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<div class=\"tmpl-dynamic\" data-fill=\"conclusion_content\">" +
                       "[이 영역은 리포트 생성 시 실제 데이터로 대체됩니다]" +
                       "<!-- /data-fill -->" +
                       "</div></section><br/>";
            // The signature section has no fill area and no trailing line break; it only places
            // the writer and report date tags.
            case "signature":
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<p>{{writer}}</p><p>{{report_date}}</p>" +
                       "</section>";
            // Not reached by the menu's own ids, since header, footer, separator and every key
            // from getDefaultSections have a case above; any other id gets an empty paragraph
            // under its heading.
            default:
                return "<section class=\"tmpl-section\" data-section=\"" + sectionId + "\">" +
                       "<h3>" + sectionLabel + "</h3>" +
                       "<p></p>" +
                       "</section><br/>";
        }
    }

    // ========================================================================
    // 프리셋 메뉴 빌드
    // ========================================================================

    /**
     * Insert Preset 메뉴를 빌드합니다.
     *
     * <p>카테고리별 서브 메뉴로 구성됩니다.</p>
     */
    private void buildPresetMenu() {
        // Rebuilt from scratch on each call; the placeholder appears only when the map has no
        // categories at all, so a map whose categories are all empty, the usual state of a new
        // template, leaves the menu with no items.
        fxMbtnPreset.getItems().clear();

        if (presetsByCategory.isEmpty()) {
            MenuItem empty = new MenuItem(I18nUtil.get("wysiwyg.preset.none", "(No presets)"));
            empty.setDisable(true);
            fxMbtnPreset.getItems().add(empty);
            return;
        }

        for (Map.Entry<String, List<HtmlReportTemplate.PresetEntry>> catEntry : presetsByCategory.entrySet()) {
            String categoryKey = catEntry.getKey();
            List<HtmlReportTemplate.PresetEntry> entries = catEntry.getValue();
            // Empty categories are left out of the menu but still appear in the settings panel.
            if (entries.isEmpty()) continue;

            // Keys are shown with the first letter uppercased and underscores turned into spaces,
            // e.g. findings becomes Findings and my_notes becomes My notes.
            String display = categoryKey.isEmpty() ? "(unnamed)" :
                    categoryKey.substring(0, 1).toUpperCase() + categoryKey.substring(1).replace("_", " ");

            Menu categoryMenu = new Menu(display);
            for (HtmlReportTemplate.PresetEntry pe : entries) {
                MenuItem mi = new MenuItem(pe.getName());
                mi.setOnAction(e -> {
                    // 프리셋 텍스트를 <p> 태그로 감싸서 삽입
                    String presetHtml = "<p>" + escapeHtml(pe.getText()) + "</p>";
                    insertHtmlAtCursor(presetHtml);
                });
                categoryMenu.getItems().add(mi);
            }
            fxMbtnPreset.getItems().add(categoryMenu);
        }
    }

    // ========================================================================
    // 액션 핸들러
    // ========================================================================

    /**
     * New: 에디터 내용 초기화.
     */
    @FXML
    private void onNew() {
        // Asks only when there are unsaved changes; declining keeps everything as it is.
        if (dirty) {
            boolean proceed = MyFxAlert.showConfirmBox(
                    I18nUtil.get("wysiwyg.unsavedChanges", "Unsaved Changes"),
                    I18nUtil.get("wysiwyg.unsavedChanges.new", "Current changes will be lost. Continue?"));
            if (!proceed) return;
        }
        // Clearing the selection first means that picking the same template again later is a real
        // selection change and reloads it.
        fxCmbTemplate.getSelectionModel().clearSelection();
        loadNewTemplate();
    }

    /**
     * Save: 현재 편집 중인 템플릿 저장.
     */
    @FXML
    private void onSave() {
        // Validation runs before the manager check, so empty fields are reported even when no
        // server is connected.
        if (!validateInput()) return;

        if (templateManager == null) {
            log.warn("[Report] templateManager가 null — 서버 미연결 상태, 저장 불가");
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.serverNotConnected", "Server not connected"),
                    I18nUtil.get("template.alert.managerNotInit", "Template Manager is not initialized."), MyFxAlert.NORMAL_WAIT);
            return;
        }

        // collectFromUI updates the working template, and the JSON round trip freezes a separate
        // snapshot for the background save, so edits made while the save runs do not reach the
        // request.
        HtmlReportTemplate snapshot = HtmlReportTemplate.fromJson(collectFromUI().toJson());
        if (snapshot == null) {
            showError(I18nUtil.get("template.alert.serializationError", "저장 준비 실패: 템플릿 데이터 직렬화 오류"));
            return;
        }
        log.debug("[Report] HTML 템플릿 저장 시도: name='{}', institution='{}', type='{}'",
                snapshot.getName(), snapshot.getInstitutionName(), snapshot.getType());
        // Remembers which working template started this save; the callback assigns the returned id
        // only while that same object is still being edited, so no id lands on a template that
        // replaced it through onNew, a load or an import.
        HtmlReportTemplate saved = currentTemplate;

        AsyncTaskManager.getInstance().executeAsync(
                () -> {
                    try {
                        // A thrown exception becomes null, which the callback reports as a failed
                        // save.
                        return templateManager.saveHtml(snapshot);
                    } catch (Exception ex) {
                        log.warn("[Report] HTML 템플릿 저장 중 예외 발생", ex);
                        return null;
                    }
                },
                templateId -> {
                    if (closing) return; // 창 닫기 진행 중이면 UI 접근 방지
                    if (templateId != null) {
                        if (currentTemplate == saved) {
                            currentTemplate.setTemplateId(templateId);
                            dirty = false;
                        }
                        // Cached entries already carrying the returned id are swapped for the
                        // snapshot, so picking that name again shows the saved content; a first
                        // save of a new template has no cached entry with that id, so nothing is
                        // swapped.
                        loadedTemplatesByName.replaceAll((n, t) -> templateId.equals(t.getTemplateId()) ? snapshot : t);
                        log.info("[Report] HTML 템플릿 저장 성공: {}", templateId);
                        // The success notice can be switched off through MyFxAlert; failures are
                        // shown in every case.
                        if (MyFxAlert.isSaveSuccessAlertEnabled()) {
                            MyFxAlert.showWarningBox(
                                    I18nUtil.get("template.save"),
                                    I18nUtil.get("template.alert.saveSuccess", "Template saved successfully."), MyFxAlert.NORMAL_WAIT);
                        }
                    } else {
                        log.warn("[Report] HTML 템플릿 저장 실패");
                        MyFxAlert.showWarningBox(
                                I18nUtil.get("template.alert.saveFailed", "Save Failed"),
                                I18nUtil.get("template.alert.saveFailedMsg", "Failed to save template. Check server connection."), MyFxAlert.NORMAL_WAIT);
                    }
                }
        );
    }

    /**
     * Save As: 다른 이름으로 저장 (복사본 생성).
     */
    @FXML
    private void onSaveAs() {
        // Suggests the current name with (copy) appended, e.g. Basic becomes Basic (copy);
        // cancelling the dialog does nothing.
        TextInputDialog dialog = new TextInputDialog(fxTfTemplateName.getText() + " (copy)");
        dialog.initOwner(fxTfTemplateName.getScene().getWindow());
        dialog.setTitle(I18nUtil.get("template.saveas"));
        dialog.setHeaderText(I18nUtil.get("template.dialog.enterNewName", "Enter new template name:"));
        dialog.setContentText(I18nUtil.get("template.dialog.name", "Name:"));

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(name -> {
            if (name.isBlank()) {
                MyFxAlert.showWarningBox(
                        I18nUtil.get("template.alert.invalidName", "Invalid Name"),
                        I18nUtil.get("template.alert.nameEmpty", "Template name cannot be empty."), MyFxAlert.NORMAL_WAIT);
                return;
            }
            // 복사본 생성 (깊은 복사)
            HtmlReportTemplate copy = HtmlReportTemplate.fromJson(collectFromUI().toJson());
            if (copy == null) {
                showError(I18nUtil.get("template.alert.saveAsSerializationError", "다른 이름으로 저장 실패: 템플릿 데이터 직렬화 오류"));
                return;
            }
            // The copy carries no template id, so it counts as unsaved (onDelete refuses it) until
            // the save callback assigns the returned id.
            copy.setTemplateId(null);
            copy.setName(name);
            currentTemplate = copy;

            // The name field must match before onSave, because onSave's collectFromUI copies the
            // field back into the new working template.
            fxTfTemplateName.setText(name);
            onSave();
        });
    }

    /**
     * Duplicate: 다른 기관명으로 템플릿 복제.
     */
    @FXML
    private void onDuplicate() {
        TextInputDialog dialog = new TextInputDialog(fxTfInstitution.getText());
        dialog.initOwner(fxTfTemplateName.getScene().getWindow());
        dialog.setTitle(I18nUtil.get("template.alert.duplicateTitle", "Duplicate Template"));
        dialog.setHeaderText(I18nUtil.get("template.alert.duplicateHeader", fxTfTemplateName.getText()));
        dialog.setContentText(I18nUtil.get("template.alert.institutionName", "Institution Name:"));

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(institution -> {
            if (institution.isBlank()) {
                MyFxAlert.showWarningBox(
                        I18nUtil.get("template.alert.invalidName", "Invalid Name"),
                        I18nUtil.get("template.alert.institutionEmpty", "Institution name cannot be empty."),
                        MyFxAlert.NORMAL_WAIT);
                return;
            }
            // 동일 기관명이면 확인 후 진행
            String currentInst = fxTfInstitution.getText();
            // Both sides are trimmed and case is ignored, so entering hospital a with spaces while
            // the field holds Hospital A still asks before duplicating under the same institution.
            if (institution.trim().equalsIgnoreCase(currentInst != null ? currentInst.trim() : "")) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.initOwner(fxTfTemplateName.getScene().getWindow());
            confirm.setTitle(I18nUtil.get("template.duplicate"));
            confirm.setHeaderText(I18nUtil.get("template.alert.sameInstitution", "Same institution name as current template."));
            confirm.setContentText(I18nUtil.get("template.alert.duplicateConfirm", institution));
                Optional<ButtonType> confirmResult = confirm.showAndWait();
                if (confirmResult.isEmpty() || confirmResult.get() != ButtonType.OK) {
                    return;
                }
            }
            HtmlReportTemplate copy = HtmlReportTemplate.fromJson(collectFromUI().toJson());
            if (copy == null) {
                showError(I18nUtil.get("template.alert.duplicateSerializationError", "복제 실패: 템플릿 데이터 직렬화 오류"));
                return;
            }
            copy.setTemplateId(null);
            copy.setInstitutionName(institution);
            currentTemplate = copy;
            // Same copy-then-save sequence as onSaveAs, with the institution replaced instead of
            // the name; the field is updated before onSave so its collect keeps the new
            // institution.
            fxTfInstitution.setText(institution);

            log.info("[Report] HTML 템플릿 복제: {} -> 병원 '{}'", currentTemplate.getName(), institution);
            onSave();
        });
    }

    /**
     * Delete: 현재 템플릿 삭제.
     */
    @FXML
    private void onDelete() {
        // Only a template with a server id can be deleted; a new or imported template, or a copy
        // not yet saved, gets a notice instead.
        if (currentTemplate == null || currentTemplate.getTemplateId() == null) {
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.delete"),
                    I18nUtil.get("template.alert.noTemplate", "No saved template to delete."), MyFxAlert.NORMAL_WAIT);
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.initOwner(fxTfTemplateName.getScene().getWindow());
        confirm.setTitle(I18nUtil.get("template.alert.deleteTitle", "Delete Template"));
        confirm.setHeaderText(I18nUtil.get("template.alert.deleteConfirm", currentTemplate.getName()));
        confirm.setContentText(I18nUtil.get("template.alert.cannotUndo", "This action cannot be undone."));

        Optional<ButtonType> result = confirm.showAndWait();
        // Anything but OK, including closing the dialog, cancels the delete.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // The manager is checked only after confirmation, and its absence is reported as a
            // plain delete failure.
            if (templateManager == null) {
                MyFxAlert.showWarningBox(
                        I18nUtil.get("template.alert.deleteFailed", "Delete Failed"),
                        I18nUtil.get("template.alert.deleteFailedMsg", "Failed to delete template."), MyFxAlert.NORMAL_WAIT);
                return;
            }

            // The id is captured before the async call because currentTemplate may change while
            // the delete runs.
            String templateId = currentTemplate.getTemplateId();
            AsyncTaskManager.getInstance().executeAsync(
                    () -> {
                        try {
                            return templateManager.deleteHtml(templateId);
                        } catch (Exception ex) {
                            log.warn("[Report] HTML 템플릿 삭제 중 예외 발생", ex);
                            // Exceptions count as an unsuccessful delete.
                            return false;
                        }
                    },
                    success -> {
                        if (closing) return; // 창 닫기 진행 중이면 UI 접근 방지
                        if (success) {
                            log.info("[Report] HTML 템플릿 삭제 성공: {}", templateId);
                            MyFxAlert.showWarningBox(
                                    I18nUtil.get("template.delete"),
                                    I18nUtil.get("template.alert.deleteSuccess", "Template deleted."), MyFxAlert.NORMAL_WAIT);
                            // 캐시에서 삭제된 템플릿 제거 후 현재 타입 재로드
                            loadedTemplatesByName.values().removeIf(
                                    t -> templateId.equals(t.getTemplateId()));
                            // After the deleted entries leave the cache, the editor resets to a
                            // new template and onTypeChanged reloads the list for the current
                            // type; when templates remain, the first one then replaces the blank
                            // template.
                            loadNewTemplate();
                            onTypeChanged(fxCmbType.getSelectionModel().getSelectedItem());
                        } else {
                            MyFxAlert.showWarningBox(
                                    I18nUtil.get("template.alert.deleteFailed", "Delete Failed"),
                                    I18nUtil.get("template.alert.deleteFailedMsg", "Failed to delete template."), MyFxAlert.NORMAL_WAIT);
                        }
                    }
            );
        }
    }

    /**
     * Close: WYSIWYG 에디터 창 닫기.
     * dirty 상태이면 저장 확인 다이얼로그를 표시합니다.
     */
    @FXML
    private void onClose() {
        // Asks only when dirty; choosing anything but OK keeps the window open with nothing torn
        // down.
        if (dirty) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
            confirm.initOwner(fxTfTemplateName.getScene().getWindow());
            confirm.setTitle(I18nUtil.get("wysiwyg.unsavedChanges", "Unsaved Changes"));
            confirm.setHeaderText(I18nUtil.get("wysiwyg.unsavedChangesMsg", "You have unsaved changes. Close without saving?"));
            Optional<ButtonType> result = confirm.showAndWait();
            if (result.isEmpty() || result.get() != ButtonType.OK) {
                return;
            }
        }
        // Set before teardown so result callbacks of list, save and delete tasks still running
        // return early.
        closing = true; // 콜백 실행 차단용 플래그 (save/delete/load 콜백에서 UI 접근 방지)
        webEngine.load("about:blank"); // WebView 콘텐츠 해제
        // Runs after the page is unloaded and deletes the extracted files when the page came from
        // a jar.
        cleanupExtractedResources(); // 임시 리소스 디렉토리 정리

        Stage stage = (Stage) fxTfTemplateName.getScene().getWindow();
        stage.close();
    }

    /**
     * Export: HTML/JSON 파일로 내보내기.
     */
    @FXML
    private void onExport() {
        // Collects first so the file reflects the controls and the live editor content even when
        // nothing was saved.
        HtmlReportTemplate template = collectFromUI();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(I18nUtil.get("template.export"));
        // The suggested file name is the template name with characters invalid on common file
        // systems replaced, e.g. A/B:C becomes A_B_C.html.
        fileChooser.setInitialFileName(sanitizeFileName(template.getName()) + ".html");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("HTML Files", "*.html"),
                new FileChooser.ExtensionFilter("JSON Files", "*.json")
        );

        Stage stage = (Stage) fxTfTemplateName.getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        if (file == null) return;

        try {
            String content;
            // The format follows the chosen file's suffix, not the selected filter, and the check
            // is case-sensitive: a name ending in .json receives the whole template as JSON, any
            // other name only the HTML body without paper settings or presets.
            if (file.getName().endsWith(".json")) {
                content = template.toJson();
            } else {
                // HTML export: 콘텐츠만 내보내기
                content = template.getHtmlContent();
            }
            // Written as UTF-8, replacing the content of an existing file.
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
            log.info("[Report] HTML 템플릿 Export 완료: {}", file.getName());
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.export"),
                    I18nUtil.get("template.alert.exportSuccess", "Template exported to:") + "\n" + file.getName(), MyFxAlert.NORMAL_WAIT);
        } catch (IOException e) {
            log.warn("[Report] HTML 템플릿 Export 실패", e);
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.exportFailed", "Export Failed"),
                    I18nUtil.get("template.alert.exportFailedMsg", "Failed to export template:") + "\n" + e.getMessage(), MyFxAlert.NORMAL_WAIT);
        }
    }

    /**
     * Import: HTML/JSON 파일에서 가져오기.
     */
    @FXML
    private void onImport() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(I18nUtil.get("template.import"));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("HTML Files", "*.html"),
                new FileChooser.ExtensionFilter("JSON Files", "*.json")
        );

        Stage stage = (Stage) fxTfTemplateName.getScene().getWindow();
        File file = fileChooser.showOpenDialog(stage);
        if (file == null) return;

        try {
            // 파일 크기 제한 (1MB)
            long fileSize = Files.size(file.toPath());
            // Files over 1 MiB (1,048,576 bytes) are refused; the size in whole KiB goes into the
            // message, e.g. 2,000,000 bytes reports 1953.
            if (fileSize > 1_048_576) {
                MyFxAlert.showWarningBox(
                        I18nUtil.get("template.alert.importFailed", "Import Failed"),
                        I18nUtil.get("template.alert.fileTooLarge", fileSize / 1024), MyFxAlert.NORMAL_WAIT);
                return;
            }

            String fileContent = Files.readString(file.toPath(), StandardCharsets.UTF_8);

            // A name ending in .json is read as a whole template; any other file is treated as raw
            // HTML for the editor body only.
            if (file.getName().endsWith(".json")) {
                HtmlReportTemplate imported = HtmlReportTemplate.fromJson(fileContent);
                if (imported == null) {
                    MyFxAlert.showWarningBox(
                            I18nUtil.get("template.alert.importFailed", "Import Failed"),
                            I18nUtil.get("template.alert.invalidFormat", "Invalid template file format."), MyFxAlert.NORMAL_WAIT);
                    return;
                }
                // The id is cleared so the import counts as a new, unsaved template.
                imported.setTemplateId(null); // 새 템플릿으로 import (ID 제거)
                loadTemplateToUI(imported);
                // Set after loadTemplateToUI, which clears dirty, so the import counts as an
                // unsaved change.
                dirty = true;
                log.info("[Report] HTML 템플릿 Import 완료 (JSON): {} (from {})", imported.getName(), file.getName());
            } else {
                // HTML 콘텐츠만 에디터에 로드
                loadContentToEditor(fileContent);
                // Only the editor body changes on this path; name, institution, paper settings and
                // presets keep their current values.
                dirty = true;
                log.info("[Report] HTML 콘텐츠 Import 완료: {}", file.getName());
            }

            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.import"),
                    I18nUtil.get("template.alert.importSuccess", file.getName()), MyFxAlert.NORMAL_WAIT);

        } catch (IOException e) {
            log.warn("[Report] HTML 템플릿 Import 실패 - IO", e);
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.importFailed", "Import Failed"),
                    I18nUtil.get("template.alert.readFailed", "Failed to read template file:") + "\n" + e.getMessage(), MyFxAlert.NORMAL_WAIT);
        } catch (Exception e) {
            // Runtime exceptions from parsing or loading the file end up here and are reported as
            // an invalid file.
            log.warn("[Report] HTML 템플릿 Import 실패 - 파싱", e);
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.importFailed", "Import Failed"),
                    I18nUtil.get("template.alert.invalidFile", "Invalid template file:") + "\n" + e.getMessage(), MyFxAlert.NORMAL_WAIT);
        }
    }

    /**
     * PDF Preview: 샘플 데이터로 변수를 치환한 HTML을 용지 설정에 맞춰 팝업으로 미리보기.
     */
    @FXML
    private void onPreview() {
        // Collects first so the preview shows the live editor content and control values, then
        // substitutes sample data, wraps the result in a page and shows it in the popup.
        HtmlReportTemplate template = collectFromUI();

        // 편집기 전체 내용을 직접 사용해 미리보기
        String htmlContent = template.getHtmlContent();
        if (htmlContent == null || htmlContent.isBlank()) {
            MyFxAlert.showWarningBox(
                    I18nUtil.get("wysiwyg.pdfPreview", "PDF Preview"),
                    I18nUtil.get("wysiwyg.preview.emptyContent", "Editor content is empty. Nothing to preview."), MyFxAlert.NORMAL_WAIT);
            return;
        }

        // 1. 변수 치환 (현재 타입의 샘플 데이터 사용)
        String reportType = fxCmbType.getSelectionModel().getSelectedItem();
        // Sample values come from the selected type, or General when none is selected; a non-blank
        // institution, trimmed, replaces the sample hospital_name.
        TemplateVariableResolver resolver = TemplateVariableResolver.createSampleResolver(
                reportType != null ? reportType : "General");
        if (fxTfInstitution.getText() != null && !fxTfInstitution.getText().isBlank()) {
            resolver.put("hospital_name", fxTfInstitution.getText().trim());
        }

        String resolvedHtml = resolver.resolveForHtml(htmlContent);

        // 2. 용지 설정 반영 (변수 치환 후 CSS 스타일 래핑)
        HtmlReportTemplate.PaperConfig paper = template.getPaper();
        String fullHtml = buildPreviewHtml(resolvedHtml, paper);

        // 3. 팝업 Stage로 미리보기 표시
        showPreviewPopup(fullHtml);
    }

    /**
     * 미리보기용 완전한 HTML 문서를 생성합니다.
     *
     * <p>CSS @page 규칙과 여백을 적용하여 실제 PDF와 유사하게 렌더링합니다.</p>
     */
    private String buildPreviewHtml(String bodyHtml, HtmlReportTemplate.PaperConfig paper) {
        // Any paper size other than A4, ignoring case, including LETTER, uses Letter dimensions of
        // 215.9 by 279.4 mm.
        String paperWidth = "A4".equalsIgnoreCase(paper.getPaperSize()) ? "210mm" : "215.9mm";
        String paperHeight = "A4".equalsIgnoreCase(paper.getPaperSize()) ? "297mm" : "279.4mm";

        // header/footer 섹션 추출 (data-section 속성으로 식별)
        String headerHtml = extractPreviewSection(bodyHtml, "header");
        String footerHtml = extractPreviewSection(bodyHtml, "footer");
        // Header and footer are taken out of the body and re-inserted as absolutely positioned
        // blocks, so the first of each appears once at the page edges instead of in the flow; the
        // rest of the body keeps its order.
        String cleanBody = removePreviewSections(bodyHtml, "header", "footer");

        boolean hasHeader = headerHtml != null && !headerHtml.isBlank();
        boolean hasFooter = footerHtml != null && !footerHtml.isBlank();
        boolean showBorder = paper.isShowPageBorder();

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset='UTF-8'>\n");
        sb.append("<style>\n");
        sb.append("  @page { size: ").append(paperWidth).append(" ").append(paperHeight).append("; }\n");
        sb.append("  .page-container {\n");
        sb.append("    width: 100%;\n");
        // min-height makes the container at least one sheet tall, so a footer pinned to its bottom
        // sits at the sheet's lower edge even for short content.
        sb.append("    min-height: ").append(paperHeight).append(";\n");
        sb.append("    margin: 0 auto;\n");
        // 여백: 용지 설정의 상/우/하/좌 여백을 padding으로 적용
        sb.append("    padding: ").append(paper.getMarginTop()).append("mm ");
        // CSS shorthand order is top, right, bottom, left, so with the default settings the
        // padding reads 25, 30, 35 and 30 mm.
        sb.append(paper.getMarginRight()).append("mm ");
        sb.append(paper.getMarginBottom()).append("mm ");
        sb.append(paper.getMarginLeft()).append("mm;\n");
        sb.append("    box-sizing: border-box;\n");
        sb.append("    position: relative;\n");
        sb.append("    background: white;\n");
        sb.append("    font-family: '").append(paper.getFontFamily()).append("', sans-serif;\n");
        sb.append("    font-size: ").append(paper.getFontSize()).append("pt;\n");
        if (showBorder) {
            sb.append("    border: 1px solid #333;\n");
        }
        sb.append("  }\n");
        sb.append("  body { margin: 0; padding: 0; background: white; }\n");
        // header/footer는 page-container 안에서 absolute 위치로 배치
        if (hasHeader) {
            sb.append("  .preview-header {\n");
            sb.append("    position: absolute; top: 0; left: 0; right: 0;\n");
            sb.append("    padding: 4mm ").append(paper.getMarginLeft()).append("mm 0 ");
            sb.append(paper.getMarginRight()).append("mm;\n");
            sb.append("  }\n");
        }
        if (hasFooter) {
            sb.append("  .preview-footer {\n");
            sb.append("    position: absolute; bottom: 0; left: 0; right: 0;\n");
            sb.append("    padding: 0 ").append(paper.getMarginLeft()).append("mm 4mm ");
            sb.append(paper.getMarginRight()).append("mm;\n");
            sb.append("  }\n");
        }
        sb.append("  .template-var { background-color: #e8f4fd; border-radius: 3px; padding: 1px 3px; }\n");
        sb.append("  table { border-collapse: collapse; width: 100%; }\n");
        sb.append("  td, th { border: 1px solid #ddd; padding: 6px 8px; }\n");
        sb.append("  h3 { margin-top: 16px; margin-bottom: 8px; }\n");
        sb.append("  p { margin: 1px 0; }\n");
        sb.append("</style>\n");
        sb.append("</head><body>\n");
        sb.append("<div class=\"page-container\">\n");

        if (hasHeader) {
            sb.append("  <div class=\"preview-header\">").append(headerHtml).append("</div>\n");
        }
        if (hasFooter) {
            sb.append("  <div class=\"preview-footer\">").append(footerHtml).append("</div>\n");
        }
        sb.append(cleanBody);
        sb.append("\n</div>\n");
        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * HTML에서 특정 data-section 속성의 section 콘텐츠를 추출합니다.
     *
     * @param html         원본 HTML
     * @param sectionName  섹션 이름 (e.g. "header", "footer")
     * @return 섹션 콘텐츠 HTML (없으면 null)
     */
    private String extractPreviewSection(String html, String sectionName) {
        // Matches a section tag whose data-section equals the given name in double quotes, with
        // DOTALL so content may span lines and a lazy group that stops at the first closing
        // section tag; only the first match's inner HTML is returned, so a nested section would be
        // cut at its inner closing tag.
        java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                "<section[^>]*\\bdata-section\\s*=\\s*\"" + sectionName + "\"[^>]*>(.*?)</section>",
                java.util.regex.Pattern.DOTALL);
        java.util.regex.Matcher matcher = pattern.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * HTML에서 특정 data-section 속성의 section 요소를 제거합니다.
     *
     * @param html            원본 HTML
     * @param sectionNames    제거할 섹션 이름 배열
     * @return 지정된 섹션이 제거된 HTML
     */
    private String removePreviewSections(String html, String... sectionNames) {
        String result = html;
        for (String name : sectionNames) {
            // Removes every matching section plus any following whitespace and one optional br
            // element, which is how inserted header sections end; the name is quoted so it matches
            // literally, and header is removed before footer.
            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(
                    "<section[^>]*\\bdata-section\\s*=\\s*\"" + java.util.regex.Pattern.quote(name) + "\"[^>]*>.*?</section>\\s*(?:<br\\s*/?>)?",
                    java.util.regex.Pattern.DOTALL);
            result = pattern.matcher(result).replaceAll("");
        }
        return result;
    }

    /**
     * PDF 미리보기 팝업 Stage를 표시합니다 (에디터 위에 플로팅).
     *
     * <p>Stage 수명:</p>
     * <ul>
     *   <li>첫 호출: 팝업 생성 → 표시</li>
     *   <li>열려 있는 동안 호출: 기존 팝업 내 WebView 내용만 교체 → 앞으로 가져옴</li>
     *   <li>사용자가 창을 닫음: WebView 해제 후 참조 정리 (다음 호출 시 새 Stage 생성)</li>
     * </ul>
     *
     * @param html  표시할 완전한 HTML 문서
     */
    private void showPreviewPopup(String html) {
        // 이미 열려 있으면 WebView 내용만 교체 후 앞으로 가져옴
        if (previewStage != null && previewStage.isShowing()) {
            // An open popup is reused: only its page is replaced and the window raised, keeping
            // any size or position the user gave it.
            previewWebView.getEngine().loadContent(html, "text/html");
            previewStage.toFront();
            return;
        }

        // 첫 표시: Stage 생성, WebView 설정, 내용 로드, 표시
        previewStage = new Stage();
        previewStage.setTitle(I18nUtil.get("wysiwyg.pdfPreview", "PDF Preview"));
        // 부모 창 지정
        previewStage.initOwner(fxTfTemplateName.getScene().getWindow());

        previewWebView = new WebView();

        previewWebView.getEngine().loadContent(html, "text/html");

        // Stage 닫힘 핸들러: WebView 콘텐츠 해제, 참조 정리 (재표시 시 새 Stage 생성)
        previewStage.setOnHidden(e -> {
            // Clearing both references on hide makes the next preview build a fresh stage instead
            // of reusing a closed one.
            previewWebView.getEngine().load("about:blank"); // WebView 콘텐츠 해제
            previewWebView = null;
            previewStage = null;
        });

        // 용지 크기에 맞는 세로/가로 비율 계산 (A4: 297/210, Letter: 279.4/215.9)
        HtmlReportTemplate.PaperConfig paper = currentTemplate != null
                ? currentTemplate.getPaper() : new HtmlReportTemplate.PaperConfig();
        // The size comes from currentTemplate, which onPreview has just refreshed through
        // collectFromUI.
        boolean isA4 = "A4".equalsIgnoreCase(paper.getPaperSize());
        double ratio = isA4 ? 297.0 / 210.0 : 279.4 / 215.9; // height / width
        double initWidth = 620.0;
        // Only the aspect ratio follows the paper: a width of 620 gives a height of about 877 for
        // A4 and about 802 for Letter.
        double initHeight = initWidth * ratio;

        VBox root = new VBox(previewWebView);
        // The WebView grows with the window when it is resized.
        javafx.scene.layout.VBox.setVgrow(previewWebView, javafx.scene.layout.Priority.ALWAYS);
        Scene scene = new Scene(root, initWidth, initHeight);
        previewStage.setScene(scene);
        previewStage.show();
    }

    // ========================================================================
    // Preset 관리 핸들러
    // ========================================================================

    /**
     * Add Category: 설정 패널에서 새 카테고리 추가.
     */
    @FXML
    private void onAddCategory() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.initOwner(fxTfTemplateName.getScene().getWindow());
        dialog.setTitle(I18nUtil.get("template.preset.addCategoryTitle", "Add Preset Category"));
        dialog.setHeaderText(null);
        dialog.setContentText(I18nUtil.get("template.preset.enterCategoryName", "Enter category name:"));

        dialog.showAndWait().ifPresent(name -> {
            // Names become keys by trimming, lowercasing with the root locale and turning spaces
            // into underscores, e.g. My Notes with surrounding spaces becomes my_notes; an empty
            // result is ignored and an existing key is refused.
            String key = name.trim().toLowerCase(Locale.ROOT).replace(" ", "_");
            if (key.isEmpty()) return;
            if (presetsByCategory.containsKey(key)) {
                MyFxAlert.showWarningBox(
                        I18nUtil.get("template.preset.categoryExists", "Category already exists."),
                        I18nUtil.get("template.preset.categoryExists", "Category already exists."), MyFxAlert.NORMAL_WAIT);
                return;
            }
            // New categories start empty, so they appear in the settings panel but not in the
            // Insert Preset menu until they get an entry.
            presetsByCategory.put(key, new ArrayList<>());
            rebuildPresetCategoriesUI();
            buildPresetMenu();
        });
    }

    /**
     * Delete Category: 지정된 카테고리 삭제.
     * @param categoryKey 삭제할 카테고리 키
     */
    private void onDeleteCategory(String categoryKey) {
        // The two fixed categories are refused here as well as by the missing X button, so
        // deletion stays blocked even if this is reached another way.
        if ("findings".equals(categoryKey) || "conclusions".equals(categoryKey)) {
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.preset.defaultCategoryWarning", "Default categories cannot be deleted."),
                    I18nUtil.get("template.preset.defaultCategoryWarning", "Default categories cannot be deleted."), MyFxAlert.NORMAL_WAIT);
            return;
        }

        String msg = String.format(I18nUtil.get("template.preset.deleteCategoryConfirm",
                "Delete category '%s' and all its presets?"), categoryKey);
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.initOwner(fxTfTemplateName.getScene().getWindow());
        confirm.setTitle(I18nUtil.get("template.preset.deleteCategoryTitle", "Delete Category"));
        confirm.setHeaderText(null);
        confirm.setContentText(msg);
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Removing the category discards all its presets from the working state; the change
            // reaches the server only with the next save.
            presetsByCategory.remove(categoryKey);
            rebuildPresetCategoriesUI();
            buildPresetMenu();
        }
    }

    /**
     * 설정 패널에 프리셋 카테고리 목록을 다시 그립니다.
     * 기본 카테고리(findings, conclusions)는 삭제 불가.
     */
    private void rebuildPresetCategoriesUI() {
        // Rebuilt from scratch after every preset change, so list selections are lost and each
        // button handler captures the category key of its own box.
        fxVboxPresetCategories.getChildren().clear();

        // Keys are copied first so the loop walks a fixed list even though handlers created inside
        // it later change the map.
        List<String> keys = new ArrayList<>(presetsByCategory.keySet());
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            List<HtmlReportTemplate.PresetEntry> presets = presetsByCategory.get(key);

            String display = key.isEmpty() ? "(unnamed)" :
                    key.substring(0, 1).toUpperCase() + key.substring(1).replace("_", " ");

            // 카테고리 헤더 (라벨 + 삭제 버튼)
            Label lbl = new Label(display);
            lbl.setStyle("-fx-font-weight: bold;");

            HBox headerBox = new HBox(8);
            headerBox.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            headerBox.getChildren().add(lbl);

            // 기본 카테고리가 아닌 경우만 삭제 버튼 표시
            if (!"findings".equals(key) && !"conclusions".equals(key)) {
                Button deleteBtn = new Button("X");
                deleteBtn.setStyle("-fx-font-size: 9; -fx-padding: 1 4 1 4;");
                deleteBtn.setOnAction(e -> onDeleteCategory(key));
                headerBox.getChildren().add(deleteBtn);
            }

            // 프리셋 리스트
            ListView<String> listView = new ListView<>();
            listView.setPrefHeight(80);
            List<String> names = new ArrayList<>();
            for (HtmlReportTemplate.PresetEntry pe : presets) {
                String label = pe.getName();
                // A preset's own category text is shown after its name in brackets, e.g. Normal
                // [left], separate from the panel category it belongs to.
                if (pe.getCategory() != null && !pe.getCategory().isBlank()) {
                    label += " [" + pe.getCategory() + "]";
                }
                names.add(label);
            }
            listView.setItems(FXCollections.observableArrayList(names));
            final String catKey = key;
            // Records the last clicked list and row in selectedPresetCategory and
            // selectedPresetIndex; the buttons below read their own list's selection directly.
            listView.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> {
                selectedPresetCategory = catKey;
                selectedPresetIndex = newVal != null ? newVal.intValue() : -1;
            });

            // Add 버튼 -> 프리셋 편집 다이얼로그
            Button addBtn = new Button(I18nUtil.get("template.add", "Add"));
            // Mnemonic parsing is off so an underscore in a translated label is shown as written
            // instead of marking a shortcut key.
            addBtn.setMnemonicParsing(false);
            addBtn.setOnAction(e -> showPresetEditDialog(null, newEntry -> {
                // computeIfAbsent recreates the category if it is no longer in the map when the
                // dialog closes.
                presetsByCategory.computeIfAbsent(catKey, k -> new ArrayList<>()).add(newEntry);
                rebuildPresetCategoriesUI();
                buildPresetMenu();
            }));

            // Edit 버튼
            Button editBtn = new Button(I18nUtil.get("template.edit", "Edit"));
            editBtn.setMnemonicParsing(false);
            editBtn.setOnAction(e -> {
                int idx = listView.getSelectionModel().getSelectedIndex();
                if (idx < 0) return;
                List<HtmlReportTemplate.PresetEntry> entries = presetsByCategory.get(catKey);
                // The bounds check guards against a selection index that does not fit the
                // category's current list.
                if (entries != null && idx < entries.size()) {
                    showPresetEditDialog(entries.get(idx), updated -> {
                        // The edited entry replaces the old one at the same position instead of
                        // changing it in place, so entry objects shared with the loaded template
                        // stay untouched.
                        entries.set(idx, updated);
                        rebuildPresetCategoriesUI();
                        buildPresetMenu();
                    });
                }
            });

            // Delete 버튼
            Button delBtn = new Button(I18nUtil.get("template.delete", "Delete"));
            delBtn.setMnemonicParsing(false);
            delBtn.setOnAction(e -> {
                int idx = listView.getSelectionModel().getSelectedIndex();
                if (idx < 0) return;
                List<HtmlReportTemplate.PresetEntry> entries = presetsByCategory.get(catKey);
                if (entries != null && idx < entries.size()) {
                    entries.remove(idx);
                    rebuildPresetCategoriesUI();
                    buildPresetMenu();
                }
            });

            HBox btnBox = new HBox(6);
            btnBox.getChildren().addAll(addBtn, editBtn, delBtn);

            VBox categoryBox = new VBox(4);
            categoryBox.getChildren().addAll(headerBox, listView, btnBox);
            categoryBox.setPadding(new Insets(0, 0, 6, 0));

            fxVboxPresetCategories.getChildren().add(categoryBox);
        }
    }

    /**
     * 프리셋 추가/편집 다이얼로그를 표시합니다.
     *
     * @param existing 기존 프리셋 (신규 등록 시 null)
     * @param onSave   저장 시 콜백 (프리셋 엔트리 전달)
     */
    private void showPresetEditDialog(HtmlReportTemplate.PresetEntry existing,
                                      java.util.function.Consumer<HtmlReportTemplate.PresetEntry> onSave) {
        Dialog<HtmlReportTemplate.PresetEntry> dialog = new Dialog<>();
        dialog.initOwner(fxTfTemplateName.getScene().getWindow());
        dialog.setTitle(existing == null ? I18nUtil.get("template.preset.addTitle", "Add Preset") : I18nUtil.get("template.preset.editTitle", "Edit Preset"));
        dialog.setHeaderText(null);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        TextField nameField = new TextField(existing != null ? existing.getName() : "");
        nameField.setPromptText(I18nUtil.get("template.preset.namePlaceholder", "Preset name"));

        TextField categoryField = new TextField(existing != null ? existing.getCategory() : "");
        categoryField.setPromptText(I18nUtil.get("template.preset.categoryPlaceholder", "Category (optional)"));

        TextArea textArea = new TextArea(existing != null ? existing.getText() : "");
        textArea.setPromptText(I18nUtil.get("template.preset.textPlaceholder", "Preset text (supports {{variables}})"));
        textArea.setPrefRowCount(6);

        // 변수 삽입 드롭다운 버튼 (현재 리포트 타입에 맞는 변수 목록)
        MenuButton varBtn = new MenuButton(I18nUtil.get("wysiwyg.insertVariable", "Insert Variable"));
        varBtn.setStyle("-fx-font-size: 11px;");
        // Variable choices follow the selected report type, or General when none is selected, like
        // the toolbar's Insert Variable menu.
        String reportType = fxCmbType.getValue() != null ? fxCmbType.getValue() : "General";
        Map<String, String> vars = TemplateVariableResolver.getVariableDescriptions(reportType);
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            String varTag = "{{" + entry.getKey() + "}}";
            MenuItem mi = new MenuItem(entry.getValue() + "  " + varTag);
            mi.setOnAction(ev -> {
                // 커서 위치에 변수 태그 삽입
                int pos = textArea.getCaretPosition();
                textArea.insertText(pos, varTag);
                textArea.requestFocus();
                textArea.positionCaret(pos + varTag.length());
            });
            varBtn.getItems().add(mi);
        }

        grid.add(new Label(I18nUtil.get("template.preset.name", "Name:")), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label(I18nUtil.get("template.preset.category", "Category:")), 0, 1);
        grid.add(categoryField, 1, 1);
        grid.add(varBtn, 1, 2);
        grid.add(new Label(I18nUtil.get("template.preset.text", "Text:")), 0, 3);
        grid.add(textArea, 1, 3);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // OK with a blank name yields null, which closes the dialog without calling onSave, so
        // such an entry is dropped without a warning; name and category are trimmed, the text is
        // kept as typed.
        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                String name = nameField.getText().trim();
                if (name.isEmpty()) return null;
                HtmlReportTemplate.PresetEntry entry = new HtmlReportTemplate.PresetEntry(
                        name, categoryField.getText().trim(), textArea.getText());
                return entry;
            }
            return null;
        });

        Optional<HtmlReportTemplate.PresetEntry> result = dialog.showAndWait();
        result.ifPresent(onSave);
    }

    // ========================================================================
    // Validation / Helpers
    // ========================================================================

    /**
     * 입력값 유효성을 검증합니다.
     *
     * @return 유효하면 true
     */
    private boolean validateInput() {
        // Checks run in a fixed order (name, institution, type) and stop at the first problem,
        // moving focus to the offending text field where there is one.
        if (fxTfTemplateName.getText() == null || fxTfTemplateName.getText().isBlank()) {
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.validation", "Validation"),
                    I18nUtil.get("template.alert.nameRequired", "Template name is required."), MyFxAlert.NORMAL_WAIT);
            fxTfTemplateName.requestFocus();
            return false;
        }
        if (fxTfInstitution.getText() == null || fxTfInstitution.getText().isBlank()) {
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.validation", "Validation"),
                    I18nUtil.get("template.alert.institutionRequired", "Institution name is required."), MyFxAlert.NORMAL_WAIT);
            fxTfInstitution.requestFocus();
            return false;
        }
        if (fxCmbType.getSelectionModel().getSelectedItem() == null) {
            MyFxAlert.showWarningBox(
                    I18nUtil.get("template.alert.validation", "Validation"),
                    I18nUtil.get("template.alert.typeRequired", "Report type must be selected."), MyFxAlert.NORMAL_WAIT);
            return false;
        }
        return true;
    }

    /**
     * 파일명으로 사용할 수 없는 문자를 '_'로 바꿉니다.
     *
     * @param name 원본 문자열
     * @return 안전한 파일명
     */
    private String sanitizeFileName(String name) {
        if (name == null || name.isBlank()) return "template";
        // Replaces the nine characters backslash, slash, colon, asterisk, question mark, double
        // quote, less-than, greater-than and pipe with underscores, then trims; a null or blank
        // name becomes template.
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    }

    /**
     * 에러 메시지를 표시합니다.
     *
     * @param message 에러 메시지
     */
    private void showError(String message) {
        MyFxAlert.showWarningBox(
                I18nUtil.get("template.alert.error", "Error"),
                message, MyFxAlert.NORMAL_WAIT);
    }

    /**
     * HTML 이스케이프 (프리셋 텍스트 삽입 시 사용).
     *
     * @param text 원본 텍스트
     * @return HTML 엔터티가 적용된 텍스트
     */
    private String escapeHtml(String text) {
        if (text == null) return "";
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped again, e.g. x < y & z becomes x &lt; y &amp; z, and each newline becomes a br
        // element.
        return text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("\n", "<br/>");
    }

    // ========================================================================
    // JavaScript Bridge (TinyMCE -> JavaFX)
    // ========================================================================

    /**
     * TinyMCE 에디터(JavaScript)에서 JavaFX로 콜백하기 위한 브릿지 클래스.
     *
     * <p>WebEngine에 "javaBridge"라는 이름으로 주입됩니다.</p>
     * <p>JavaScript에서 {@code javaBridge.onReady()}, {@code javaBridge.onContentChanged()} 등을 호출합니다.</p>
     *
     * <p>UI 상태 변경은 {@link Platform#runLater}로 JavaFX Application Thread에서 실행합니다.</p>
     */
    public class JavaBridge {

        /**
         * TinyMCE 에디터 초기화 완료 시 호출됩니다.
         *
         * <p>editorReady 플래그를 설정하고 현재 템플릿을 에디터에 로드합니다.</p>
         */
        public void onReady() {
            // JavaBridge and its methods are public so that script on the page can call them. The
            // call comes from the page, so the ready flag and the template load are posted to the
            // JavaFX Application Thread, and a failing load is logged there instead of
            // propagating.
            Platform.runLater(() -> {
                editorReady = true;
                log.debug("[Report] WYSIWYG 에디터 준비 완료");
                try {
                    loadCurrentTemplate();
                } catch (Exception e) {
                    log.error("[Report] 템플릿 로드 실패 (에디터 초기화 단계)", e);
                }
            });
        }

        /**
         * 에디터 콘텐츠가 변경되었을 때 호출됩니다.
         * dirty 플래그를 설정합니다.
         */
        public void onContentChanged() {
            // Only flags the template dirty; the content itself is read later through
            // getContentFromEditor.
            Platform.runLater(() -> {
                dirty = true;
            });
        }

        /**
         * TinyMCE에서 로그 메시지를 전달할 때 호출됩니다.
         *
         * @param msg  로그 메시지
         */
        public void log(String msg) {
            log.debug("[TinyMCE] {}", msg);
        }

    }
}
