/*
 * Holds one report profile as a Gson-mapped object tree and turns it into a ReportStyle for PDF
 * generation. JSON enters through fromJson or fromJsonObject, which let Gson fill Layout, Presets
 * and their nested parts and then call ensureDefaults to restore null sections, timestamps, field
 * types and the preset category map; createDefault builds a fresh profile with six visible fields
 * instead. toJson and toJsonObject write the tree back, and contentHash canonicalizes the
 * toJsonObject output without identifiers and timestamps. toReportStyle copies only the layout
 * values that are set onto a new ReportStyle and leaves its defaults otherwise.
 */
package elbelor.rpt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report Profile Model
 *
 * <p>Describes the configuration and format of a report. This refers to the entire
 * report config+format, not Word/HTML document templates.
 *
 * <p>This class maps to the JSON schema and provides conversion to
 * {@link ReportStyle} for PDF generation.</p>
 *
 */
public class ReportProfile {

    /**
     * Warnings are logged only from the SHA-256 fallback in contentHash and from fromJson on
     * malformed input.
     */
    private static final Logger log = LoggerFactory.getLogger(ReportProfile.class);
    /**
     * One shared Gson instance, which is thread-safe, parses, writes and quotes keys in
     * canonicalize. Because serializeNulls is on, toJson output carries null keys such as
     * display_name and version, and toJsonObject strips those two afterwards.
     */
    private static final Gson GSON = new GsonBuilder()
                .setPrettyPrinting()
                .serializeNulls()
                .create();
    /**
     * Local date-time at second precision with a literal T and no zone or offset. The constructor,
     * ensureDefaults and touchUpdated format with it, and created and updated are stored as these
     * strings and are not parsed back here.
     */
    private static final DateTimeFormatter DT_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    // ==================== Root Fields ====================

    /** Template id */
    @SerializedName("template_id")
    private String templateId;

    /** Institution name */
    @SerializedName("institution_name")
    private String institutionName;

    /** Template name (e.g. "기본 템플릿") */
    private String name;

    /** Template type */
    private String type;

    /** Whether this is the default template */
    @SerializedName("is_default")
    private boolean isDefault;

    /** Creation timestamp (ISO 8601) */
    private String created;

    /** Last update timestamp (ISO 8601) */
    private String updated;

    /** 사용자 지정 표시 이름 */
    @SerializedName("display_name")
    private String displayName;

    /** 템플릿 스키마 버전 (nullable) */
    @SerializedName("version")
    private Integer version;

    /** 현재 스키마 버전 */
    public static final int TEMPLATE_SCHEMA_VERSION = 1;

    /** version 필드가 없는 구버전 템플릿의 논리 버전 */
    public static final int TEMPLATE_SCHEMA_VERSION_LEGACY = 0;

    /**
     * A missing or JSON-null version reads as TEMPLATE_SCHEMA_VERSION_LEGACY (0). getVersionRaw
     * returns null in that case, so callers can tell it apart from a stored number.
     */
    public int getSchemaVersion() { return version != null ? version : TEMPLATE_SCHEMA_VERSION_LEGACY; }
    public Integer getVersionRaw() { return version; }
    /**
     * Setting null makes toJsonObject omit the key and makes getSchemaVersion report legacy 0.
     */
    public void setVersion(Integer v) { this.version = v; }

    // ==================== Layout ====================

    private Layout layout = new Layout();

    // ==================== Presets ====================

    private Presets presets;

    // ==================== Inner Classes ====================

    /**
     * Layout configuration mapping to ReportStyle fields.
     */
    public static class Layout {

        /**
         * Gson builds Layout through its field initializers, so a layout without paper_size keeps
         * A4. An explicit JSON null passes through, and toReportStyle then leaves the style's own
         * paper size.
         */
        @SerializedName("paper_size")
        private String paperSize = "A4";

        private Margin margin = new Margin();

        /**
         * Forwarded to the style only when non-null. The named font is not checked here.
         */
        @SerializedName("font_family")
        private String fontFamily = "NanumGothic";

        /**
         * A primitive float, so a missing key keeps 11 and a JSON null cannot clear it.
         * toReportStyle forwards it as the mid font size only when it is above zero, so 0 or a
         * negative value keeps the style default.
         */
        @SerializedName("font_size")
        private float fontSize = 11.0f;

        /**
         * Header, footer and fields start non-null, but an explicit JSON null replaces them.
         * ensureDefaults puts fresh instances back after parsing, and toReportStyle still checks
         * each one because setters can store null.
         */
        private Header header = new Header();
        private Footer footer = new Footer();
        private List<FieldConfig> fields = new ArrayList<>();

        /**
         * Keyed label overrides, passed one by one to setDetailLabel. A null or empty map leaves
         * the style untouched.
         */
        @SerializedName("detail_labels")
        private Map<String, String> detailLabels;

        /**
         * Handed to the style unchanged when non-empty, as attributeOrder is below; entry order is
         * kept as given.
         */
        @SerializedName("finding_section_order")
        private List<String> findingSectionOrder;

        @SerializedName("attribute_order")
        private List<String> attributeOrder;

        /** 병변 다이어그램 설정 */
        private Diagram diagram;

        /** 카테고리 운영 모드 */
        @com.google.gson.annotations.SerializedName("category_mode")
        private String categoryMode;

        /** 종괴 성상 라벨 */
        @com.google.gson.annotations.SerializedName("mass_nature_label")
        private String massNatureLabel;

        /** 환자명 자동기입 한글전용 */
        @com.google.gson.annotations.SerializedName("patient_name_korean_only")
        private Boolean patientNameKoreanOnly;

        /** 요약 소견 자동 생성 */
        @com.google.gson.annotations.SerializedName("summary_findings")
        private Boolean summaryFindings;

        /** Clock 분 단위 정밀도 (구 키 clock_half_hour_precision 도 읽음) */
        @com.google.gson.annotations.SerializedName(value="clock_minute_precision", alternate="clock_half_hour_precision")
        private Boolean clockMinutePrecision;

        /** 집계 속성 */
        @com.google.gson.annotations.SerializedName("aggregate_attributes")
        private List<String> aggregateAttributes;

        /** 권고 콤보 옵션 */
        @com.google.gson.annotations.SerializedName("recommendation_options")
        private List<String> recommendationOptions;

        /** 석회화 콤보 옵션 */
        @com.google.gson.annotations.SerializedName("calcification_options")
        private List<String> calcificationOptions;

        /** 종괴 문장 출력 포맷 */
        @com.google.gson.annotations.SerializedName("mass_sentence_format")
        private String massSentenceFormat;

        /** 병변 카드 nature 콤보 옵션 */
        @com.google.gson.annotations.SerializedName("nature_options")
        private List<String> natureOptions;
        /** 병변 카드 shape 콤보 옵션 */
        @com.google.gson.annotations.SerializedName("shape_options")
        private List<String> shapeOptions;
        /** 카드 신규 기본 nature */
        @com.google.gson.annotations.SerializedName("default_nature")
        private String defaultNature;
        /** 카드 신규 기본 shape */
        @com.google.gson.annotations.SerializedName("default_shape")
        private String defaultShape;
        /** 액와 카드 기본 nature */
        @com.google.gson.annotations.SerializedName("axilla_default_nature")
        private String axillaDefaultNature;

        /** OCR 파라미터 프리셋 */
        @com.google.gson.annotations.SerializedName("ocr")
        private Ocr ocr;

        public Ocr getOcr() { return ocr; }
        public void setOcr(Ocr ocr) { this.ocr = ocr; }

        public String getPaperSize() { return paperSize; }
        public void setPaperSize(String paperSize) { this.paperSize = paperSize; }
        public Margin getMargin() { return margin; }
        public void setMargin(Margin margin) { this.margin = margin; }
        public String getFontFamily() { return fontFamily; }
        public void setFontFamily(String fontFamily) { this.fontFamily = fontFamily; }
        public float getFontSize() { return fontSize; }
        public void setFontSize(float fontSize) { this.fontSize = fontSize; }
        public Header getHeader() { return header; }
        public void setHeader(Header header) { this.header = header; }
        public Footer getFooter() { return footer; }
        public void setFooter(Footer footer) { this.footer = footer; }
        /**
         * Returns the stored list itself, so callers that add or reorder entries change what
         * toReportStyle and serialization see.
         */
        public List<FieldConfig> getFields() { return fields; }
        public void setFields(List<FieldConfig> fields) { this.fields = fields; }
        public Map<String, String> getDetailLabels() { return detailLabels; }
        public void setDetailLabels(Map<String, String> detailLabels) { this.detailLabels = detailLabels; }
        public List<String> getFindingSectionOrder() { return findingSectionOrder; }
        public void setFindingSectionOrder(List<String> findingSectionOrder) { this.findingSectionOrder = findingSectionOrder; }
        public List<String> getAttributeOrder() { return attributeOrder; }
        public void setAttributeOrder(List<String> attributeOrder) { this.attributeOrder = attributeOrder; }
        public Diagram getDiagram() { return diagram; }
        public void setDiagram(Diagram diagram) { this.diagram = diagram; }
        public String getCategoryMode() { return categoryMode; }
        public void setCategoryMode(String categoryMode) { this.categoryMode = categoryMode; }
        public String getMassNatureLabel() { return massNatureLabel; }
        public void setMassNatureLabel(String massNatureLabel) { this.massNatureLabel = massNatureLabel; }
        public Boolean getPatientNameKoreanOnly() { return patientNameKoreanOnly; }
        public void setPatientNameKoreanOnly(Boolean patientNameKoreanOnly) { this.patientNameKoreanOnly = patientNameKoreanOnly; }
        public Boolean getSummaryFindings() { return summaryFindings; }
        public void setSummaryFindings(Boolean summaryFindings) { this.summaryFindings = summaryFindings; }
        public List<String> getAggregateAttributes() { return aggregateAttributes; }
        public void setAggregateAttributes(List<String> aggregateAttributes) { this.aggregateAttributes = aggregateAttributes; }
        public List<String> getRecommendationOptions() { return recommendationOptions; }
        public void setRecommendationOptions(List<String> recommendationOptions) { this.recommendationOptions = recommendationOptions; }
        public List<String> getCalcificationOptions() { return calcificationOptions; }
        public void setCalcificationOptions(List<String> calcificationOptions) { this.calcificationOptions = calcificationOptions; }
        public String getMassSentenceFormat() { return massSentenceFormat; }
        public void setMassSentenceFormat(String massSentenceFormat) { this.massSentenceFormat = massSentenceFormat; }
        public List<String> getNatureOptions() { return natureOptions; }
        public void setNatureOptions(List<String> natureOptions) { this.natureOptions = natureOptions; }
        public List<String> getShapeOptions() { return shapeOptions; }
        public void setShapeOptions(List<String> shapeOptions) { this.shapeOptions = shapeOptions; }
        public String getDefaultNature() { return defaultNature; }
        public void setDefaultNature(String defaultNature) { this.defaultNature = defaultNature; }
        public String getDefaultShape() { return defaultShape; }
        public void setDefaultShape(String defaultShape) { this.defaultShape = defaultShape; }
        public String getAxillaDefaultNature() { return axillaDefaultNature; }
        public void setAxillaDefaultNature(String axillaDefaultNature) { this.axillaDefaultNature = axillaDefaultNature; }
        public Boolean getClockMinutePrecision() { return clockMinutePrecision; }
        public void setClockMinutePrecision(Boolean clockMinutePrecision) { this.clockMinutePrecision = clockMinutePrecision; }
    }

    /**
     * 병변 다이어그램 설정. null 필드 = 미지정(스타일 기본값 유지).
     */
    public static class Diagram {
        /**
         * Nullable wrappers mark unset values. toReportStyle applies massScale only when it is
         * non-null and above zero, so 0 or a negative scale keeps the style default.
         */
        @SerializedName("mass_scale")
        private Float massScale;
        /**
         * vectorRender and legend are applied whenever they are non-null, so an explicit false
         * overrides the style instead of being treated as unset.
         */
        @SerializedName("vector_render")
        private Boolean vectorRender;
        /** 범례 표시 여부 */
        @SerializedName("legend")
        private Boolean legend;

        public Float getMassScale() { return massScale; }
        public void setMassScale(Float massScale) { this.massScale = massScale; }
        public Boolean getVectorRender() { return vectorRender; }
        public void setVectorRender(Boolean vectorRender) { this.vectorRender = vectorRender; }
        public Boolean getLegend() { return legend; }
        public void setLegend(Boolean legend) { this.legend = legend; }
    }

    /** OCR 파라미터 프리셋 설정 */
    public static class Ocr {
        /** 프리셋 이름 */
        @SerializedName("preset")
        private String preset;
        public String getPreset() { return preset; }
        public void setPreset(String preset) { this.preset = preset; }
    }

    /**
     * Margin values.
     * ReportStyle.paddingXxx = margin - pdfBorderGap (applied at style conversion).
     */
    public static class Margin {
        /**
         * Defaults for a Margin built by Gson or by new Margin(), which ensureDefaults also uses
         * when the JSON margin is null. toReportStyle subtracts the style's border gap from each
         * value and clamps at zero.
         */
        private float top = 25;
        private float bottom = 35;
        private float left = 30;
        private float right = 30;

        public Margin() {}
        /**
         * Arguments run top, bottom, left, right, not the clockwise order top, right, bottom,
         * left, so the middle two are easy to swap by mistake.
         */
        public Margin(float top, float bottom, float left, float right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        public float getTop() { return top; }
        public void setTop(float top) { this.top = top; }
        public float getBottom() { return bottom; }
        public void setBottom(float bottom) { this.bottom = bottom; }
        public float getLeft() { return left; }
        public void setLeft(float left) { this.left = left; }
        public float getRight() { return right; }
        public void setRight(float right) { this.right = right; }
    }

    /**
     * Header section configuration (maps to ReportStyle.hospital*, headerVisible)
     */
    public static class Header {
        /**
         * Visible by default. toReportStyle copies this flag whenever the header is non-null, but
         * copies the text fields only when they are non-null. hospitalName is not copied directly;
         * it enters the hospital-name precedence chain.
         */
        private boolean visible = true;

        /**
         * Kept as a string and handed to the style unchanged. Its content is not decoded or
         * checked here.
         */
        @SerializedName("logo_base64")
        private String logoBase64;

        @SerializedName("hospital_name")
        private String hospitalName;

        @SerializedName("hospital_address")
        private String hospitalAddress;

        @SerializedName("hospital_phone")
        private String hospitalPhone;

        private String title;

        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public String getLogoBase64() { return logoBase64; }
        public void setLogoBase64(String logoBase64) { this.logoBase64 = logoBase64; }
        public String getHospitalName() { return hospitalName; }
        public void setHospitalName(String hospitalName) { this.hospitalName = hospitalName; }
        public String getHospitalAddress() { return hospitalAddress; }
        public void setHospitalAddress(String hospitalAddress) { this.hospitalAddress = hospitalAddress; }
        public String getHospitalPhone() { return hospitalPhone; }
        public void setHospitalPhone(String hospitalPhone) { this.hospitalPhone = hospitalPhone; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
    }

    /**
     * Footer section configuration (maps to ReportStyle.footer*, disclaimer)
     */
    public static class Footer {
        /**
         * By default the footer is visible, shows page numbers and hides the print date. All three
         * booleans are copied whenever the footer is non-null, unlike disclaimer, which is copied
         * only when set.
         */
        private boolean visible = true;

        @SerializedName("page_number")
        private boolean pageNumber = true;

        @SerializedName("print_date")
        private boolean printDate = false;

        private String disclaimer;

        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public boolean isPageNumber() { return pageNumber; }
        public void setPageNumber(boolean pageNumber) { this.pageNumber = pageNumber; }
        public boolean isPrintDate() { return printDate; }
        public void setPrintDate(boolean printDate) { this.printDate = printDate; }
        public String getDisclaimer() { return disclaimer; }
        public void setDisclaimer(String disclaimer) { this.disclaimer = disclaimer; }
    }

    /**
     * Per-field visibility and ordering (maps to ReportStyle field visibility and order)
     */
    public static class FieldConfig {
        /**
         * A null id gets no visibility, order, label or fallback settings in toReportStyle. A text
         * block or separator with a null id is still added as a custom block.
         */
        private String id;
        private boolean visible = true;
        /**
         * Zero, the default for a missing key, and negative values are not sent to setFieldOrder,
         * so the style keeps its own ordering for that field. createDefault numbers its fields
         * from 1 for this reason.
         */
        private int order;

        @SerializedName("max_images")
        private Integer maxImages;

        @SerializedName("image_size")
        private String imageSize;

        @SerializedName("custom_label")
        private String customLabel;

        @SerializedName("fallback_text")
        private String fallbackText;

        /**
         * When this map is non-empty it wins: each pair becomes a keyed fallback and fallbackText
         * is ignored even if set. Example: {"a": "x"} together with fallbackText "y" yields only
         * the keyed fallback a→x.
         */
        @SerializedName("fallback_texts")
        private Map<String, String> fallbackTexts;

        /**
         * Defaults to builtin for new objects and for missing keys. A JSON null sets it to null,
         * and ensureDefaults turns that back into builtin.
         */
        @SerializedName("field_type")
        private String fieldType = TYPE_BUILTIN;

        @SerializedName("content")
        private String content;

        /** Field type constants */
        public static final String TYPE_BUILTIN = "builtin";
        /**
         * Only these two types become ReportStyle custom blocks; builtin and any other string do
         * not.
         */
        public static final String TYPE_TEXT_BLOCK = "text_block";
        public static final String TYPE_SEPARATOR = "separator";

        public FieldConfig() {}

        /**
         * Sets id, visibility and order. fieldType stays builtin, and the optional settings stay
         * null.
         */
        public FieldConfig(String id, boolean visible, int order) {
            this.id = id;
            this.visible = visible;
            this.order = order;
        }

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public int getOrder() { return order; }
        public void setOrder(int order) { this.order = order; }

        /** Max images to include (only meaningful for "images" field) */
        public Integer getMaxImages() { return maxImages; }
        public void setMaxImages(Integer maxImages) { this.maxImages = maxImages; }

        /** Image size (only meaningful for "images" field) */
        public String getImageSize() { return imageSize; }
        public void setImageSize(String imageSize) { this.imageSize = imageSize; }

        /** Custom label override */
        public String getCustomLabel() { return customLabel; }
        public void setCustomLabel(String customLabel) { this.customLabel = customLabel; }

        /** 단일 대체 문구 (fallbackTexts 가 없을 때 사용) */
        public String getFallbackText() { return fallbackText; }
        public void setFallbackText(String fallbackText) { this.fallbackText = fallbackText; }

        /**
         * 키별 대체 문구 맵
         */
        public Map<String, String> getFallbackTexts() { return fallbackTexts; }
        public void setFallbackTexts(Map<String, String> fallbackTexts) { this.fallbackTexts = fallbackTexts; }

        /** 필드 유형 (builtin/text_block/separator) */
        public String getFieldType() { return fieldType; }
        public void setFieldType(String fieldType) { this.fieldType = fieldType; }

        /** 텍스트 블록 내용 (fieldType="text_block"인 경우) */
        public String getContent() { return content; }
        public void setContent(String content) { this.content = content; }
    }

    /**
     * Presets configuration.
     * Supports both category-based presets (categories map) and default values.
     */
    public static class Presets {
        /**
         * Stays null when the JSON has no defaults object; neither ensureCategories nor
         * ensureDefaults creates one.
         */
        private Defaults defaults;
        /** @deprecated Use categories instead. Kept for backward compatibility. */
        @Deprecated private List<PresetEntry> findings;
        /** @deprecated Use categories instead. Kept for backward compatibility. */
        @Deprecated private List<PresetEntry> conclusions;
        /** Category presets: {category: [{name, category, text}, ...]} */
        @SerializedName("categories")
        private Map<String, List<PresetEntry>> categories;

        /** Migration fallback: merge legacy findings/conclusions into categories on read */
        public void ensureCategories() {
            // Run by ensureDefaults after parsing. The map is created here if absent, and
            // LinkedHashMap keeps insertion order, so findings comes before conclusions when both
            // are migrated.
            if (categories == null) categories = new LinkedHashMap<>();
            // A legacy list is copied into categories only when it is non-empty and no category of
            // that name exists, so an existing categories entry wins. Example: legacy findings [A]
            // with categories {findings: [B]} keeps [B] and drops [A].
            if (findings != null && !findings.isEmpty() && !categories.containsKey("findings")) {
                categories.put("findings", new ArrayList<>(findings));
            }
            // Legacy fields are cleared even when they were not copied. Afterwards getFindings and
            // getConclusions read from categories, and a second call finds nothing to migrate.
            findings = null;
            if (conclusions != null && !conclusions.isEmpty() && !categories.containsKey("conclusions")) {
                categories.put("conclusions", new ArrayList<>(conclusions));
            }
            conclusions = null;
            // Ensure standard categories present (even if empty) for UI binding
            if (categories.isEmpty()) {
                // Only a completely empty map gets both standard keys. Example: legacy findings
                // [A] with empty conclusions gives {findings: [A]}, and no conclusions key is
                // added.
                categories.put("findings", new ArrayList<>());
                categories.put("conclusions", new ArrayList<>());
            }
        }

        public Defaults getDefaults() { return defaults; }
        public void setDefaults(Defaults defaults) { this.defaults = defaults; }

        /** @deprecated Use getCategories().get("findings") */
        @Deprecated
        public List<PresetEntry> getFindings() {
            // A legacy list set through setFindings takes precedence. Otherwise the categories
            // entry is returned, which is null when categories is null or lacks the key.
            if (findings == null && categories != null) return categories.get("findings");
            return findings;
        }
        /** @deprecated Use setCategories() */
        @Deprecated
        public void setFindings(List<PresetEntry> findings) { this.findings = findings; }

        /** @deprecated Use getCategories().get("conclusions") */
        @Deprecated
        public List<PresetEntry> getConclusions() {
            // Same lookup order as getFindings, against the conclusions key.
            if (conclusions == null && categories != null) return categories.get("conclusions");
            return conclusions;
        }
        /** @deprecated Use setCategories() */
        @Deprecated
        public void setConclusions(List<PresetEntry> conclusions) { this.conclusions = conclusions; }

        public Map<String, List<PresetEntry>> getCategories() { return categories; }
        public void setCategories(Map<String, List<PresetEntry>> categories) { this.categories = categories; }
    }

    /**
     * Default dropdown selections for new study forms.
     */
    public static class Defaults {
        /**
         * Primitive ints, so missing keys and JSON nulls both read as 0.
         */
        @SerializedName("purpose_of_study")
        private int purposeOfStudy;

        @SerializedName("breast_composition")
        private int breastComposition;

        public Defaults() {}
        public int getPurposeOfStudy() { return purposeOfStudy; }
        public void setPurposeOfStudy(int purposeOfStudy) { this.purposeOfStudy = purposeOfStudy; }
        public int getBreastComposition() { return breastComposition; }
        public void setBreastComposition(int breastComposition) { this.breastComposition = breastComposition; }
    }

    /**
     * A single preset entry.
     */
    public static class PresetEntry {
        /**
         * The category stored on an entry is independent of the map key it sits under; nothing
         * here keeps the two in step.
         */
        private String name;
        private String category;
        private String text;

        public PresetEntry() {}
        public PresetEntry(String name, String category, String text) {
            this.name = name;
            this.category = category;
            this.text = text;
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getCategory() { return category; }
        public void setCategory(String category) { this.category = category; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    // ==================== Constructor ====================

    public ReportProfile() {
        // created and updated start equal. Gson runs this constructor when parsing, so a profile
        // whose JSON lacks either key keeps the parse time, and ensureDefaults covers keys that
        // are present as null.
        this.created = LocalDateTime.now().format(DT_FORMAT);
        this.updated = this.created;
    }

    // ==================== Serialization ====================

    /**
     * Convert this template to a JSON string.
     */
    public String toJson() {
        // Serializes every field through the shared Gson, nulls included, so display_name and
        // version appear as null when unset. Use toJsonObject when those keys should be absent.
        return GSON.toJson(this);
    }

    /**
     * Convert this template to a JsonObject.
     */
    public JsonObject toJsonObject() {
        // Builds a tree and removes the two keys whose absence carries meaning: a missing
        // display_name falls back to the institution name, and a missing version reads as legacy.
        // Other null fields stay as JSON nulls.
        JsonObject obj = GSON.toJsonTree(this).getAsJsonObject();
        // serializeNulls writes null display_name — drop it to keep the object clean
        if (obj.has("display_name") && obj.get("display_name").isJsonNull()) {
            obj.remove("display_name");
        }
        // version 이 null 이면 제외 — key 부재는 곧 legacy(0)
        if (obj.has("version") && obj.get("version").isJsonNull()) {
            obj.remove("version");
        }
        return obj;
    }

    // ─── 콘텐츠 해시 ──────────────
    /** 콘텐츠 해시 계산 제외 필드 */
    private static final Set<String> HASH_EXCLUDED_KEYS =
            Set.of("template_id", "_id", "created", "updated");

    /**
     * 콘텐츠 해시 — 식별자/타임스탬프를 뺀 canonical JSON(키 정렬)의 SHA-256 (16진 문자열).
     */
    public String contentHash() {
        // Starts from toJsonObject, so a null display_name or version hashes the same as an absent
        // one. It then drops identifier and timestamp keys, so copies under another id or saved at
        // another time hash equal. Only top-level keys are removed.
        JsonObject obj = toJsonObject();
        for (String k : HASH_EXCLUDED_KEYS) obj.remove(k);
        // Sorting object keys means field order in the tree cannot change the hash. Array order
        // still does, so reordering fields or presets gives a new hash.
        String canonical = canonicalize(obj);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The UTF-8 bytes of the canonical string are hashed, giving 32 bytes and a
            // 64-character lowercase hex string.
            byte[] digest = md.digest(canonical.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two hex digits, high nibble first. Masking with 0xF after the
                // signed shift handles negative bytes: byte -1 (0xFF) gives (-1>>4)&0xF = 15 and
                // 15, so "ff", and byte 10 gives "0a".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 미지원 시 canonical JSON 자체를 해시 키로 사용
            log.warn("[Report] contentHash() SHA-256 미지원(canonical fallback): {}", e.getMessage());
            // The fallback returns the canonical JSON itself, which still compares equal for equal
            // content but has a different length and form than a hex hash.
            return canonical;
        }
    }

    /** JsonElement → 결정적 문자열 (객체 키 사전순 정렬 · 배열 순서 유지) */
    private static String canonicalize(JsonElement el) {
        // Recursively writes an element in one fixed form: nulls as null, objects with sorted
        // keys, arrays in their given order, and no whitespace, so GSON's pretty printing never
        // reaches the hash input.
        if (el == null || el.isJsonNull()) return "null";
        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            List<String> keys = new ArrayList<>(obj.keySet());
            // Collections.sort uses String natural order, which compares UTF-16 code units.
            // Uppercase keys therefore sort before lowercase ones, and the order does not depend
            // on locale.
            java.util.Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append(',');
                String k = keys.get(i);
                // Keys are quoted and escaped as JSON strings by GSON, which escapes HTML
                // characters by default, so a key containing quotes cannot run into the colon or
                // the next key.
                sb.append(GSON.toJson(k)).append(':').append(canonicalize(obj.get(k)));
            }
            return sb.append('}').toString();
        }
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < arr.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(canonicalize(arr.get(i)));
            }
            return sb.append(']').toString();
        }
        // JsonPrimitive.toString yields JSON text: strings quoted and escaped, numbers and
        // booleans as written. A number 1 and a string "1" therefore stay distinct.
        return el.toString(); // primitive
    }

    /**
     * Parse a JSON string into a Template.
     */
    public static ReportProfile fromJson(String json) {
        // Null or blank input returns null without logging. Malformed JSON also returns null and
        // is logged as a warning. Any non-null result has passed ensureDefaults.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            // Gson returns null for the literal JSON null; that result skips ensureDefaults and is
            // returned as null.
            ReportProfile template = GSON.fromJson(json, ReportProfile.class);
            if (template != null) {
                template.ensureDefaults();
            }
            return template;
        } catch (JsonSyntaxException e) {
            log.warn("[Report] ReportProfile JSON 파싱 실패: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Parse a JsonObject into a Template.
     */
    public static ReportProfile fromJsonObject(JsonObject jsonObj) {
        // Same parsing and default repair as fromJson, but from a parsed tree. A
        // JsonSyntaxException here returns null without logging.
        if (jsonObj == null) {
            return null;
        }
        try {
            ReportProfile template = GSON.fromJson(jsonObj, ReportProfile.class);
            if (template != null) {
                template.ensureDefaults();
            }
            return template;
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    // ==================== Conversion ====================

    /**
     * Convert this template's layout to a ReportStyle for PDF generation.
     *
     * Key mapping:
     *   - margin.top/bottom/left/right → paddingXxx (minus pdfBorderGap)
     *   - fields[].visible → field visibility
     *   - fields[].order → field order
     *   - header.* → hospital*, reportTitle, headerVisible
     *   - footer.* → footerVisible, disclaimer, pageNumberVisible, printDateVisible
     */
    public ReportStyle toReportStyle() {
        // Starts from a fresh ReportStyle and overrides only the values set in the layout, so
        // anything unset keeps the style default. Each call returns a new style and leaves the
        // profile unchanged.
        ReportStyle style = new ReportStyle();

        // With no layout, the plain default style is returned, and displayName and institutionName
        // are not applied either.
        if (layout == null) {
            return style;
        }

        // Paper size
        if (layout.paperSize != null) {
            style.setPaperSize(layout.paperSize);
        }

        // Font
        if (layout.fontFamily != null) {
            style.setFontFamily(layout.fontFamily);
        }
        if (layout.fontSize > 0) {
            style.setMidFontSize(layout.fontSize);
        }

        // Margin → padding conversion
        // ReportStyle.paddingXxx = margin - pdfBorderGap
        if (layout.margin != null) {
            // Margins become inner padding after removing the style's PDF border gap, clamped at
            // zero. Example: with a gap of 10, a top margin of 25 gives padding 15, and a margin
            // of 5 gives 0 rather than -5.
            int borderGap = style.getPdfBorderGap();
            style.setPaddingTop(Math.max(0, layout.margin.top - borderGap));
            style.setPaddingBottom(Math.max(0, layout.margin.bottom - borderGap));
            style.setPaddingLeft(Math.max(0, layout.margin.left - borderGap));
            style.setPaddingRight(Math.max(0, layout.margin.right - borderGap));
        }

        // Header
        if (layout.header != null) {
            style.setHeaderVisible(layout.header.visible);
            if (layout.header.logoBase64 != null) {
                style.setLogoBase64(layout.header.logoBase64);
            }
            if (layout.header.hospitalAddress != null) {
                style.setHospitalAddress(layout.header.hospitalAddress);
            }
            if (layout.header.hospitalPhone != null) {
                style.setHospitalPhone(layout.header.hospitalPhone);
            }
            if (layout.header.title != null) {
                style.setReportTitle(layout.header.title);
            }
        }
        // 병원명 = 유저 지정 displayName > header.hospitalName > institutionName
        String headerHospital = layout.header != null ? layout.header.hospitalName : null;
        // Precedence is a non-blank displayName, then a non-blank header hospitalName, then
        // institutionName as stored, even if blank. Example: displayName "  " with header name "X"
        // gives "X". If all three are null, the style keeps its default.
        String resolvedHospital = (displayName != null && !displayName.isBlank())
                ? displayName
                : (headerHospital != null && !headerHospital.isBlank())
                        ? headerHospital : institutionName;
        if (resolvedHospital != null) {
            style.setHospitalName(resolvedHospital);
        }

        // Footer
        if (layout.footer != null) {
            style.setFooterVisible(layout.footer.visible);
            style.setPageNumberVisible(layout.footer.pageNumber);
            style.setPrintDateVisible(layout.footer.printDate);
            if (layout.footer.disclaimer != null) {
                style.setDisclaimer(layout.footer.disclaimer);
            }
        }

        // Fields → visibility + order
        if (layout.fields != null && !layout.fields.isEmpty()) {
            // Entries are applied in list order. A later entry with the same id calls the same
            // setters again after the earlier one.
            for (FieldConfig fc : layout.fields) {
                if (fc.getId() != null) {
                    style.setFieldVisibility(fc.getId(), fc.isVisible());
                    if (fc.getOrder() > 0) {
                        style.setFieldOrder(fc.getId(), fc.getOrder());
                    }
                    if (fc.getCustomLabel() != null) {
                        style.setFieldLabel(fc.getId(), fc.getCustomLabel());
                    }
                    // 대체 문구 (fallbackTexts 우선, 없으면 fallbackText)
                    if (fc.getFallbackTexts() != null && !fc.getFallbackTexts().isEmpty()) {
                        for (Map.Entry<String, String> entry : fc.getFallbackTexts().entrySet()) {
                            style.setFieldFallback(fc.getId(), entry.getKey(), entry.getValue());
                        }
                    } else if (fc.getFallbackText() != null) {
                        style.setFieldFallback(fc.getId(), fc.getFallbackText());
                    }
                }
                // 텍스트 블록 / 구분자 → customBlocks 동기화
                String fType = fc.getFieldType();
                // Runs outside the id check, so text blocks and separators are added even with a
                // null id. The block carries label, content and order as given, including an order
                // of 0, and is appended to the new style's custom block list.
                if (ReportProfile.FieldConfig.TYPE_TEXT_BLOCK.equals(fType)
                        || ReportProfile.FieldConfig.TYPE_SEPARATOR.equals(fType)) {
                    style.getCustomBlocks().add(new ReportStyle.CustomBlockConfig(
                        fc.getId(), fType, fc.getCustomLabel(), fc.getContent(), fc.getOrder()));
                }
                // Image settings from the "images" field config
                if ("images".equals(fc.getId())) {
                    // Image count and size are read only from the entry whose id is exactly
                    // images; these values on other entries are ignored.
                    if (fc.getMaxImages() != null) {
                        style.setMaxImages(fc.getMaxImages());
                    }
                    if (fc.getImageSize() != null) {
                        style.setImageSize(fc.getImageSize());
                    }
                }
            }
        }

        // Detail labels: display label overrides for PDF rendering
        if (layout.detailLabels != null && !layout.detailLabels.isEmpty()) {
            for (Map.Entry<String, String> entry : layout.detailLabels.entrySet()) {
                style.setDetailLabel(entry.getKey(), entry.getValue());
            }
        }

        // Finding section order
        if (layout.findingSectionOrder != null && !layout.findingSectionOrder.isEmpty()) {
            style.setFindingSectionOrder(layout.findingSectionOrder);
        }

        // Attribute order for finding table display
        if (layout.attributeOrder != null && !layout.attributeOrder.isEmpty()) {
            style.setAttributeOrder(layout.attributeOrder);
        }

        // Diagram 설정 적용. null 필드 = 스타일 기본값 유지.
        if (layout.diagram != null) {
            if (layout.diagram.massScale != null && layout.diagram.massScale > 0f) {
                style.setDiagramMassScale(layout.diagram.massScale);
            }
            if (layout.diagram.vectorRender != null) {
                style.setDiagramVectorRender(layout.diagram.vectorRender);
            }
            if (layout.diagram.legend != null) {
                style.setDiagramLegend(layout.diagram.legend);
            }
        }
        // 지정된(null/빈 값 아닌) layout 옵션만 스타일에 반영
        if (layout.categoryMode != null && !layout.categoryMode.isBlank()) style.setCategoryMode(layout.categoryMode);
        // String options apply only when non-blank and list options only when non-empty, so an
        // empty value in JSON behaves like an unset one. Boolean options apply whenever non-null,
        // so an explicit false is a real setting.
        if (layout.massNatureLabel != null && !layout.massNatureLabel.isBlank()) style.setMassNatureLabel(layout.massNatureLabel);
        if (layout.patientNameKoreanOnly != null) style.setPatientNameKoreanOnly(layout.patientNameKoreanOnly);
        if (layout.summaryFindings != null) style.setSummaryFindings(layout.summaryFindings);
        if (layout.clockMinutePrecision != null) style.setClockMinutePrecision(layout.clockMinutePrecision);
        // OCR 파라미터 프리셋
        if (layout.ocr != null && layout.ocr.preset != null && !layout.ocr.preset.isBlank()) {
            style.setOcrPreset(layout.ocr.preset);
        }
        // These lists are passed as the layout's own list objects.
        if (layout.aggregateAttributes != null && !layout.aggregateAttributes.isEmpty()) style.setAggregateAttributes(layout.aggregateAttributes);
        if (layout.recommendationOptions != null && !layout.recommendationOptions.isEmpty()) style.setRecommendationOptions(layout.recommendationOptions);
        if (layout.calcificationOptions != null && !layout.calcificationOptions.isEmpty()) style.setCalcificationOptions(layout.calcificationOptions);
        if (layout.massSentenceFormat != null && !layout.massSentenceFormat.isBlank()) style.setMassSentenceFormat(layout.massSentenceFormat);
        // nature/shape 옵션 및 기본값
        if (layout.natureOptions != null && !layout.natureOptions.isEmpty()) style.setNatureOptions(layout.natureOptions);
        if (layout.shapeOptions != null && !layout.shapeOptions.isEmpty()) style.setShapeOptions(layout.shapeOptions);
        if (layout.defaultNature != null && !layout.defaultNature.isBlank()) style.setDefaultNature(layout.defaultNature);
        if (layout.defaultShape != null && !layout.defaultShape.isBlank()) style.setDefaultShape(layout.defaultShape);
        if (layout.axillaDefaultNature != null && !layout.axillaDefaultNature.isBlank()) style.setAxillaDefaultNature(layout.axillaDefaultNature);

        return style;
    }

    // ==================== Factory ====================

    /**
     * Create a default template with all fields visible.
     */
    public static ReportProfile createDefault(String institutionName, String type) {
        // Builds a default-flagged profile with six standard sections, each visible and ordered 1
        // to 6. It relies on the constructor's Layout and timestamps, does not call
        // ensureDefaults, and leaves templateId, displayName, version and presets null.
        ReportProfile template = new ReportProfile();
        template.institutionName = institutionName;
        template.name = "기본 템플릿";
        template.type = type;
        template.isDefault = true;

        // Set up default field configs
        List<FieldConfig> fields = new ArrayList<>();
        // Order values start at 1 because toReportStyle ignores orders of 0 or below.
        fields.add(new FieldConfig("patient_info", true, 1));
        fields.add(new FieldConfig("exam_info", true, 2));
        fields.add(new FieldConfig("findings", true, 3));
        fields.add(new FieldConfig("images", true, 4));
        fields.add(new FieldConfig("conclusion", true, 5));
        fields.add(new FieldConfig("signature", true, 6));
        template.layout.setFields(fields);

        return template;
    }

    // ==================== Helpers ====================

    /**
     * Ensure all null fields have sensible defaults after deserialization.
     */
    void ensureDefaults() {
        // Repairs nulls that Gson wrote over constructor defaults; both parse methods call it. A
        // second call changes nothing further, since every step only fills nulls or migrates
        // legacy lists that are already cleared.
        if (layout == null) {
            layout = new Layout();
        }
        if (layout.margin == null) {
            layout.margin = new Margin();
        }
        if (layout.header == null) {
            layout.header = new Header();
        }
        if (layout.footer == null) {
            layout.footer = new Footer();
        }
        if (layout.fields == null) {
            layout.fields = new ArrayList<>();
        }
        // Timestamps present as null are filled with the repair time. updated falls back to
        // created rather than to a separate now(), so the two match.
        if (created == null) {
            created = LocalDateTime.now().format(DT_FORMAT);
        }
        if (updated == null) {
            updated = created;
        }
        // Migration: null fieldType → builtin (backward compat)
        if (layout.fields != null) {
            // Entries whose field_type came in as null are set to builtin, so toReportStyle does
            // not treat them as custom blocks.
            for (FieldConfig fc : layout.fields) {
                if (fc.getFieldType() == null) {
                    fc.setFieldType(FieldConfig.TYPE_BUILTIN);
                }
            }
        }
        // Migration: findings/conclusions → categories
        if (presets != null) {
            // Presets stay null when absent; only an existing presets object gets its categories
            // migrated and filled.
            presets.ensureCategories();
        }
    }

    /**
     * Update the timestamp to now.
     */
    public void touchUpdated() {
        // Only updated changes. contentHash excludes this key, so calling this alone does not
        // change the hash.
        this.updated = LocalDateTime.now().format(DT_FORMAT);
    }

    // ==================== Getters / Setters ====================

    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public String getInstitutionName() { return institutionName; }
    public void setInstitutionName(String institutionName) { this.institutionName = institutionName; }
    /**
     * Never returns a blank display name: null or whitespace-only falls back to institutionName,
     * which may itself be null. toJson and toJsonObject still write the raw field.
     */
    public String getDisplayName() {
        return (displayName != null && !displayName.isBlank()) ? displayName : institutionName;
    }
    /**
     * Storing null or a blank string restores the fallback to institutionName here and in
     * toReportStyle. toJsonObject drops a null but keeps a blank string, so the two give different
     * hashes.
     */
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public boolean isDefault() { return isDefault; }
    public void setDefault(boolean isDefault) { this.isDefault = isDefault; }
    public String getCreated() { return created; }
    public void setCreated(String created) { this.created = created; }
    public String getUpdated() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }
    public Layout getLayout() { return layout; }
    /**
     * Accepts null, in which case toReportStyle returns a default style. ensureDefaults is not
     * rerun here.
     */
    public void setLayout(Layout layout) { this.layout = layout; }
    public Presets getPresets() { return presets; }
    public void setPresets(Presets presets) { this.presets = presets; }

    @Override
    public String toString() {
        // Shows identifiers and the default flag only; layout, presets and timestamps are left
        // out.
        return "ReportProfile{" +
                "templateId='" + templateId + '\'' +
                ", institutionName='" + institutionName + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", isDefault=" + isDefault +
                '}';
    }
}
