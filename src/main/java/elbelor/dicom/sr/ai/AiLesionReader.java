package elbelor.dicom.sr.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.dicom.sr.CodedEntry;
import elbelor.dicom.sr.ContentItem;
import elbelor.dicom.sr.ImageReference;
import elbelor.dicom.sr.SpatialCoordinate;
import elbelor.dicom.sr.StructuredReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI module Structured Report(SOP Class 1.2.840.10008.5.1.4.1.1.88.34)에서 {@link AiLesion} 모델로
 * 데이터를 추출하는 static helper.
 *
 * <p>처리 순서:
 * <ol>
 *   <li>{@code 125007}(Measurement Group) 항목 모두 수집.</li>
 *   <li>각 group 직계 자식에서 UIDREF {@code 112040} (Tracking Unique Identifier)를 추출해 lesion key로 사용.</li>
 *   <li>group 직계 자식 NUM들을 BI-RADS/치수/좌표 등으로 분류.</li>
 *   <li>Cornerstone NUM("CORNERSTONEFREETEXT")의 자식과 group 직계의 SCOORD3D/SCOORD를 contour로 수집.</li>
 * </ol></p>
 *
 */
public final class AiLesionReader {

    private static final Logger log = LoggerFactory.getLogger(AiLesionReader.class);

    /** Cornerstone free-text summary label(CodeMeaning)의 선행 index 패턴. 예: "1 (...) ...". */
    private static final Pattern LESION_INDEX_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*\\(");

    // ─── Mutable builder (parse 도중만 사용) ──────────────────────

    private static final class LesionBuilder {
        final String trackingUid;
        /**
         * Stays -1 (unknown) unless a Cornerstone label is parsed.
         */
        int lesionIndex = -1;
        String summaryLabel;
        Integer biRads;
        Double malignancyMean;
        Double malignancyMax;
        Double maxLength;
        Double width, height, thickness;
        Double volume, surfaceArea;
        Double centerX, centerY, centerZ;
        Double nippleDistanceX, nippleDistanceY;
        Integer startSlice, endSlice;

        /**
         * Insertion-ordered, so the lesion's descriptor map keeps first-seen order.
         */
        final Map<String, Integer> descriptors = new LinkedHashMap<>();
        final List<AiContourSlice> contours    = new ArrayList<>();

        LesionBuilder(String trackingUid) {
            this.trackingUid = trackingUid;
        }

        AiLesion build() {
            return new AiLesion(trackingUid, lesionIndex, summaryLabel,
                biRads, malignancyMean, malignancyMax,
                maxLength, width, height, thickness,
                volume, surfaceArea,
                centerX, centerY, centerZ,
                nippleDistanceX, nippleDistanceY,
                startSlice, endSlice,
                descriptors, contours);
        }
    }

    private AiLesionReader() {
        // static helper — 인스턴스화 금지
    }

    // ─── Public entry point ─────────────────────────────────────

    /**
     * AI SR 여부 판별. Comprehensive 3D SR이면서 manufacturer가 AI module이거나
     * 악성도 평균(AI012)/BI-RADS(AI023) 코드가 있으면 true.
     *
     * @param sr 파싱된 SR (null이면 false)
     * @return AI SR이면 true
     */
    public static boolean isAiSR(StructuredReport sr) {
        if (sr == null) {
            return false;
        }
        // Any other SOP class is rejected before the manufacturer or the codes are examined.
        if (!"1.2.840.10008.5.1.4.1.1.88.34".equals(sr.getSopClassUID())) {
            return false;
        }
        String manufacturer = sr.getManufacturer();
        // Trimmed and case-insensitive, so " ai module " also matches.
        boolean byManufacturer = manufacturer != null
            && manufacturer.trim().equalsIgnoreCase(AiCodes.MANUFACTURER_AI_MODULE);
        // Either code is enough even when the manufacturer does not match.
        boolean byAiCode = !sr.findByConceptName(AiCodes.MALIGNANCY_MEAN).isEmpty()
            || !sr.findByConceptName(AiCodes.BI_RADS).isEmpty();
        return byManufacturer || byAiCode;
    }

    /**
     * {@link #isAiSR}로 AI SR인지 검증 후 병변 list를 반환. 본 SR이 AI가 아니거나
     * measurement group이 없으면 빈 리스트.
     *
     * @param sr 파싱된 SR (null-safe)
     * @return lesionIndex 순으로 정렬된 {@link AiLesion} 리스트; AI SR이 아니면 빈 리스트
     */
    public static List<AiLesion> read(StructuredReport sr) {
        if (!isAiSR(sr)) {
            return Collections.emptyList();
        }

        // Insertion order of tracking UIDs is kept here and becomes the tie order for the sort
        // below.
        Map<String, LesionBuilder> byUid = new LinkedHashMap<>();

        // measurement group 컨테이너만 순회. 같은 Tracking UID를 가진 group은 한 병변으로 합친다.
        List<ContentItem> groups = sr.findByConceptName(AiCodes.MEASUREMENT_GROUP);
        for (ContentItem group : groups) {
            // A 125007 item that is not a container is skipped entirely.
            if (!group.isContainer()) {
                continue;
            }
            String key = findChildTrackingUid(group);
            // identityHashCode gives each untracked group object its own key, so such groups are
            // never merged with each other.
            if (key == null) {
                // Tracking UID가 없으면 group마다 합성 UID로 독립 병변 처리.
                key = "__anon_" + System.identityHashCode(group);
                log.warn("[SR] TrackingUniqueIdentifier(112040) 없는 Measurement group. 독립 lesion으로 처리: "
                    + "synthetic uid={}. 비규격 AI SR 데이터.", key);
            }
            // A later group with the same UID feeds the existing builder. Scalar fields keep the
            // first value seen, while contours accumulate from every group.
            LesionBuilder builder = byUid.computeIfAbsent(key, LesionBuilder::new);
            populateFromGroup(builder, group);
        }

        // ── builder → 불변 DTO 변환
        List<AiLesion> result = new ArrayList<>(byUid.size());
        for (LesionBuilder b : byUid.values()) {
            result.add(b.build());
        }

        // lesionIndex(1..N) 오름차순 정렬. unknown(<= 0)은 뒤로.
        result.sort((a, b) -> {
            // List.sort is stable, so unknown indices keep their group order at the end, and equal
            // known indices keep their relative order.
            int ai = a.getLesionIndex(), bi = b.getLesionIndex();
            if (ai <= 0 && bi <= 0) return 0;
            if (ai <= 0) return 1;       // push unknown to end
            if (bi <= 0) return -1;
            return Integer.compare(ai, bi);
        });

        // The guard skips building the UID tail when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("[SR] AI 병변 {} 개 추출 완료: SR {}", result.size(), tail(sr.getSopInstanceUID(), 15));
        }

        return result;
    }

    // ─── Builder phase helpers ──────────────────────────────────

    /**
     * Measurement group의 Tracking Unique Identifier(112040) UID 값을 직계 UIDREF 자식에서 찾음.
     *
     * @param group Measurement group 컨테이너 ContentItem
     * @return UID 문자열 또는 null
     */
    private static String findChildTrackingUid(ContentItem group) {
        for (ContentItem child : group.getChildren()) {
            // Only UIDREF children count; a 112040 code on any other value type is ignored. The
            // first match wins, and a null UID value makes the group anonymous.
            if (!"UIDREF".equals(child.getValueType())) continue;
            CodedEntry cn = child.getConceptName();
            if (cn == null) continue;
            if (AiCodes.TRACKING_UID.equals(cn.getCodeValue())) {
                return child.getUidValue();
            }
        }
        return null;
    }

    /**
     * Measurement group(125007)의 직속 자식들을 순회하며 {@code b}를 채운다.
     *
     * <p>각 자식 타입별 처리:
     * <ul>
     *   <li>{@code NUM} — {@link #handleNumChild}로 conceptName 기준 분기.</li>
     *   <li>{@code SCOORD3D}/{@code SCOORD} — contour로 추가.</li>
     *   <li>그 외 — 무시.</li>
     * </ul>
     *
     * @param b     빌더 (in-out)
     * @param group Measurement Group ContentItem
     */
    private static void populateFromGroup(LesionBuilder b, ContentItem group) {
        for (ContentItem child : group.getChildren()) {
            String vt = child.getValueType();
            CodedEntry cn = child.getConceptName();
            String code = cn != null ? cn.getCodeValue() : null;

            // NUM children are handled before the type checks below; every other value type except
            // SCOORD and SCOORD3D is ignored.
            if ("NUM".equals(vt)) {
                handleNumChild(b, child, cn, code);
                continue;
            }

            if ("IMAGE".equals(vt)) {
                // IMAGE 자식은 건너뛴다.
            } else if ("SCOORD3D".equals(vt) || "SCOORD".equals(vt)) {
                addContourIfPresent(b, child);
            }
        }
    }

    /**
     * NUM 자식의 conceptName 코드와 값에 따라 빌더 필드를 갱신.
     *
     * <ul>
     *   <li>"CORNERSTONEFREETEXT" — CodeMeaning에서 label/lesionIndex 복원, 자식 SCOORD3D/SCOORD를 contour로 추가.</li>
     *   <li>그 외 코드 — 숫자 값이 있으면 BI-RADS/악성도/치수/좌표/슬라이스/descriptor로 분기.</li>
     * </ul>
     *
     * <p>중복 처리: 이미 값이 있는 경우 "first wins".</p>
     *
     * @param b    빌더
     * @param num  NUM ContentItem
     * @param cn   conceptName CodedEntry (null 가능)
     * @param code conceptName CodeValue (null 가능)
     */
    private static void handleNumChild(LesionBuilder b, ContentItem num, CodedEntry cn, String code) {
        // A NUM without a concept name code is ignored entirely, including any contours under it.
        if (code == null) {
            return;
        }

        // (a) Cornerstone3D free-text summary — label과 contour 부착점
        if (AiCodes.CORNERSTONE_FREE_TEXT.equals(code)) {
            // cn is non-null here because code was read from it. The label keeps its first value,
            // and the index is parsed only at the moment the label is first set.
            if (b.summaryLabel == null && cn.getCodeMeaning() != null) {
                b.summaryLabel = cn.getCodeMeaning();
                if (b.lesionIndex <= 0) {
                    // A label such as "0 (...)" yields index 0, which is still treated as unknown.
                    b.lesionIndex = parseLesionIndex(b.summaryLabel);
                }
            }
            // 본 NUM의 자식 SCOORD3D/SCOORD들을 contour로 추가.
            for (ContentItem grand : num.getChildren()) {
                // Contours under every Cornerstone NUM are added, even after the label is already
                // set.
                if ("SCOORD3D".equals(grand.getValueType()) || "SCOORD".equals(grand.getValueType())) {
                    addContourIfPresent(b, grand);
                }
            }
            return;
        }

        // The Cornerstone NUM is handled before this check, so it needs no numeric value.
        Double v = num.getNumericValue();
        if (v == null) {
            return; // 숫자 값이 없는 NUM은 skip
        }

        // (b) 코드별 디스패치. 충돌 시 first-wins 정책.
        switch (code) {
            case AiCodes.BI_RADS:
                // An out-of-range value gives null. For example, 7.0 leaves an empty field empty,
                // so a later valid value can still fill it.
                b.biRads = chooseInt(b, "biRads", b.biRads, toBiRadsInt(v));
                break;
            case AiCodes.MALIGNANCY_MEAN:
                b.malignancyMean = chooseDouble(b, "malignancyMean", b.malignancyMean, v);
                break;
            case AiCodes.MALIGNANCY_MAX:
                b.malignancyMax = chooseDouble(b, "malignancyMax", b.malignancyMax, v);
                break;
            case AiCodes.MAX_LENGTH:
                b.maxLength = chooseDouble(b, "maxLength", b.maxLength, v);
                break;
            case AiCodes.WIDTH:
                b.width = chooseDouble(b, "width", b.width, v);
                break;
            case AiCodes.HEIGHT:
                b.height = chooseDouble(b, "height", b.height, v);
                break;
            case AiCodes.THICKNESS:
                b.thickness = chooseDouble(b, "thickness", b.thickness, v);
                break;
            case AiCodes.VOLUME:
                b.volume = chooseDouble(b, "volume", b.volume, v);
                break;
            case AiCodes.SURFACE_AREA:
                b.surfaceArea = chooseDouble(b, "surfaceArea", b.surfaceArea, v);
                break;
            case AiCodes.CENTER_X:
                b.centerX = chooseDouble(b, "centerX", b.centerX, v);
                break;
            case AiCodes.CENTER_Y:
                b.centerY = chooseDouble(b, "centerY", b.centerY, v);
                break;
            case AiCodes.CENTER_Z:
                b.centerZ = chooseDouble(b, "centerZ", b.centerZ, v);
                break;
            case AiCodes.NIPPLE_DISTANCE_X:
                b.nippleDistanceX = chooseDouble(b, "nippleDistanceX", b.nippleDistanceX, v);
                break;
            case AiCodes.NIPPLE_DISTANCE_Y:
                b.nippleDistanceY = chooseDouble(b, "nippleDistanceY", b.nippleDistanceY, v);
                break;
            case AiCodes.START_SLICE:
                // Rounded, so 12.5 becomes 13 and 12.4 becomes 12.
                b.startSlice = chooseInt(b, "startSlice", b.startSlice, (int) Math.round(v));
                break;
            case AiCodes.END_SLICE:
                b.endSlice = chooseInt(b, "endSlice", b.endSlice, (int) Math.round(v));
                break;
            case AiCodes.SHAPE:
                // These key names are the ones listed on AiLesion.getDescriptors.
                chooseDescriptor(b, "shape", (int) Math.round(v));
                break;
            case AiCodes.ORIENTATION:
                chooseDescriptor(b, "orientation", (int) Math.round(v));
                break;
            case AiCodes.MARGIN:
                chooseDescriptor(b, "margin", (int) Math.round(v));
                break;
            case AiCodes.ECHO_PATTERN:
                chooseDescriptor(b, "echoPattern", (int) Math.round(v));
                break;
            default:
                // 알 수 없는 코드 — 무시.
                break;
        }
    }

    /**
     * 기존 값이 있다면 기존값 유지("first wins"), 없으면 새 값 채택.
     * 값이 다르면 debug 레벨로 로깅.
     *
     * @param b             부모 빌더(로깅용)
     * @param fieldName     현재 처리중 필드명 (로깅용)
     * @param existing      기존 값(이미 있으면 유지)
     * @param incoming      새로 들어온 값
     * @return            유효한 값
     */
    private static Double chooseDouble(LesionBuilder b, String fieldName,
                                       Double existing, Double incoming) {
        if (existing == null) {
            return incoming;
        }
        // A null incoming value never replaces the existing value and is never logged.
        if (incoming != null && !existing.equals(incoming) && log.isDebugEnabled()) {
            log.debug("[SR] AI 메타데이터 충돌 무시: lesion uid=...{} field={} kept={} dropped={}",
                tail(b.trackingUid, 10), fieldName, existing, incoming);
        }
        return existing;
    }

    /** chooseDouble의 Integer 버전. */
    private static Integer chooseInt(LesionBuilder b, String fieldName,
                                     Integer existing, Integer incoming) {
        if (existing == null) {
            return incoming;
        }
        if (incoming != null && !existing.equals(incoming) && log.isDebugEnabled()) {
            log.debug("[SR] AI 메타데이터 충돌 무시: lesion uid=...{} field={} kept={} dropped={}",
                tail(b.trackingUid, 10), fieldName, existing, incoming);
        }
        return existing;
    }

    /** descriptor map용. 같은 key 재기입 시 first value 유지. */
    private static void chooseDescriptor(LesionBuilder b, String name, int incoming) {
        Integer existing = b.descriptors.get(name);
        if (existing == null) {
            b.descriptors.put(name, incoming);
            return;
        }
        // On conflict nothing is written; the map keeps the first value.
        if (existing.intValue() != incoming && log.isDebugEnabled()) {
            log.debug("[SR] AI descriptor 충돌 무시: lesion uid=...{} descriptor={} kept={} dropped={}",
                tail(b.trackingUid, 10), name, existing, incoming);
        }
    }

    /**
     * SCOORD3D 또는 SCOORD 항목에서 contour를 추출해 {@link LesionBuilder#contours}에 추가.
     * graphicData가 null이거나 3개 미만이면 skip.
     *
     * @param b          빌더
     * @param scoordItem SCOORD3D 또는 SCOORD ContentItem
     */
    private static void addContourIfPresent(LesionBuilder b, ContentItem scoordItem) {
        SpatialCoordinate sc = scoordItem.getSpatialCoordinate();
        if (sc == null || sc.getGraphicData() == null || sc.getGraphicData().length < 3) {
            return;
        }
        String sopUid = null;
        ImageReference imgRef = sc.getReferencedImage();
        if (imgRef != null) {
            sopUid = imgRef.getReferencedSOPInstanceUID();
        }
        // AiContourSlice clones the array. sopUid stays null when there is no referenced image.
        b.contours.add(new AiContourSlice(sopUid, sc.getFrameOfReferenceUID(), sc.getGraphicData()));
    }

    // ─── Free-text label 파싱 ──────────────────────────────────

    /**
     * Cornerstone free-text label의 선행 정수를 추출. 예: "2 (...) B-R 4" → 2.
     *
     * <p>정규식 {@code ^\s*(\d+)\s*\(}를 사용. 매칭 안 되거나 parse fail 시 {@code -1}.
     *
     * @param label free text
     * @return 선행 인덱스 또는 -1
     */
    static int parseLesionIndex(String label) {
        if (label == null) return -1;
        Matcher m = LESION_INDEX_PATTERN.matcher(label);
        // The ^ anchor makes find match only at the start. For example, "  12 (x" gives 12, while
        // "12a (" gives -1.
        if (m.find()) {
            try {
                // A digit run too long for int, such as "99999999999 (", throws and gives -1.
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // ─── Numeric 변환 ──────────────────────────────────────────

    /**
     * BI-RADS NUM 값을 반올림해 0/1/2/3/4/5/6 정수로 변환.
     *
     * <p>null, NaN 또는 범위 밖이면 null 반환.
     *
     * @param v 원시 numeric 값
     * @return 정수화된 BI-RADS 또는 null
     */
    static Integer toBiRadsInt(Double v) {
        // NaN is checked before rounding because Math.round(NaN) returns 0, which would otherwise
        // pass as BI-RADS 0.
        if (v == null || Double.isNaN(v)) {
            return null;
        }
        // Rounding maps 3.4 to 3, 3.5 to 4 and -0.4 to 0. A value of 6.5 rounds to 7 and gives
        // null.
        int i = (int) Math.round(v);
        if (i >= 0 && i <= 6) {
            return i;
        }
        return null;
    }

    // ─── Utility ───────────────────────────────────────────────

    private static String tail(String s, int n) {
        if (s == null) return "null";
        int len = s.length();
        return len <= n ? s : s.substring(len - n);
    }
}
