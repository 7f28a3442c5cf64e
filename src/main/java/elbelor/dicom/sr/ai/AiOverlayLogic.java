package elbelor.dicom.sr.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import elbelor.dicom.sr.ScoordProjector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Viewer 의 AI 오버레이 부가 로직 — 순수 Java, JFX 의존성 0.
 *
 * <p>책임:
 * <ul>
 *   <li>현재 디스플레이 frame 의 SOPInstanceUID 와 매칭되는 contour 선별</li>
 *   <li>AiContourSlice + {@link ScoordProjector.ImagePlane} →
 *       {@link ScoordProjector.PixelPoint} 리스트</li>
 *   <li>frame 별 lesion 가시성 (이 슬라이스에 그릴 contour 가 1 개라도 있는 lesion 만)</li>
 * </ul>
 *
 * <p>이 클래스는 JFX 의 GraphicsContext 호출을 *하지 않는다*. *어떤 contour 를
 * 어디에 그릴지* 만 여기서 결정한다.
 */
public final class AiOverlayLogic {

    /**
     * Used only to warn about contours that fail to project.
     */
    private static final Logger log = LoggerFactory.getLogger(AiOverlayLogic.class);

    private AiOverlayLogic() {}

    /**
     * 단일 lesion 에서 currentImageSopUid 와 매칭되는 contour 만 선별.
     *
     * <p>currentImageSopUid 가 null 이면 모든 contour 통과.
     */
    public static List<AiContourSlice> selectContoursForSop(AiLesion lesion,
                                                            String currentImageSopUid) {
        if (lesion == null) return Collections.emptyList();
        List<AiContourSlice> all = lesion.getContours();
        if (all.isEmpty()) return Collections.emptyList();

        // With no SOP UID to match, the lesion's own list is returned as is, not a filtered copy.
        if (currentImageSopUid == null) return all;

        List<AiContourSlice> result = new ArrayList<>();
        for (AiContourSlice c : all) {
            // A contour with a null referenced SOP UID never matches a non-null UID.
            if (currentImageSopUid.equals(c.getReferencedSopInstanceUID())) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * 선별된 contour 의 patient coords → pixel coords 일괄 변환.
     *
     * @param contours 선별된 contour 리스트 (selectContoursForSop 결과)
     * @param plane    현재 디스플레이 슬라이스의 ImagePlane
     * @return 변환에 성공한 contour 마다의 PixelPoint 리스트
     */
    public static List<List<ScoordProjector.PixelPoint>> projectContours(
            List<AiContourSlice> contours,
            ScoordProjector.ImagePlane plane) {
        if (contours == null || contours.isEmpty() || plane == null) {
            return Collections.emptyList();
        }
        List<List<ScoordProjector.PixelPoint>> result = new ArrayList<>(contours.size());
        for (AiContourSlice c : contours) {
            float[] pts = c.getPoints();
            // Points are read as x,y,z triplets, so fewer than 3 floats cannot hold even one
            // point.
            if (pts == null || pts.length < 3) continue;
            // Only RuntimeException is caught. One bad contour is logged and skipped, and the
            // other contours still draw.
            try {
                result.add(ScoordProjector.project(pts, plane));
            } catch (RuntimeException e) {
                // 한 contour 의 변환 실패가 frame 전체를 깨지 않도록
                log.warn("[SR] Contour 투영 실패 (skip): sop=...{} pts={} err={}",
                        tail(c.getReferencedSopInstanceUID(), 10),
                        pts.length / 3, e.getMessage());
            }
        }
        // Skipped contours are left out, so the indexes of this list can differ from those of the
        // input list.
        return result;
    }

    /**
     * 현재 frame 에 contour 가 1+ 개 그려질 lesion 만 골라낸다.
     */
    public static List<AiLesion> filterLesionsWithContourOnSlice(List<AiLesion> lesions,
                                                                 String currentImageSopUid) {
        // Unlike selectContoursForSop, a null SOP UID here gives an empty result instead of every
        // lesion.
        if (lesions == null || lesions.isEmpty() || currentImageSopUid == null) {
            return Collections.emptyList();
        }
        List<AiLesion> result = new ArrayList<>();
        for (AiLesion l : lesions) {
            for (AiContourSlice c : l.getContours()) {
                if (currentImageSopUid.equals(c.getReferencedSopInstanceUID())) {
                    result.add(l);
                    // Stop at the first match so each lesion is added once, even when several
                    // contours match.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Keeps the last n characters for short log output. For example, "abcdefghijklmn" with n=10
     * gives "efghijklmn". A null input gives the text "null".
     */
    private static String tail(String s, int n) {
        if (s == null) return "null";
        int len = s.length();
        return len <= n ? s : s.substring(len - n);
    }
}
