package elbelor.rpt;

import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.cmn.Enums;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTML 리포트 렌더러 - HTML 템플릿을 PDF로 변환
 *
 * <p>RMItem 데이터를 HTML 템플릿의 data-fill 위치에 동적으로 주입하고
 * OpenHTMLToPDF를 사용하여 PDF를 생성한다. 한글 및 다국어 폰트를 지원한다.</p>
 */
public class HtmlReportRenderer {
    private static final Logger log = LoggerFactory.getLogger(HtmlReportRenderer.class);

    // 렌더링 라이브러리의 불필요한 경고 로그 억제
    static {
        // This runs once at class load and raises java.util.logging thresholds for the rendering
        // libraries, so only SEVERE messages get through.
        java.util.logging.Logger.getLogger("com.openhtmltopdf").setLevel(java.util.logging.Level.SEVERE);
        java.util.logging.Logger.getLogger("org.apache.fontbox").setLevel(java.util.logging.Level.SEVERE);
        java.util.logging.Logger.getLogger("org.apache.pdfbox").setLevel(java.util.logging.Level.SEVERE);
    }

    // data-fill 마커를 감지하는 정규식
    // 새 마커: <div data-fill="name"> ... <!-- /data-fill -->
    // 레거시 마커: <div data-fill="name">content</div>
    // 새 마커 패턴을 먼저 시도하고, 매칭 안되면 레거시 패턴 사용
    private static final Pattern DATA_FILL_PATTERN =
            Pattern.compile("(<div[^>]*\\bdata-fill\\s*=\\s*\"([^\"]+)\"[^>]*>)((?:(?!<div[^>]*\\bdata-fill\\s*=).)*?)(<!--\\s*/data-fill\\s*-->)", Pattern.DOTALL);
    private static final Pattern LEGACY_DATA_FILL_PATTERN =
            Pattern.compile("(<div[^>]*\\bdata-fill\\s*=\\s*\"([^\"]+)\"[^>]*>)(.*?)(</div>)", Pattern.DOTALL);

    // 헤더/푸터 섹션 추출용 정규식: <section data-section="header">content</section>
    private static final Pattern SECTION_PATTERN =
            Pattern.compile("<section[^>]*\\bdata-section\\s*=\\s*\"(header|footer)\"[^>]*>(.*?)</section>", Pattern.DOTALL);

    /**
     * HTML 템플릿 섹션 이름 → RMItem 섹션 이름 매핑.
     * HTML 템플릿에서 사용하는 group 이름이 RMItem의 실제 item_name과 다를 때 이 테이블로 매핑한다.
     *
     * 예: HTML 템플릿의 group "reading_content"가 RMItem의 실제 섹션 이름은 "reading"일 때,
     *     alias Map에서 "reading_content" → "reading" 매핑.
     */
    private static final Map<String, List<String>> DATA_FILL_ALIASES;
    static {
        Map<String, List<String>> m = new HashMap<>();
        // HTML 템플릿 group명 → RMItem 실제 item_name (복수 가능, 앞에서부터 순서대로 검색)
        m.put("reading_content",      List.of("reading"));
        m.put("conclusion_content",   List.of("conclusion", "comments", "comment"));
        m.put("findings_content",     List.of("finding"));
        m.put("clinical_images",      List.of("image", "imagecontainer"));
        m.put("patient_info_content", List.of("patientinfo", "headercontainer"));
        m.put("exam_info_content",    List.of("studynameinfo"));
        // Map.copyOf makes the table unmodifiable after the static block finishes.
        DATA_FILL_ALIASES = Map.copyOf(m);
    }

    /**
     * data-fill 섹션 단위 skip 매핑 (자식 item_name 소문자 기준).
     *   findings_content  → <FindingLabel>
     *   conclusion_content → <CommentLabel>
     */
    private static final Map<String, List<String>> DATA_FILL_SKIP_CHILDREN;
    static {
        Map<String, List<String>> m = new HashMap<>();
        m.put("findings_content",   List.of("findinglabel"));
        m.put("conclusion_content", List.of("commentlabel"));
        DATA_FILL_SKIP_CHILDREN = Map.copyOf(m);
    }

    private static final List<String> COMPOSITION_SKIP_CHILDREN = List.of("breastcompositions");

    /**
     * data-fill 섹션 이름 → Preset 카테고리 매핑.
     * RMItem에 해당 섹션이 없을 때 기본 프리셋 텍스트를 자동 삽입한다.
     */
    private static final Map<String, String> DATA_FILL_TO_PRESET_CATEGORY;
    static {
        Map<String, String> m = new HashMap<>();
        // reading_content and findings_content share the same "findings" preset category.
        m.put("reading_content",    "findings");
        m.put("findings_content",   "findings");
        m.put("conclusion_content", "conclusions");
        DATA_FILL_TO_PRESET_CATEGORY = Map.copyOf(m);
    }

    // ========== 여백 처리 관련 상수 ==========

    /** header 섹션이 존재할 때 강제 적용되는 최소 상단 여백 (mm) */
    private static final float RUNNING_HEADER_MIN_MARGIN_MM = 20.0f;
    /** footer 섹션이 존재할 때 강제 적용되는 최소 하단 여백 (mm) */
    private static final float RUNNING_FOOTER_MIN_MARGIN_MM = 18.0f;

    // ========== 용지 크기 상수 (mm) ==========

    private static final float A4_WIDTH_MM = 210.0f;
    private static final float A4_HEIGHT_MM = 297.0f;
    private static final float LETTER_WIDTH_MM = 215.9f;
    private static final float LETTER_HEIGHT_MM = 279.4f;

    // ========== 폰트 경로 ==========

    private static final String FONT_NANUM_GOTHIC = "/font/NanumGothic.ttf";
    private static final String FONT_NANUM_GOTHIC_BOLD = "/font/NanumGothicBold.ttf";
    private static final String FONT_NANUM_MYEONGJO = "/font/NanumMyeongjo.ttf";
    private static final String FONT_MALGUN_GOTHIC = "/font/MalgunGothic.ttf";
    private static final String FONT_NOTO_SANS_JP = "/font/NotoSansJP-Regular.ttf";
    private static final String FONT_NOTO_SANS_JP_BOLD = "/font/NotoSansJP-Bold.ttf";
    private static final String FONT_NOTO_SANS_SC = "/font/NotoSansSC-Regular.ttf";
    private static final String FONT_NOTO_SANS_SC_BOLD = "/font/NotoSansSC-Bold.ttf";

    // ========== 워터마크 상수 ==========

    private static final float WATERMARK_FONT_SIZE = 10.0f;
    private static final float WATERMARK_MARGIN = 30.0f;
    private static final String CERT_VERIFIED_TEXT = "This document is digitally signed.";
    private static final String CERT_DOCTORED_TEXT = "Verify digital signature failed.";

    /** void 요소 목록: XHTML에서 자식 요소를 가질 수 없는 HTML5 요소 */
    private static final String VOID_ELEMENTS_PATTERN =
            "br|hr|img|input|meta|link|col|area|base|embed|source|track|wbr";

    /** mm → PDFBox 캔버스 포인트(pt) 변환 계수 (1mm = 72/25.4 pt ≒ 2.83465 pt) */
    private static final float MM_TO_PT = 2.8346457f;

    /** 페이지 테두리 설정 */
    private static final float PAGE_BORDER_LINE_WIDTH = 0.75f;
    private static final float PAGE_BORDER_COLOR = 0.2f;
    /** 여백 경계선과 페이지 테두리 사이 간격 (mm) */
    private static final float PAGE_BORDER_PADDING_MM = 3.0f;

    /**
     * HTML 템플릿과 RMItem 데이터를 결합하여 PDF를 생성한다.
     *
     * @param template      로드된 HTML 템플릿 (null이면 실패)
     * @param reportData    리포트 본문 데이터 (null이면 정적 콘텐츠만 사용)
     * @param resolver      변수 치환기 (null이면 미치환)
     * @param outputPath    출력 PDF 경로
     * @param certification 전자 서명 상태 (null이면 uncertified)
     * @return 생성 성공 여부
     */
    public boolean renderToPdf(HtmlReportTemplate template, RMItem reportData,
                                TemplateVariableResolver resolver, String outputPath,
                                Enums.DigitalCertification certification) {
        if (template == null) {
            log.warn("[Report] renderToPdf: template이 null");
            return false;
        }
        if (outputPath == null || outputPath.isBlank()) {
            log.warn("[Report] renderToPdf: outputPath가 비어있음");
            return false;
        }

        try {
            // 출력 디렉토리 생성
            Path outputFile = Path.of(outputPath);
            // A bare file name has no parent, and the working directory is then used.
            if (outputFile.getParent() != null) {
                Files.createDirectories(outputFile.getParent());
            }

            // 1. HTML 콘텐츠 준비
            String htmlContent = template.getHtmlContent();
            if (htmlContent == null) {
                htmlContent = "";
            }

            // 2. data-fill 마커에 RMItem 데이터 주입 (동적 값 치환)
            if (reportData != null) {
                // Data is injected before variable substitution, so placeholders inside RMItem
                // HTML and preset text are resolved too.
                htmlContent = injectDynamicData(htmlContent, reportData, template);
            }

            // 3. 변수 치환
            if (resolver != null) {
                htmlContent = resolver.resolveForHtml(htmlContent);
            }

            // 3.5 연속 빈 <p> 블록 압축
            htmlContent = collapseBlankParagraphs(htmlContent);

            // 4. 용지 설정 + 페이지 여백 + @page CSS 적용
            HtmlReportTemplate.PaperConfig paper = template.getPaper();
            String fullHtml = wrapAsFullDocument(htmlContent, paper);

            // 5. PDF 생성 (디지털 서명 / 페이지 테두리 포스트프로세스 필요 시 임시 파일 사용)
            Enums.DigitalCertification cert = certification != null ? certification : Enums.DigitalCertification.uncertified;
            // Only verified and doctored get a watermark. Null is treated as uncertified.
            boolean needsWatermark = (cert == Enums.DigitalCertification.verified || cert == Enums.DigitalCertification.doctored);
            boolean needsPageBorder = (paper != null && paper.isShowPageBorder());
            boolean needsPostProcess = needsWatermark || needsPageBorder;

            if (needsPostProcess) {
                // 임시 파일에 먼저 PDF 생성
                float mTop = paper != null ? paper.getMarginTop() : 25f;
                float mBottom = paper != null ? paper.getMarginBottom() : 35f;
                float mLeft = paper != null ? paper.getMarginLeft() : 30f;
                float mRight = paper != null ? paper.getMarginRight() : 30f;
                String hdrHtml = extractSection(htmlContent, "header");
                String ftrHtml = extractSection(htmlContent, "footer");
                if (hdrHtml != null && !hdrHtml.isBlank()) mTop = Math.max(mTop, RUNNING_HEADER_MIN_MARGIN_MM);
                if (ftrHtml != null && !ftrHtml.isBlank()) mBottom = Math.max(mBottom, RUNNING_FOOTER_MIN_MARGIN_MM);
                // The temp file is created in the default temporary directory.
                Path tempPdf = Files.createTempFile("mview_html_report_", ".pdf");
                try {
                    generatePdfFromHtml(fullHtml, tempPdf.toString(), paper);
                    // The final file comes only from postProcessPdf. The temp file is removed in
                    // every case, including failure.
                    postProcessPdf(tempPdf.toString(), outputPath, cert, needsPageBorder,
                                   mTop, mBottom, mLeft, mRight);
                } finally {
                    try { Files.deleteIfExists(tempPdf); } catch (IOException e) {
                        log.debug("[Report] 임시 PDF 파일 삭제 실패: {}", e.getMessage());
                    }
                }
            } else {
                generatePdfFromHtml(fullHtml, outputPath, paper);
            }

            log.info("[Report] HTML 리포트 PDF 생성 완료: {}", outputPath);
            return true;

        } catch (Exception e) {
            // Every failure, including a bad output path or a rendering error, is reported as
            // false rather than thrown.
            log.warn("[Report] renderToPdf 실패: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * data-fill 마커에 RMItem 데이터를 주입한다 (템플릿 없이, 기본 프리셋 미사용).
     */
    String injectDynamicData(String htmlContent, RMItem reportData) {
        return injectDynamicData(htmlContent, reportData, null);
    }

    /**
     * data-fill 마커에 RMItem 데이터를 주입한다.
     *
     * <p>각 data-fill 섹션 이름으로 RMItem 섹션(별칭 포함)을 찾아 HTML로 변환해 넣는다.
     * 섹션이 없으면 템플릿의 기본 프리셋 텍스트를 넣고, 그것도 없으면 비운다.
     * 임상 이미지 표시가 꺼져 있으면 clinical_images 섹션은 비운다.</p>
     *
     * @param htmlContent 원본 HTML (data-fill 마커 포함)
     * @param reportData  리포트 본문 데이터
     * @param template    이미지/유방 구성 표시 여부 및 프리셋 참조용 (null 허용)
     */
    String injectDynamicData(String htmlContent, RMItem reportData, HtmlReportTemplate template) {
        // A null template means images are shown, composition is not skipped and no presets are
        // applied.
        boolean showImages = template == null || template.isShowClinicalImages();
        RMItemHtmlConverter converter = new RMItemHtmlConverter(true, showImages);

        // 새 마커(<!-- /data-fill -->)가 하나라도 있으면 새 패턴, 없으면 레거시 패턴 사용
        Matcher matcher = DATA_FILL_PATTERN.matcher(htmlContent);
        // If even one slot uses the new closing comment, only new-style slots are filled and
        // legacy-only divs are left untouched. Otherwise every slot ends at its first </div>, so
        // legacy slot content cannot contain nested divs.
        boolean hasNewMarker = matcher.find();
        if (!hasNewMarker) {
            matcher = LEGACY_DATA_FILL_PATTERN.matcher(htmlContent);
        } else {
            // find() above moved the matcher past the first slot, so it is rewound for the loop to
            // start from the beginning.
            matcher.reset();
        }
        StringBuilder sb = new StringBuilder();

        while (matcher.find()) {
            String openTag = matcher.group(1);    // <div data-fill="name"> ...까지
            String sectionName = matcher.group(2);
            String closeTag = matcher.group(4);   // <!-- /data-fill --> 또는 </div>

            String replacement;
            // clinical_images: 이미지 표시가 꺼져 있으면 div 내용 비움
            if ("clinical_images".equals(sectionName) && template != null && !template.isShowClinicalImages()) {
                // An emptied slot keeps its opening tag and close marker with nothing between
                // them. Remaining text, including the div's own </div> after a new-style marker,
                // is copied by appendTail.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(openTag + closeTag));
                continue;
            }

            // 1) RMItem 에서 해당 섹션 찾기 (alias 지원)
            RMItem section = findSectionByNameOrAlias(reportData, sectionName);
            if (section != null) {
                // skip 매핑: findings_content, conclusion_content 등은 자식 중 특정 항목 제외
                List<String> skipChildren = DATA_FILL_SKIP_CHILDREN.get(sectionName);
                if (template != null && !template.isShowBreastComposition()
                        && "findings_content".equals(sectionName)) {
                    List<String> merged = new ArrayList<>();
                    // The skip lists are immutable List.of values, so a new list is built before
                    // adding the composition entries. This extra skip applies only to
                    // findings_content.
                    if (skipChildren != null) merged.addAll(skipChildren);
                    merged.addAll(COMPOSITION_SKIP_CHILDREN);
                    skipChildren = merged;
                }
                // Skipping works only on direct children. A section without children is converted
                // whole, even when a skip list exists.
                if (skipChildren != null && section.hasChild()) {
                    replacement = convertChildrenExcluding(converter, section, skipChildren);
                } else {
                    replacement = converter.convertToHtml(section);
                }
            } else {
                // 2) RMItem 부재: 기본 프리셋 텍스트 삽입 (있는 경우) 또는 빈 문자열
                replacement = getDefaultPresetText(template, sectionName);
            }

            // div 내용 치환
            matcher.appendReplacement(sb, Matcher.quoteReplacement(openTag + replacement + closeTag));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 슬롯 div 가 비었을 때 (source RMItem 부재) 적용할 기본 텍스트.
     *
     * <p>섹션에 매핑된 프리셋 카테고리에서 기본(default)으로 지정된 첫 프리셋의
     * 텍스트를 반환한다. 템플릿/프리셋/매핑/기본 프리셋이 없으면 빈 문자열.</p>
     */
    private String getDefaultPresetText(HtmlReportTemplate template, String sectionName) {
        if (template == null || template.getPresets() == null) {
            log.debug("[Report] data-fill '{}' - 템플릿/프리셋 없음, 비움 처리", sectionName);
            return "";
        }
        String category = DATA_FILL_TO_PRESET_CATEGORY.get(sectionName);
        if (category == null) {
            log.debug("[Report] data-fill '{}' - 프리셋 카테고리 매핑 없음, 비움 처리", sectionName);
            return "";
        }
        List<HtmlReportTemplate.PresetEntry> presets = template.getPresets().get(category);
        if (presets == null || presets.isEmpty()) {
            log.debug("[Report] data-fill '{}' → 카테고리 '{}' - 프리셋 비어있음", sectionName, category);
            return "";
        }
        for (HtmlReportTemplate.PresetEntry entry : presets) {
            // The first preset that is flagged default and has non-blank text wins. A blank
            // default is passed over, not returned.
            if (entry.isDefault() && entry.getText() != null && !entry.getText().isBlank()) {
                log.debug("[Report] data-fill '{}' → 기본 프리셋 '{}' 텍스트 사용", sectionName, entry.getName());
                return entry.getText();
            }
        }
        log.debug("[Report] data-fill '{}' → 카테고리 '{}' - 기본 프리셋 없음, 비움 처리", sectionName, category);
        return "";
    }

    /**
     * 섹션의 자식들 중 skipNames 에 포함된 항목(소문자 이름 기준)을 건너뛰고 나머지를 변환.
     */
    private String convertChildrenExcluding(RMItemHtmlConverter converter,
                                             RMItem parent, List<String> skipNames) {
        StringBuilder sb = new StringBuilder();
        for (RMItem child : parent.children) {
            String childName = child.item_name.get();
            // Skip names are stored in lowercase, so the match ignores case. A child with a null
            // name is never skipped.
            if (childName != null && skipNames.contains(childName.toLowerCase())) {
                continue;
            }
            sb.append(converter.convertToHtml(child));
        }
        return sb.toString();
    }

    /**
     * RMItem 트리에서 섹션명 또는 그 별칭으로 섹션을 찾는다.
     * 우선순위: (1) data-fill 이름 그대로 검색 → (2) alias Map 항목별 순회.
     */
    private static RMItem findSectionByNameOrAlias(RMItem reportData, String sectionName) {
        // An exact item name always wins over aliases. Aliases are then tried in their listed
        // order, and the first hit is used.
        RMItem found = reportData.find(sectionName);
        if (found != null) return found;

        List<String> aliases = DATA_FILL_ALIASES.get(sectionName);
        if (aliases != null) {
            for (String alias : aliases) {
                found = reportData.find(alias);
                if (found != null) {
                    log.debug("[Report] data-fill '{}' → RMItem 별칭 '{}' 로 매칭", sectionName, alias);
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * HTML 본문 콘텐츠를 완전한 HTML 문서로 감싼다.
     *
     * <ul>
     *   <li>CSS {@code @page} 규칙으로 용지 크기(A4/LETTER) 및 페이지 여백 적용</li>
     *   <li>section[data-section="header"]를 {@code position: running(...)} CSS로 분리 하여
     *       {@code @top-center} 마진 영역에 배치 (모든 페이지 반복)</li>
     *   <li>section[data-section="footer"]를 {@code position: running(...)} CSS로 분리하여
     *       {@code @bottom-center} 마진 영역에 배치 (모든 페이지 반복)</li>
     * </ul>
     *
     * @param bodyContent 본문 HTML (변수 치환 + data-fill 주입 완료된 상태)
     * @param paper       용지 설정 (null이면 A4 기본값)
     * @return 완전한 HTML 문서
     */
    String wrapAsFullDocument(String bodyContent, HtmlReportTemplate.PaperConfig paper) {
        // paper 기본값 처리
        String paperSize = "A4";
        float marginTop = 20f;
        float marginBottom = 25f;
        float marginLeft = 20f;
        float marginRight = 20f;
        String fontFamily = "NanumGothic";
        float fontSize = 11f;

        boolean showPageBorder = false;
        if (paper != null) {
            if (paper.getPaperSize() != null) {
                paperSize = paper.getPaperSize();
            }
            marginTop = paper.getMarginTop();
            marginBottom = paper.getMarginBottom();
            marginLeft = paper.getMarginLeft();
            marginRight = paper.getMarginRight();
            if (paper.getFontFamily() != null) {
                fontFamily = paper.getFontFamily();
            }
            fontSize = paper.getFontSize();
            showPageBorder = paper.isShowPageBorder();
        }

        // 용지 크기 변환 (mm)
        float widthMm, heightMm;
        // Any value other than LETTER (case-insensitive), including an unknown one, falls back to
        // A4.
        if ("LETTER".equalsIgnoreCase(paperSize)) {
            widthMm = LETTER_WIDTH_MM;
            heightMm = LETTER_HEIGHT_MM;
        } else {
            widthMm = A4_WIDTH_MM;
            heightMm = A4_HEIGHT_MM;
        }

        // header/footer 섹션 추출
        String headerHtml = extractSection(bodyContent, "header");
        String footerHtml = extractSection(bodyContent, "footer");

        // body에서 header/footer 섹션 제거
        String cleanBody = removeSections(bodyContent, "header", "footer");

        // A blank header or footer counts as absent, yet removeSections below still strips it from
        // the body.
        boolean hasHeader = (headerHtml != null && !headerHtml.isBlank());
        boolean hasFooter = (footerHtml != null && !footerHtml.isBlank());

        // running header/footer가 있으면 본문 여백을 최소값 이상으로 강제
        if (hasHeader) {
            // Margins are only ever raised, never lowered. For example, a 10mm top margin with a
            // header becomes 20mm, while 30mm stays 30mm.
            marginTop = Math.max(marginTop, RUNNING_HEADER_MIN_MARGIN_MM);
        }
        if (hasFooter) {
            marginBottom = Math.max(marginBottom, RUNNING_FOOTER_MIN_MARGIN_MM);
        }

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n");
        html.append("<html>\n");
        html.append("<head>\n");
        html.append("<meta charset=\"UTF-8\"/>\n");
        html.append("<style>\n");

        // @page 규칙: 용지 크기 + 여백 + 페이지 반복 header/footer
        html.append("@page {\n");
        // Floats print with a decimal, for example "size: 210.0mm 297.0mm".
        html.append("  size: ").append(widthMm).append("mm ").append(heightMm).append("mm;\n");
        html.append("  margin: ").append(marginTop).append("mm ")
            .append(marginRight).append("mm ")
            .append(marginBottom).append("mm ")
            .append(marginLeft).append("mm;\n");

        // header를 @top-center에 배치: CSS running(...)으로 페이지 상단 마진에 반복
        if (hasHeader) {
            html.append("  @top-center { content: element(running-header); }\n");
        }
        // footer를 @bottom-center에 배치: CSS running(...)으로 페이지 하단 마진에 반복
        if (hasFooter) {
            html.append("  @bottom-center { content: element(running-footer); }\n");
        }

        html.append("}\n");

        // running 소스 요소는 position:running()으로 페이지 플로우에서 분리
        if (hasHeader) {
            html.append("#running-header { position: running(running-header); }\n");
        }
        if (hasFooter) {
            html.append("#running-footer { position: running(running-footer); }\n");
        }

        html.append("body {\n");
        // The Japanese and Simplified Chinese families follow the main font, so glyphs it lacks
        // can come from those faces registered in registerFonts.
        html.append("  font-family: '").append(fontFamily).append("', 'NotoSansJP', 'NotoSansSC', sans-serif;\n");
        html.append("  font-size: ").append(fontSize).append("pt;\n");
        html.append("  line-height: 1.4;\n");
        html.append("  color: #000000;\n");
        html.append("  margin: 0;\n");
        html.append("  padding: 0;\n");
        html.append("}\n");

        // 본문 단락/표/이미지 기본 간격
        html.append("p.label { margin: 2px 0; }\n");   // label 단락
        html.append("p { margin: 1px 0; }\n");         // 일반 본문 단락
        html.append("table { margin: 2px 0; }\n");     // 표
        html.append("img { display: block; max-width: 100%; margin: 4px 0; }\n");

        html.append("</style>\n");
        html.append("</head>\n");

        html.append("<body>\n");

        // running header/footer 소스 요소 (body flow에서 position:running()으로 분리됨)
        if (hasHeader) {
            // headerHtml is inserted raw, and the position:running rule above lifts this div out
            // of the page flow.
            html.append("<div id=\"running-header\">").append(headerHtml).append("</div>\n");
        }
        if (hasFooter) {
            html.append("<div id=\"running-footer\">").append(footerHtml).append("</div>\n");
        }

        // 본문 콘텐츠
        html.append(cleanBody);

        html.append("\n</body>\n");
        html.append("</html>");

        return html.toString();
    }

    /**
     * HTML에서 data-section="header" 또는 data-section="footer" 섹션의 내용을 추출한다.
     *
     * @param bodyContent HTML 본문
     * @param sectionName "header" 또는 "footer"
     * @return 섹션 내용 HTML (없으면 null)
     */
    String extractSection(String bodyContent, String sectionName) {
        Matcher matcher = SECTION_PATTERN.matcher(bodyContent);
        while (matcher.find()) {
            if (sectionName.equals(matcher.group(1))) {
                return matcher.group(2); // 내부 콘텐츠만 반환
            }
        }
        return null;
    }

    /**
     * HTML에서 특정 data-section 섹션을 제거한다.
     * 섹션 바로 뒤의 {@code <br>} 하나도 함께 제거한다.
     *
     * @param bodyContent HTML 본문
     * @param sectionNames 제거할 섹션 이름들 (예: "header", "footer")
     * @return 섹션이 제거된 HTML
     */
    String removeSections(String bodyContent, String... sectionNames) {
        String result = bodyContent;
        for (String name : sectionNames) {
            // 섹션 태그 제거 + 후속 <br/> 제거
            result = result.replaceAll(
                "(?s)<section[^>]*\\bdata-section\\s*=\\s*\"" + Pattern.quote(name) + "\"[^>]*>.*?</section>\\s*(?:<br\\s*/?>)?",
                ""
            );
        }
        return result;
    }

    /**
     * 연속하는 빈 {@code <p>} 블록을 1개로 압축한다.
     *
     * <p>{@code <p>&nbsp;</p>} 처럼 내용이 사실상 비어있는 paragraph 가 2개 이상
     * 연속되면 1개로 축소하고, 문서 맨 앞의 빈 {@code <p>} 는 제거한다.</p>
     *
     * <p>빈 값 판정: {@code <p>}의 내용이 {@code &nbsp;} 또는 공백만
     * 있으면 빈 것으로 간주. 이미지/테이블 등 내부 요소가 있는 {@code <p>} 는 건드리지 않음.
     */
    static String collapseBlankParagraphs(String html) {
        // Null and empty input are returned unchanged.
        if (html == null || html.isEmpty()) return html;
        // 연속된 빈 <p> 블록 2개 이상 → 1개로 치환.
        // 빈 <p> 판정: <p ...>(&nbsp;|공백)*</p> 패턴만 매칭 (이미지/테이블 포함 블록 제외).
        String result = html.replaceAll(
                "(\\s*<p[^>]*>(?:&nbsp;|\\s)*</p>\\s*){2,}",
                "\n<p>&nbsp;</p>\n"
        );
        // 문서 시작 부분의 빈 <p> 블록 제거
        result = result.replaceAll("^(\\s*<p[^>]*>(?:&nbsp;|\\s)*</p>\\s*)+", "");
        return result;
    }

    /**
     * HTML 문자열을 PDF로 변환한다.
     *
     * @param html       완전한 HTML 문서
     * @param outputPath 출력 PDF 경로
     * @param paper      용지 설정 (폰트 등록에 전달, null 허용)
     * @throws IOException PDF 생성 실패 시
     */
    private void generatePdfFromHtml(String html, String outputPath,
                                      HtmlReportTemplate.PaperConfig paper) throws IOException {
        // XHTML 안전 처리: HTML5 entity(&nbsp; 등)를 XML entity로 치환
        String xhtml = sanitizeHtmlForXhtml(html);

        // FileOutputStream creates the file, or truncates an existing one, before rendering
        // starts.
        try (OutputStream os = new FileOutputStream(outputPath)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // useFastMode selects the library's faster layout renderer.
            builder.useFastMode();

            // 폰트 등록 - 클래스패스 리소스에서
            registerFonts(builder, paper);

            // Relative resource URLs in the document resolve against the file system root.
            builder.withHtmlContent(xhtml, "file:///");
            builder.toStream(os);
            builder.run();
        } catch (Exception e) {
            // 실패한 경우 불완전한 PDF 파일 삭제
            try {
                // A partially written PDF is deleted before rethrowing, so a failed run leaves no
                // output file. In the post-process path this file is the temp PDF.
                Files.deleteIfExists(Path.of(outputPath));
            } catch (Exception cleanupEx) {
                log.warn("[Report] 실패한 PDF 파일 정리 실패: {}", outputPath, cleanupEx);
            }
            throw new IOException("OpenHTMLToPDF PDF 생성 실패: " + e.getMessage(), e);
        }
    }

    /**
     * HTML5 콘텐츠를 XHTML 호환으로 변환한다.
     * HTML5 엔티티를 숫자 문자 참조로 치환하여 XML 파서 호환성 확보.
     * &lt;br&gt; 등 void 요소를 자기닫힘(self-closing)으로 변환하여 XHTML 파서 오류 방지.
     *
     * @param html 원본 HTML5 문서
     * @return XHTML 호환 HTML 문서
     */
    String sanitizeHtmlForXhtml(String html) {
        if (html == null) {
            return "";
        }

        // HTML5 named entity → 숫자 문자 참조 (원문 구조 변경 없는 최소 변환)
        html = html.replace("&nbsp;", "&#160;")
                   .replace("&copy;", "&#169;")
                   .replace("&reg;", "&#174;")
                   .replace("&trade;", "&#8482;")
                   .replace("&mdash;", "&#8212;")
                   .replace("&ndash;", "&#8211;")
                   .replace("&lsquo;", "&#8216;")
                   .replace("&rsquo;", "&#8217;")
                   .replace("&ldquo;", "&#8220;")
                   .replace("&rdquo;", "&#8221;")
                   .replace("&bull;", "&#8226;")
                   .replace("&hellip;", "&#8230;")
                   .replace("&times;", "&#215;")
                   .replace("&divide;", "&#247;")
                   .replace("&deg;", "&#176;")
                   .replace("&micro;", "&#181;")
                   .replace("&middot;", "&#183;")
                   .replace("&acute;", "&#180;")
                   .replace("&cedil;", "&#184;")
                   .replace("&euro;", "&#8364;")
                   .replace("&pound;", "&#163;")
                   .replace("&yen;", "&#165;")
                   .replace("&cent;", "&#162;")
                   .replace("&sect;", "&#167;")
                   .replace("&para;", "&#182;")
                   .replace("&laquo;", "&#171;")
                   .replace("&raquo;", "&#187;")
                   .replace("&iquest;", "&#191;")
                   .replace("&iexcl;", "&#161;")
                   .replace("&ordf;", "&#170;")
                   .replace("&ordm;", "&#186;")
                   .replace("&not;", "&#172;")
                   .replace("&macr;", "&#175;")
                   .replace("&sup1;", "&#185;")
                   .replace("&sup2;", "&#178;")
                   .replace("&sup3;", "&#179;")
                   .replace("&frac14;", "&#188;")
                   .replace("&frac12;", "&#189;")
                   .replace("&frac34;", "&#190;")
                   .replace("&plusmn;", "&#177;");

        // 미등록 HTML entity 안전 처리:
        // XML 예약 entity(&amp; &lt; &gt; &quot; &apos;)와 숫자/hex 참조(&#...)를 제외한
        // 알파벳 이름 entity는 모두 제거한다. 이름 정의가 없으면 XML 파서가 에러를 발생시킨다.
        Matcher entityMatcher = Pattern.compile("&(?!amp;|lt;|gt;|quot;|apos;|#)(\\w+);").matcher(html);
        if (entityMatcher.find()) {
            // 발견된 entity를 모두 로깅 후 일괄 치환
            StringBuffer sb = new StringBuffer();
            entityMatcher.reset();
            while (entityMatcher.find()) {
                String entityName = entityMatcher.group(1);
                log.warn("[Report] sanitizeHtmlForXhtml: 미등록 HTML entity '&{};' 발견 - 제거됨. 매핑 추가 필요.", entityName);
                entityMatcher.appendReplacement(sb, "");
            }
            entityMatcher.appendTail(sb);
            html = sb.toString();
        }

        // void 요소 자기닫힘 변환 (<br> → <br/>)
        html = html.replaceAll("<(" + VOID_ELEMENTS_PATTERN + ")(\\s+[^>]*?)?\\s*/?>", "<$1$2/>");

        return html;
    }

    /**
     * OpenHTMLToPDF 빌더에 폰트를 등록한다.
     * 클래스패스에 번들된 한글/일본어/중국어(간체) 폰트(.ttf)를 등록한다.
     * 해당 폰트 리소스가 없으면 건너뛴다.
     *
     * @param builder PDF 렌더러 빌더
     * @param paper   용지 설정
     */
    private void registerFonts(PdfRendererBuilder builder, HtmlReportTemplate.PaperConfig paper) {
        // 클래스패스 번들 폰트 등록
        // 매 호출마다 새 InputStream을 여는 supplier 사용

        // 한글 폰트 등록
        registerFont(builder, FONT_NANUM_GOTHIC, "NanumGothic", 400, BaseRendererBuilder.FontStyle.NORMAL);
        // Regular and bold share one family name with weights 400 and 700, so CSS font-weight:
        // bold picks the bold file. No italic faces are registered.
        registerFont(builder, FONT_NANUM_GOTHIC_BOLD, "NanumGothic", 700, BaseRendererBuilder.FontStyle.NORMAL);
        registerFont(builder, FONT_NANUM_MYEONGJO, "NanumMyeongjo", 400, BaseRendererBuilder.FontStyle.NORMAL);
        registerFont(builder, FONT_MALGUN_GOTHIC, "MalgunGothic", 400, BaseRendererBuilder.FontStyle.NORMAL);

        // 일본어 폰트 등록 (Noto Sans JP)
        registerFont(builder, FONT_NOTO_SANS_JP, "NotoSansJP", 400, BaseRendererBuilder.FontStyle.NORMAL);
        registerFont(builder, FONT_NOTO_SANS_JP_BOLD, "NotoSansJP", 700, BaseRendererBuilder.FontStyle.NORMAL);

        // 중국어 간체 폰트 등록 (Noto Sans SC)
        registerFont(builder, FONT_NOTO_SANS_SC, "NotoSansSC", 400, BaseRendererBuilder.FontStyle.NORMAL);
        registerFont(builder, FONT_NOTO_SANS_SC_BOLD, "NotoSansSC", 700, BaseRendererBuilder.FontStyle.NORMAL);
    }

    /**
     * 단일 폰트 리소스를 빌더에 등록한다.
     *
     * @param builder    PDF 렌더러 빌더
     * @param fontPath   클래스패스 내 폰트 경로 (예: /font/NanumGothic.ttf)
     * @param familyName CSS font-family 이름
     * @param weight     폰트 두께 (400=regular, 700=bold)
     * @param style      폰트 스타일
     */
    private void registerFont(PdfRendererBuilder builder, String fontPath, String familyName,
                               int weight, BaseRendererBuilder.FontStyle style) {
        try {
            // 리소스가 classpath에 존재하는지 먼저 확인
            if (getClass().getResource(fontPath) != null) {
                // The final true lets the library subset the font, so only the glyphs used are
                // embedded.
                builder.useFont(() -> getClass().getResourceAsStream(fontPath), familyName, weight, style, true);
            } else {
                log.debug("[Report] 폰트 리소스를 찾을 수 없음: {}", fontPath);
            }
        } catch (Exception e) {
            // A font that fails to register is logged and skipped. Text then falls back to the
            // other families in the body font list.
            log.warn("[Report] 폰트 등록 실패 ({}): {}", familyName, e.getMessage());
        }
    }

    /**
     * 생성된 PDF에 후처리를 적용한다.
     * <ul>
     *   <li>페이지 테두리 (PDFBox, showPageBorder=true일 때)</li>
     *   <li>디지털 서명 워터마크 (certification verified/doctored 시)</li>
     * </ul>
     *
     * @param inputPdfPath  OpenHTMLToPDF 출력 PDF (임시 파일)
     * @param outputPdfPath 최종 출력 PDF 경로
     * @param certification 전자 서명 상태
     * @param drawPageBorder 페이지 테두리 박스 그리기 여부
     * @param marginTopMm   상단 여백 (mm)
     * @param marginBottomMm 하단 여백 (mm)
     * @param marginLeftMm  좌측 여백 (mm)
     * @param marginRightMm 우측 여백 (mm)
     * @throws IOException 후처리 실패 시
     */
    private void postProcessPdf(String inputPdfPath, String outputPdfPath,
                                Enums.DigitalCertification certification,
                                boolean drawPageBorder,
                                float marginTopMm, float marginBottomMm,
                                float marginLeftMm, float marginRightMm) throws IOException {
        try (PDDocument document = PDDocument.load(new File(inputPdfPath))) {

            boolean needsWatermark = (certification == Enums.DigitalCertification.verified
                                     || certification == Enums.DigitalCertification.doctored);

            // The border and the watermark are drawn on every page.
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDPage page = document.getPage(i);
                float pageWidth = page.getMediaBox().getWidth();
                float pageHeight = page.getMediaBox().getHeight();

                // APPEND keeps the rendered page content. Compression is on, and the last flag
                // resets the graphics state, so earlier page transforms do not shift these
                // drawings.
                try (PDPageContentStream cs = new PDPageContentStream(
                        document, page, PDPageContentStream.AppendMode.APPEND, true, true)) {

                    // [A] 페이지 테두리 - 여백 경계선에 회색 사각형 그리기
                    if (drawPageBorder) {
                        // 여백 경계선 + 패딩만큼 밖으로 확장 (텍스트 영역에서 3mm 간격)
                        float padPt = PAGE_BORDER_PADDING_MM * MM_TO_PT;
                        // The PDF origin is at the bottom left, so y starts from the bottom
                        // margin. For A4 with 20mm side margins: padPt ≈ 8.5, x ≈ 56.7 − 8.5 =
                        // 48.2pt, and w ≈ 595.3 − 113.4 + 17.0 = 498.9pt.
                        float x = marginLeftMm * MM_TO_PT - padPt;
                        float y = marginBottomMm * MM_TO_PT - padPt;
                        float w = pageWidth - (marginLeftMm + marginRightMm) * MM_TO_PT + 2 * padPt;
                        float h = pageHeight - (marginTopMm + marginBottomMm) * MM_TO_PT + 2 * padPt;

                        cs.setStrokingColor(PAGE_BORDER_COLOR, PAGE_BORDER_COLOR, PAGE_BORDER_COLOR);
                        cs.setLineWidth(PAGE_BORDER_LINE_WIDTH);
                        cs.addRect(x, y, w, h);
                        cs.stroke();
                    }

                    // [B] 디지털 서명 워터마크 (certification verified/doctored 시)
                    if (needsWatermark) {
                        String watermarkText;
                        float colorR, colorG, colorB;

                        if (certification == Enums.DigitalCertification.verified) {
                            watermarkText = CERT_VERIFIED_TEXT;
                            colorR = 0.0f; colorG = 0.6f; colorB = 0.0f; // 녹색
                        } else {
                            watermarkText = CERT_DOCTORED_TEXT;
                            colorR = 0.8f; colorG = 0.0f; colorB = 0.0f; // 적색
                        }

                        cs.beginText();
                        cs.setFont(PDType1Font.HELVETICA, WATERMARK_FONT_SIZE);
                        cs.setNonStrokingColor(colorR, colorG, colorB);

                        // Type 1 widths are in thousandths of the font size. The text is
                        // right-aligned 30pt from the right edge and sits 30pt above the bottom.
                        float textWidth = PDType1Font.HELVETICA.getStringWidth(watermarkText) / 1000 * WATERMARK_FONT_SIZE;
                        float xPos = pageWidth - textWidth - WATERMARK_MARGIN;
                        float yPos = WATERMARK_MARGIN;

                        cs.newLineAtOffset(xPos, yPos);
                        cs.showText(watermarkText);
                        cs.endText();
                    }
                }
            }

            // The document is saved to a different path than the one it was loaded from, so the
            // temp input is never overwritten while still open.
            document.save(outputPdfPath);
        }
    }
}
