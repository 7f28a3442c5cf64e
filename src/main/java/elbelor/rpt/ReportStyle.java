package elbelor.rpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 리포트 스타일 설정
 *
 * <p>PDF 생성 시의 시각 요소를 제어합니다.</p>
 *
 * <p><b>사용 목적</b>:</p>
 * <ul>
 *   <li>폰트 변경 및 폰트 크기 관리</li>
 *   <li>페이지 여백 및 테이블 너비 조정</li>
 *   <li>헤더/푸터, 워터마크 및 이미지 크기 제어</li>
 *   <li>필드 표시 여부, 순서, 라벨 및 fallback 텍스트 관리</li>
 * </ul>
 */
public class ReportStyle {

    /**
     * Used only to warn about an unrecognised imageSize.
     */
    private static final Logger log = LoggerFactory.getLogger(ReportStyle.class);

    /**
     * 사용할 폰트 패밀리.
     * <p>기본값: NanumGothic. 폰트 리소스 경로 계산에 사용됩니다.</p>
     */
    private String fontFamily = "NanumGothic";

    /**
     * 제목 폰트 크기 (pt).
     * <p>기본값: 16pt</p>
     */
    private float titleFontSize = 16;

    /**
     * 큰 폰트 크기 (pt).
     * <p>기본값: 13pt</p>
     */
    private float largeFontSize = 13;

    /**
     * 중간 폰트 크기 (pt).
     * <p>기본값: 11pt</p>
     */
    private float midFontSize = 11;

    /**
     * 작은 폰트 크기 (pt).
     * <p>기본값: 9pt</p>
     */
    private float smallFontSize = 9;

    /**
     * 푸터 전용 폰트 크기 (pt).
     * <p>기본값: 8pt. 헤더 영역 높이 계산에도 사용됩니다.</p>
     */
    private float footerFontSize = 8;

    /**
     * 사용할 용지 크기.
     * <p>기본값: "A4"</p>
     */
    private String paperSize = "A4";

    /**
     * PDF 페이지 가장자리 여백 (pt).
     *
     * <p>PDF 생성 시 페이지 가장자리에서 안쪽으로 떼어주는 여백입니다.
     * <b>기본값: 20pt</b></p>
     */
    private int pdfBorderGap = 20;

    // ============================================================================
    // 문서 여백 패딩
    // ============================================================================

    /**
     * 문서 상단 여백 (pt).
     * <p><b>기본값: 5</b></p>
     */
    private float paddingTop = 5;

    /**
     * 문서 하단 여백 (pt).
     * <p><b>기본값: 15</b></p>
     */
    private float paddingBottom = 15;

    /**
     * 문서 좌측 여백 (pt).
     * <p><b>기본값: 10</b></p>
     */
    private float paddingLeft = 10;

    /**
     * 문서 우측 여백 (pt).
     * <p><b>기본값: 10</b></p>
     */
    private float paddingRight = 10;

    /**
     * 들여쓰기 픽셀 (기본값: 5).
     */
    private int indentPixel = 5;

    /**
     * 유방 이미지 너비 (px).
     * <p><b>기본값: 272px</b></p>
     */
    private int breastImageWidth = 272;

    /**
     * DICOM 이미지 너비 (px).
     *
     * <p><b>기본값: 272px</b></p>
     */
    private int dicomWidth = 272;

    /**
     * 테이블 라벨 span (기본값: 4).
     *
     * <p>관련 항목 라벨이 차지할 열 수입니다.</p>
     */
    private int tableLabelSpan = 4;

    /**
     * 테이블 컨텍스트 span (기본값: 7).
     *
     * <p>컨텍스트 텍스트가 차지할 열 수입니다.</p>
     *
     * <p><b>col4 보고서 폭 계산</b>:
     * <pre>
     * 전체 폭 = (tableLabelSpan + tableContextSpan) * 2
     *        = (4 + 7) * 2 = 22
     * </pre>
     * </p>
     */
    private int tableContextSpan = 7;

    /**
     * DICOM 영역 col2 표의 spacingBefore (pt).
     *
     * <p>기본값: <b>7f</b></p>
     */
    private float dicomCol2SpacingBefore = 7f;

    /**
     * PDF 상단 헤더 영역 표시 여부.
     *
     * <p><b>기본값: true</b> (표시).</p>
     */
    private boolean headerVisible = true;

    /**
     * PDF 푸터 표시 여부.
     *
     * <p><b>기본값: true</b> (표시).</p>
     */
    private boolean footerVisible = true;

    /**
     * 푸터 헤더 텍스트 (좌측 고정 문구).
     */
    private String footerHeaderText = "Northwind Imaging";

    // ============================================================================
    // 푸터 높이 및 컬럼 비율
    // ============================================================================

    /**
     * 푸터 테이블 높이 (pt).
     *
     * <p><b>기본값: 15</b></p>
     */
    private int footerHeight = 15;

    /**
     * 푸터 컬럼 너비 비율 배열.
     *
     * <p><b>기본값: [27, 2, 27, 15, 1]</b></p>
     */
    private int[] footerTableWidths = {27, 2, 27, 15, 1};

    // ============================================================================
    // 워터마크 설정
    // ============================================================================

    /**
     * 워터마크 반복 인쇄 간격 (pt).
     *
     * <p><b>기본값: 35</b></p>
     */
    private int watermarkGap = 35;

    /**
     * 워터마크 투명도.
     *
     * <p><b>기본값: 0.25</b></p>
     */
    private float watermarkOpacity = (float)0.25;

    /**
     * 로고 이미지 (Base64 문자열).
     *
     * <p>null 이면 로고 없음.</p>
     */
    private String logoBase64 = null;

    // ============================================================================
    // 보고서 헤더 설정 (병원 정보·제목)
    // ============================================================================

    /**
     * 병원명 (PDF 상단 영역 표시).
     *
     * <p><b>기본값: null</b></p>
     */
    private String hospitalName = null;

    /**
     * 병원 주소 (PDF 상단 영역 표시).
     *
     * <p><b>기본값: null</b></p>
     */
    private String hospitalAddress = null;

    /**
     * 병원 대표전화 (PDF 상단 영역 표시).
     *
     * <p><b>기본값: null</b></p>
     */
    private String hospitalPhone = null;

    /**
     * 보고서 제목.
     *
     * <p><b>기본값: null</b></p>
     */
    private String reportTitle = null;

    /**
     * 페이지 번호 표시 여부 (기본값: true — 표시).
     */
    private boolean pageNumberVisible = true;

    /**
     * 출력 일시 표시 여부 (기본값: false — 미표시).
     */
    private boolean printDateVisible = false;

    /**
     * 보고서 하단 면책 문구.
     *
     * <p><b>기본값: null</b> (미표시)</p>
     */
    private String disclaimer = null;

    // ============================================================================
    // 필드 순서 및 표시/숨김 설정
    // ============================================================================

    /**
     * 필드 표시/숨김 맵.
     *
     * <p><b>구조</b>: Map&lt;fieldId, Boolean&gt;</p>
     *
     * <p>맵에 없는 필드는 {@link #isFieldVisible(String)} 에서 표시로 간주합니다.</p>
     */
    private Map<String, Boolean> fieldVisibility = new HashMap<>();

    /**
     * 필드 순서 맵 (order 작을수록 앞에 배치).
     *
     * <p><b>구조</b>: Map&lt;fieldId, Integer order&gt;</p>
     *
     * <p>순서 미설정 필드는 {@link #getFieldOrderValue(String)} 에서 Integer.MAX_VALUE.</p>
     */
    private Map<String, Integer> fieldOrder = new HashMap<>();

    /**
     * Findings 섹션 순서.
     *
     * <p>null 이면 기본 순서.</p>
     */
    private List<String> findingSectionOrder = null;

    /**
     * mass 서술 속성 순서.
     *
     * <p>null 이면 기본 순서.</p>
     */
    private List<String> attributeOrder = null;

    // ── mass diagram 옵션 ────────────────
    /**
     * mass diagram 크기 배율. 0 이면 기본.
     */
    private double diagramMassScale = 0.0;

    /**
     * mass diagram 벡터 렌더링 여부. 기본 true.
     */
    private boolean diagramVectorRender = true;

    /**
     * mass diagram 범례 표시 여부. 기본 true.
     */
    private boolean diagramLegend = true;

    /** Findings 요약 모드 여부. 기본 false. */
    private boolean summaryFindings = false;
    /** 환자성명을 한글만 남길지 여부. 기본 false. */
    private boolean patientNameKoreanOnly = false;
    /** 시각을 분 단위로 표시할지 여부. 기본 false. */
    private boolean clockMinutePrecision = false;

    /** OCR 프리셋. null = 사용 안 함. */
    private String ocrPreset = null;

    /** 영상소견 분류 체계 모드. */
    private String categoryMode = null;
    /** mass 문장의 Nature 라벨. 빈 값이면 null. */
    private String massNatureLabel = null;
    /** 집계 모드에서 분리할 속성 id 목록. null=미분리. */
    private java.util.List<String> aggregateAttributes = null;
    /** 권고 옵션 목록. null = 항목 미구성. */
    private java.util.List<String> recommendationOptions = null;
    /** 석회화 옵션 목록. null = 항목 미구성. */
    private java.util.List<String> calcificationOptions = null;
    /** mass 서술 문장 포맷. 빈 값이면 null. */
    private String massSentenceFormat = null;
    /** Nature 옵션 목록. null = 기본. */
    private java.util.List<String> natureOptions = null;
    /** Shape 옵션 목록. null = 기본. */
    private java.util.List<String> shapeOptions = null;
    /** Mass Nature 디폴트 값. null = 미선택. */
    private String defaultNature = null;
    /** Mass Shape 디폴트 값. null = 미선택. */
    private String defaultShape = null;
    /** 액와 Nature 디폴트 값. null = 미선택. */
    private String axillaDefaultNature = null;

    // ============================================================================
    // 필드별 라벨 및 fallback 매핑
    // ============================================================================

    /**
     * 필드별 caller 지정 라벨.
     * @see #getFieldLabel(String, String)
     */
    private Map<String, String> fieldLabels = new HashMap<>();

    /**
     * 필드별 fallback 텍스트.
     *
     * <p>null = 미설정.</p>
     */
    private Map<String, String> fieldFallbacks = new HashMap<>();

    /**
     * 위치별 fallback 텍스트.
     * <p>fieldId → position → fallback 문자열</p>
     */
    private Map<String, Map<String, String>> fieldFallbacksDetail = new HashMap<>();

    /**
     * 상세 정보 필드별 라벨.
     *
     * <p>caller 가 설정하면 그 라벨을 사용하고, 없으면 기본 라벨로 폴백합니다.</p>
     */
    private Map<String, String> detailLabels = new HashMap<>();

    // ============================================================================
    // 사용자 정의 커스텀 블록
    // ============================================================================

    /**
     * 커스텀 블록 설정 목록.
     */
    private List<CustomBlockConfig> customBlocks = new ArrayList<>();

    /**
     * 커스텀 블록 설정 POJO.
     *
     * <ul>
     *   <li><b>type</b>: 블록 타입
     *   <li><b>label</b>: 레이블
     *   <li><b>content</b>: 콘텐츠
     *   <li><b>order</b>: 출력 순서
     * </ul>
     */
    public static class CustomBlockConfig {
        /**
         * All fields are final and set once in the constructor. No value is checked for null.
         */
        private final String id;
        private final String type;
        private final String label;
        private final String content;
        private final int order;

        public CustomBlockConfig(String id, String type, String label, String content, int order) {
            this.id = id;
            this.type = type;
            this.label = label;
            this.content = content;
            this.order = order;
        }

        public String getId() { return id; }
        public String getType() { return type; }
        public String getLabel() { return label; }
        public String getContent() { return content; }
        public int getOrder() { return order; }
    }

    /**
     * Returns the stored list itself, not a copy. Changes made through it alter this style.
     */
    public List<CustomBlockConfig> getCustomBlocks() {
        return customBlocks;
    }

    public void setCustomBlocks(List<CustomBlockConfig> customBlocks) {
        // A null list becomes an empty list, so getCustomBlocks never returns null. A non-null
        // list is kept by reference, not copied, so later changes by the caller show through.
        this.customBlocks = customBlocks != null ? customBlocks : new ArrayList<>();
    }

    // ============================================================================
    // 이미지 개수 및 크기
    // ============================================================================

    /**
     * 포함할 이미지 최대 개수.
     *
     * <p><b>기본값: null</b> (제한 없음)</p>
     */
    private Integer maxImages = null;

    /**
     * 이미지 출력 크기 (small | medium | large).
     *
     * <p><b>기본값: medium</b></p>
     */
    private String imageSize = "medium";

    /**
     * 이미지 크기 배율을 계산합니다.
     *
     * @return small=0.6, medium=1.0, large=1.3 (null/기타 → 1.0)
     */
    public float getImageSizeScale() {
        // A null size is not logged; it silently scales by 1.0.
        if (imageSize == null) return 1.0f;
        // Matching trims and ignores case, so " Large " gives 1.3.
        switch (imageSize.trim().toLowerCase()) {
            case "small":  return 0.6f;
            case "medium": return 1.0f;
            case "large":  return 1.3f;
            default:
                // Unknown values are logged and treated as medium rather than rejected.
                log.warn("[Report] getImageSizeScale() - 알 수 없는 imageSize: '{}' - medium(1.0)으로 fallback", imageSize);
                return 1.0f;
        }
    }

    /**
     * 상태 정보 조회.
     *
     * @return 스타일 정보
     */
    @Override
    public String toString() {
        // Only layout basics are listed. Padding is printed in top, right, bottom, left order.
        return "ReportStyle{" +
                "fontFamily='" + fontFamily + '\'' +
                ", paperSize='" + paperSize + '\'' +
                ", pdfBorderGap=" + pdfBorderGap +
                ", padding=[" + paddingTop + "," + paddingRight + "," + paddingBottom + "," + paddingLeft + "]" +
                ", headerVisible=" + headerVisible +
                ", footerVisible=" + footerVisible +
                '}';
    }

    // ============================================================================
    // 폰트 리소스 경로 및 페이지 여백 헬퍼
    // ============================================================================

    /**
     * 리소스 경로 — {@link #fontFamily} 기반 자동 파생.
     *
     * <p>{@link #fontFamily}에 따라서 자동 생성:
     * <ul>
     *   <li>"NanumGothic" → "/font/NanumGothic.ttf"</li>
     *   <li>"NotoSansKR" → "/font/NotoSansKR.ttf"</li>
     * </ul>
     * </p>
     *
     * @return 폰트 .ttf 파일 리소스 경로
     */
    public String getFontResourcePath() {
        // The family name is inserted unchanged, with no trimming or suffix handling. It must
        // match the .ttf file name under /font/.
        return "/font/" + fontFamily + ".ttf";
    }

    /**
     * 좌측 여백 (pt).
     *
     * <p>= PDF 페이지 가장자리 여백({@link #pdfBorderGap}) + 좌측 패딩({@link #paddingLeft})</p>
     */
    public float getDocumentMarginLeft() {
        // pdfBorderGap is an int and is widened to float before adding. With defaults: left 20 +
        // 10 = 30pt.
        return pdfBorderGap + paddingLeft;
    }

    /**
     * 우측 여백 (pt).
     *
     * <p>= PDF 페이지 가장자리 여백({@link #pdfBorderGap}) + 우측 패딩({@link #paddingRight})</p>
     */
    public float getDocumentMarginRight() {
        // With defaults: 20 + 10 = 30pt.
        return pdfBorderGap + paddingRight;
    }

    /**
     * 상단 여백 (pt).
     *
     * <p>= PDF 페이지 가장자리 여백({@link #pdfBorderGap}) + 상단 패딩({@link #paddingTop})</p>
     */
    public float getDocumentMarginTop() {
        // With defaults: 20 + 5 = 25pt. The header reserve is a separate value and is not included
        // here.
        return pdfBorderGap + paddingTop;
    }

    /**
     * 상단 헤더 영역이 차지하는 높이 (pt).
     *
     * <p>헤더가 숨김이거나 표시할 내용이 없으면 0. 그 외에는 병원명·주소·전화 줄 수
     * (최소 1줄)에 푸터 폰트 기반 줄 높이를 곱하고 8pt 를 더합니다.</p>
     */
    public float getHeaderReserveHeight() {
        // A hidden header reserves nothing, even when hospital details are set.
        if (!isHeaderVisible()) return 0f;
        boolean hasName = hospitalName != null && !hospitalName.isBlank();
        boolean hasAddr = hospitalAddress != null && !hospitalAddress.isBlank();
        boolean hasPhone = hospitalPhone != null && !hospitalPhone.isBlank();
        boolean hasTitle = reportTitle != null && !reportTitle.isBlank();
        // The logo is checked with isEmpty rather than isBlank. A whitespace-only logo string
        // therefore counts as present, while whitespace-only text fields do not.
        boolean hasLogo = logoBase64 != null && !logoBase64.isEmpty();
        // Zero is returned only when every element is missing or blank. Title and logo add no
        // lines of their own, but either one keeps the reserve above zero.
        if (!hasName && !hasAddr && !hasPhone && !hasTitle && !hasLogo) return 0f;
        int lines = 0;
        if (hasName) lines++;
        if (hasAddr) lines++;
        if (hasPhone) lines++;
        // A header with only a title or only a logo still reserves one line, so it never shrinks
        // to the bare 8pt pad. Defaults with name, address and phone give 3 × 15 + 8 = 53pt. A
        // title alone gives 15 + 8 = 23pt.
        if (lines == 0) lines = 1;
        // Line height comes from the footer font, not the title font. With the default 8pt it is
        // (8 + 2) × 1.5 = 15pt per line.
        float lineHeight = (footerFontSize + 2f) * 1.5f;
        return lines * lineHeight + 8f;
    }

    /**
     * 하단 여백 (pt).
     *
     * <p>= PDF 페이지 가장자리 여백({@link #pdfBorderGap}) + 하단 패딩({@link #paddingBottom})</p>
     */
    public float getDocumentMarginBottom() {
        // With defaults: 20 + 15 = 35pt.
        return pdfBorderGap + paddingBottom;
    }

    /**
     * col4 테이블 전체 너비 계산 (컬럼 수 합산).
     *
     * <p>= (관련항목 span + 컨텍스트 span) × 2<br>
     *   예) (4 + 7) × 2 = 22</p>
     *
     * @return col4 전체 컬럼 수
     */
    public int getTableCol4TotalColumns() {
        // Each row holds two label/context pairs, so col4 is always twice getColumn2TotalColumns.
        // With defaults that is 22 versus 11.
        return (tableLabelSpan + tableContextSpan) * 2;
    }

    /**
     * col2 테이블 전체 너비 계산 (컬럼 수 합산).
     *
     * <p>= tableLabelSpan + tableContextSpan<br>
     *   예) 4 + 7 = 11</p>
     *
     * @return col2 전체 컬럼 수
     */
    public int getColumn2TotalColumns() {
        // Must stay consistent with the col4 count, which doubles this sum.
        return tableLabelSpan + tableContextSpan;
    }

    /**
     * 필드 표시 여부 체크.
     *
     * <p>fieldVisibility 맵에서 fieldId를 검색하여 표시 여부 반환.
     * 맵에 없으면 기본값 true(표시).</p>
     *
     * @param fieldId 필드 ID
     * @return true: 표시, false: 숨김
     */
    public boolean isFieldVisible(String fieldId) {
        if (fieldId == null) return true;
        // An empty map short-cuts to visible. The lookup below gives the same result, since
        // absence also means visible there.
        if (fieldVisibility.isEmpty()) return true;
        Boolean visible = fieldVisibility.get(fieldId);
        // A null value can only get in through setFieldVisibilityMap. Here it reads as visible,
        // not hidden.
        return visible == null ? true : visible;
    }

    /**
     * 필드 표시 여부 체크 (미설정 시 지정한 기본값 사용).
     *
     * @param fieldId 필드 ID
     * @param defaultVisible fieldId 가 null 이거나 맵에 없을 때의 값
     * @return true: 표시, false: 숨김
     */
    public boolean isFieldVisible(String fieldId, boolean defaultVisible) {
        // A null fieldId or a missing entry yields the caller's default here, unlike the
        // one-argument overload. The same field can read differently depending on which overload
        // is used.
        if (fieldId == null) return defaultVisible;
        Boolean visible = fieldVisibility.get(fieldId);
        return visible != null ? visible : defaultVisible;
    }

    /**
     * 필드 표시 여부 설정.
     *
     * @param fieldId 필드 ID
     * @param visible true: 표시, false: 숨김
     */
    public void setFieldVisibility(String fieldId, boolean visible) {
        if (fieldId != null) {
            // A null fieldId is ignored, so no null key enters the map through this setter.
            fieldVisibility.put(fieldId, visible);
        }
    }

    /**
     * 필드 표시 여부 맵 일괄 설정 (복사하여 저장).
     *
     * @param fv fieldId → visible 매핑. null 이면 fieldVisibility 초기화.
     */
    public void setFieldVisibilityMap(Map<String, Boolean> fv) {
        // Null resets to an empty map rather than storing null, so the lookups never dereference
        // null.
        if (fv == null) {
            this.fieldVisibility = new HashMap<>();
            return;
        }
        // Copied, so later changes to the caller's map do not alter visibility.
        this.fieldVisibility = new HashMap<>(fv);
    }

    /**
     * 필드 표시 맵 복사본 반환.
     *
     * @return 필드 표시 맵 복사본
     */
    public Map<String, Boolean> getFieldVisibility() {
        return new HashMap<>(fieldVisibility);
    }

    /**
     * 특정 필드의 순서 설정.
     *
     * <p>order 작을수록 앞에 배치.</p>
     *
     * @param fieldId 필드 ID
     * @param order 표시 순서
     */
    public void setFieldOrder(String fieldId, int order) {
        fieldOrder.put(fieldId, order);
    }

    public Map<String, Integer> getFieldOrder() {
        return new HashMap<>(fieldOrder);
    }

    /**
     * 특정 필드의 순서 값 반환. 미설정 시 Integer.MAX_VALUE.
     */
    public int getFieldOrderValue(String fieldId) {
        // Unset fields get Integer.MAX_VALUE so they sort after every explicit order. Compare
        // orders with Integer.compare, because subtracting MAX_VALUE from a negative order
        // overflows.
        return fieldOrder.getOrDefault(fieldId, Integer.MAX_VALUE);
    }

    /**
     * Findings 섹션 순서 설정 (복사하여 저장). null 이면 기본 순서.
     */
    public void setFindingSectionOrder(List<String> order) {
        // An empty list is stored as given and only turned into null when read.
        this.findingSectionOrder = (order != null) ? new ArrayList<>(order) : null;
    }

    /** Findings 섹션 순서 반환. null 또는 빈 목록이면 null (기본 순서). */
    public List<String> getFindingSectionOrder() {
        // Null and empty both come back as null, so callers only test for null to choose the
        // default order. A non-empty result is a copy.
        return (findingSectionOrder != null && !findingSectionOrder.isEmpty())
                ? new ArrayList<>(findingSectionOrder) : null;
    }

    /**
     * mass 서술 속성 순서 설정 (복사하여 저장). null = 기본 순서.
     */
    public void setAttributeOrder(List<String> order) {
        this.attributeOrder = (order != null) ? new ArrayList<>(order) : null;
    }

    /** mass 서술 속성 순서 반환. null 또는 빈 목록이면 null (기본 순서). */
    public List<String> getAttributeOrder() {
        return (attributeOrder != null && !attributeOrder.isEmpty())
                ? new ArrayList<>(attributeOrder) : null;
    }

    /** mass diagram 크기 배율 (0 = 기본). */
    public void setDiagramMassScale(double scale) { this.diagramMassScale = scale; }
    public double getDiagramMassScale() { return diagramMassScale; }

    /** mass diagram 벡터 렌더링 여부 (기본 true). */
    public boolean isDiagramVectorRender() { return diagramVectorRender; }
    public void setDiagramVectorRender(boolean v) { this.diagramVectorRender = v; }

    /** mass diagram 범례 표시 여부 (기본 true). */
    public boolean isDiagramLegend() { return diagramLegend; }
    public void setDiagramLegend(boolean v) { this.diagramLegend = v; }

    /** Findings 요약 모드 여부. */
    public boolean isSummaryFindings() { return summaryFindings; }
    public void setSummaryFindings(boolean v) { this.summaryFindings = v; }

    /** 환자성명을 한글만 남길지 여부. */
    public boolean isPatientNameKoreanOnly() { return patientNameKoreanOnly; }
    public void setPatientNameKoreanOnly(boolean v) { this.patientNameKoreanOnly = v; }

    /** 시각 분 단위 표시 여부. */
    public boolean isClockMinutePrecision() { return clockMinutePrecision; }
    public void setClockMinutePrecision(boolean v) { this.clockMinutePrecision = v; }

    /** OCR 프리셋. null = 사용 안 함. */
    public String getOcrPreset() { return ocrPreset; }
    public void setOcrPreset(String m) { this.ocrPreset = m; }

    /** 영상소견 분류 체계 모드. */
    public void setCategoryMode(String mode) { this.categoryMode = mode; }
    public String getCategoryMode() { return categoryMode; }

    /** mass 문장 Nature 라벨. null 또는 빈 값이면 null. */
    public void setMassNatureLabel(String label) { this.massNatureLabel = label; }
    /**
     * The raw value is kept and blank text becomes null only on read. The String getters below
     * follow the same rule.
     */
    public String getMassNatureLabel() { return (massNatureLabel != null && !massNatureLabel.isBlank()) ? massNatureLabel : null; }
    /** 집계 모드에서 분리할 속성 id 목록. null 또는 빈 목록이면 null. */
    public void setAggregateAttributes(java.util.List<String> attrs) { this.aggregateAttributes = (attrs != null) ? new java.util.ArrayList<>(attrs) : null; }
    public java.util.List<String> getAggregateAttributes() { return (aggregateAttributes != null && !aggregateAttributes.isEmpty()) ? new java.util.ArrayList<>(aggregateAttributes) : null; }
    /** 권고 옵션 목록. null 또는 빈 목록이면 null. */
    public void setRecommendationOptions(java.util.List<String> options) { this.recommendationOptions = (options != null) ? new java.util.ArrayList<>(options) : null; }
    public java.util.List<String> getRecommendationOptions() { return (recommendationOptions != null && !recommendationOptions.isEmpty()) ? new java.util.ArrayList<>(recommendationOptions) : null; }
    /** 석회화 옵션 목록. null 또는 빈 목록이면 null. */
    public void setCalcificationOptions(java.util.List<String> options) { this.calcificationOptions = (options != null) ? new java.util.ArrayList<>(options) : null; }
    public java.util.List<String> getCalcificationOptions() { return (calcificationOptions != null && !calcificationOptions.isEmpty()) ? new java.util.ArrayList<>(calcificationOptions) : null; }
    /** mass 서술 문장 포맷. null 또는 빈 값이면 null. */
    public void setMassSentenceFormat(String format) { this.massSentenceFormat = format; }
    public String getMassSentenceFormat() { return (massSentenceFormat != null && !massSentenceFormat.isBlank()) ? massSentenceFormat : null; }
    /** Nature 옵션 목록 — null/빈 = 기본. */
    public void setNatureOptions(java.util.List<String> options) { this.natureOptions = (options != null) ? new java.util.ArrayList<>(options) : null; }
    public java.util.List<String> getNatureOptions() { return (natureOptions != null && !natureOptions.isEmpty()) ? new java.util.ArrayList<>(natureOptions) : null; }
    /** Shape 옵션 목록 — null/빈 = 기본. */
    public void setShapeOptions(java.util.List<String> options) { this.shapeOptions = (options != null) ? new java.util.ArrayList<>(options) : null; }
    public java.util.List<String> getShapeOptions() { return (shapeOptions != null && !shapeOptions.isEmpty()) ? new java.util.ArrayList<>(shapeOptions) : null; }
    /** Nature 디폴트. null = 미선택. */
    public void setDefaultNature(String nature) { this.defaultNature = nature; }
    public String getDefaultNature() { return (defaultNature != null && !defaultNature.isBlank()) ? defaultNature : null; }
    /** Shape 디폴트. null = 미선택. */
    public void setDefaultShape(String shape) { this.defaultShape = shape; }
    public String getDefaultShape() { return (defaultShape != null && !defaultShape.isBlank()) ? defaultShape : null; }
    /** 액와 Nature 디폴트. null = 미선택. */
    public void setAxillaDefaultNature(String nature) { this.axillaDefaultNature = nature; }
    public String getAxillaDefaultNature() { return (axillaDefaultNature != null && !axillaDefaultNature.isBlank()) ? axillaDefaultNature : null; }

    /**
     * caller override 가 있으면 그 라벨, 없으면 default 반환.
     *
     * @param fieldId 필드 key
     * @param defaultLabel fallback 라벨
     * @return caller override 우선, 없으면 defaultLabel
     */
    public String getFieldLabel(String fieldId, String defaultLabel) {
        if (fieldId == null) return defaultLabel;
        String custom = fieldLabels.get(fieldId);
        // A blank override counts as absent, and the default label is used.
        return (custom != null && !custom.isBlank()) ? custom : defaultLabel;
    }

    /**
     * caller 가 필드별 라벨 명시 설정.
     *
     * @param fieldId 필드 key
     * @param label caller 가 입력한 라벨 (null 또는 빈 문자열 시 설정 제거)
     */
    public void setFieldLabel(String fieldId, String label) {
        if (fieldId == null) return;
        // Null or blank removes the override, so getFieldLabel falls back to the default again.
        if (label == null || label.isBlank()) {
            fieldLabels.remove(fieldId);
        } else {
            fieldLabels.put(fieldId, label);
        }
    }

    /**
     * caller 가 설정한 라벨 맵 복사본 반환.
     *
     * @return caller override 만 포함된 맵 복사본
     */
    public Map<String, String> getFieldLabels() {
        return new HashMap<>(fieldLabels);
    }

    /**
     * 필드 fallback 텍스트 반환.
     *
     * @param fieldId 필드 key
     * @return fallback 문자열 (미설정 = null)
     */
    public String getFieldFallback(String fieldId) {
        // A null fieldId returns null without a lookup.
        if (fieldId == null) return null;
        return fieldFallbacks.get(fieldId);
    }

    /**
     * 위치별 fallback 텍스트 반환.
     * <p>위치별 값이 없으면 일반 fallback 사용</p>
     */
    public String getFieldFallback(String fieldId, String position) {
        if (fieldId == null) return null;
        Map<String, String> detail = fieldFallbacksDetail.get(fieldId);
        // A null position skips the per-position map and goes straight to the general fallback.
        if (detail != null && position != null) {
            String text = detail.get(position);
            // Only null falls through to the general fallback. An empty-string position text still
            // overrides it.
            if (text != null) return text;
        }
        return fieldFallbacks.get(fieldId);
    }

    /**
     * caller 가 필드 fallback 텍스트 명시 설정 (null 이면 제거).
     */
    public void setFieldFallback(String fieldId, String fallbackText) {
        if (fieldId == null) return;
        // Only null removes the entry. An empty or blank string is stored and later returned as
        // the fallback text, unlike labels, where blank means removal.
        if (fallbackText != null) {
            fieldFallbacks.put(fieldId, fallbackText);
        } else {
            fieldFallbacks.remove(fieldId);
        }
    }

    /**
     * caller 가 위치별 fallback 텍스트 명시 설정 (null 이면 제거).
     */
    public void setFieldFallback(String fieldId, String position, String fallbackText) {
        // A null fieldId or position is ignored. It is not routed to the general fallback; the
        // two-argument setter handles that.
        if (fieldId == null || position == null) return;
        if (fallbackText != null) {
            fieldFallbacksDetail.computeIfAbsent(fieldId, k -> new HashMap<>()).put(position, fallbackText);
        } else {
            Map<String, String> detail = fieldFallbacksDetail.get(fieldId);
            if (detail != null) {
                detail.remove(position);
                // An inner map left empty is dropped, so fieldFallbacksDetail keeps no empty
                // entries for a field.
                if (detail.isEmpty()) fieldFallbacksDetail.remove(fieldId);
            }
        }
    }

    /**
     * 상세 정보 필드 라벨 반환.
     *
     * @param fieldId 상세 필드 key
     * @param defaultLabel caller 미설정 시 사용할 라벨
     * @return caller override 우선, 없으면 defaultLabel
     */
    public String getDetailLabel(String fieldId, String defaultLabel) {
        if (fieldId == null) return defaultLabel;
        String custom = detailLabels.get(fieldId);
        return (custom != null && !custom.isBlank()) ? custom : defaultLabel;
    }

    /**
     * caller 가 상세 필드 라벨 명시 설정.
     *
     * @param fieldId 상세 필드 key
     * @param label caller 가 입력한 라벨 (null 또는 빈 문자열 시 설정 제거)
     */
    public void setDetailLabel(String fieldId, String label) {
        if (fieldId == null) return;
        if (label == null || label.isBlank()) {
            detailLabels.remove(fieldId);
        } else {
            detailLabels.put(fieldId, label);
        }
    }

    /**
     * caller 가 설정한 상세 라벨 맵 복사본 반환.
     */
    public Map<String, String> getDetailLabels() {
        return new HashMap<>(detailLabels);
    }

    /** fallback 텍스트 맵 복사본 반환. */
    public Map<String, String> getFieldFallbacks() {
        return new HashMap<>(fieldFallbacks);
    }

    /** 위치별 fallback 텍스트 맵의 깊은 복사본 반환. */
    public Map<String, Map<String, String>> getFieldFallbacksDetail() {
        Map<String, Map<String, String>> copy = new HashMap<>();
        for (Map.Entry<String, Map<String, String>> e : fieldFallbacksDetail.entrySet()) {
            Map<String, String> innerMap = e.getValue();
            // Inner maps are copied as well, so callers cannot change stored fallbacks through the
            // result. A null inner map becomes an empty one.
            copy.put(e.getKey(), innerMap != null ? new HashMap<>(innerMap) : new HashMap<>());
        }
        return copy;
    }

    public String getFontFamily() { return fontFamily; }
    public void setFontFamily(String fontFamily) { this.fontFamily = fontFamily; }

    public float getTitleFontSize() { return titleFontSize; }
    public void setTitleFontSize(float size) { this.titleFontSize = size; }

    public float getLargeFontSize() { return largeFontSize; }
    public void setLargeFontSize(float size) { this.largeFontSize = size; }

    public float getMidFontSize() { return midFontSize; }
    public void setMidFontSize(float size) { this.midFontSize = size; }

    public float getSmallFontSize() { return smallFontSize; }
    public void setSmallFontSize(float size) { this.smallFontSize = size; }

    public int getTableLabelSpan() { return tableLabelSpan; }
    public void setTableLabelSpan(int span) { this.tableLabelSpan = span; }

    public int getTableContextSpan() { return tableContextSpan; }
    public void setTableContextSpan(int span) { this.tableContextSpan = span; }

    public float getFooterFontSize() { return footerFontSize; }
    public void setFooterFontSize(float size) { this.footerFontSize = size; }

    public String getPaperSize() { return paperSize; }
    public void setPaperSize(String size) { this.paperSize = size; }

    public int getPdfBorderGap() { return pdfBorderGap; }
    public void setPdfBorderGap(int gap) { this.pdfBorderGap = gap; }

    public float getPaddingTop() { return paddingTop; }
    public void setPaddingTop(float p) { this.paddingTop = p; }

    public float getPaddingBottom() { return paddingBottom; }
    public void setPaddingBottom(float p) { this.paddingBottom = p; }

    public float getPaddingLeft() { return paddingLeft; }
    public void setPaddingLeft(float p) { this.paddingLeft = p; }

    public float getPaddingRight() { return paddingRight; }
    public void setPaddingRight(float p) { this.paddingRight = p; }

    public int getIndentPixel() { return indentPixel; }
    public void setIndentPixel(int px) { this.indentPixel = px; }

    public int getBreastImageWidth() { return breastImageWidth; }
    public void setBreastImageWidth(int w) { this.breastImageWidth = w; }

    public int getDicomWidth() { return dicomWidth; }
    public void setDicomWidth(int w) { this.dicomWidth = w; }

    public float getDicomCol2SpacingBefore() { return dicomCol2SpacingBefore; }
    public void setDicomCol2SpacingBefore(float v) { this.dicomCol2SpacingBefore = v; }

    public boolean isHeaderVisible() { return headerVisible; }
    public void setHeaderVisible(boolean v) { this.headerVisible = v; }

    public boolean isFooterVisible() { return footerVisible; }
    public void setFooterVisible(boolean v) { this.footerVisible = v; }

    public String getFooterHeaderText() { return footerHeaderText; }
    public void setFooterHeaderText(String text) { this.footerHeaderText = text; }

    public int getFooterHeight() { return footerHeight; }
    public void setFooterHeight(int h) { this.footerHeight = h; }

    /**
     * Returns a clone, so callers cannot change the stored widths.
     */
    public int[] getFooterTableWidths() { return footerTableWidths.clone(); }
    /**
     * The array is cloned on the way in. A null array throws NullPointerException.
     */
    public void setFooterTableWidths(int[] widths) { this.footerTableWidths = widths.clone(); }

    public int getWatermarkGap() { return watermarkGap; }
    public void setWatermarkGap(int gap) { this.watermarkGap = gap; }

    public float getWatermarkOpacity() { return watermarkOpacity; }
    public void setWatermarkOpacity(float op) { this.watermarkOpacity = op; }

    public String getLogoBase64() { return logoBase64; }
    public void setLogoBase64(String b64) { this.logoBase64 = b64; }

    public String getHospitalName() { return hospitalName; }
    public void setHospitalName(String v) { this.hospitalName = v; }

    public String getHospitalAddress() { return hospitalAddress; }
    public void setHospitalAddress(String v) { this.hospitalAddress = v; }

    public String getHospitalPhone() { return hospitalPhone; }
    public void setHospitalPhone(String v) { this.hospitalPhone = v; }

    public String getReportTitle() { return reportTitle; }
    public void setReportTitle(String v) { this.reportTitle = v; }

    public boolean isPageNumberVisible() { return pageNumberVisible; }
    public void setPageNumberVisible(boolean v) { this.pageNumberVisible = v; }

    public boolean isPrintDateVisible() { return printDateVisible; }
    public void setPrintDateVisible(boolean v) { this.printDateVisible = v; }

    public String getDisclaimer() { return disclaimer; }
    public void setDisclaimer(String v) { this.disclaimer = v; }

    public Integer getMaxImages() { return maxImages; }
    public void setMaxImages(Integer max) { this.maxImages = max; }

    public String getImageSize() { return imageSize; }
    public void setImageSize(String s) { this.imageSize = s; }

}
