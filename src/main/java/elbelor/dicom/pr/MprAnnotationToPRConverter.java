package elbelor.dicom.pr;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MPR 주석 데이터를 DICOM PR Attributes로 변환하는 유틸리티 클래스
 *
 * <p>사용 사례:
 * <ul>
 *   <li>Sagittal, Coronal, Axial MPR 평면에서의 주석을 PR로 변환</li>
 *   <li>3D 좌표 기반 선/포인트를 MPR 평면으로 투영</li>
 * </ul>
 */
public class MprAnnotationToPRConverter {

    private static final Logger log = LoggerFactory.getLogger(MprAnnotationToPRConverter.class);

    /**
     * Written as the SOP Class UID of every result built here.
     */
    private static final String GSPS_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.11.1";

    /**
     * MPR 뷰 평면 (법선 축에 따른 평면)
     */
    public enum MprPlane {
        /**
         * XY 평면 (표시 이름 Sagittal)
         */
        XY("Sagittal", 2),  // normal axis is Z (index 2)

        /**
         * XZ 평면 (표시 이름 Axial)
         */
        XZ("Axial", 1),     // normal axis is Y (index 1)

        /**
         * ZY 평면 (표시 이름 Coronal)
         */
        ZY("Coronal", 0);   // normal axis is X (index 0)

        private final String name;
        /**
         * Index into [x, y, z] of the axis the plane is perpendicular to. Slice filtering reads
         * this axis and project3DToPlane drops the same one, so the two must stay in step.
         */
        private final int normalAxis;

        MprPlane(String name, int normalAxis) {
            this.name = name;
            this.normalAxis = normalAxis;
        }

        public String getName() { return name; }
        public int getNormalAxis() { return normalAxis; }
    }

    /**
     * 3D 좌표 선분 표현
     */
    public static class Line3D {
        /**
         * Arrays are stored by reference and must hold at least three values (x, y, z). label and
         * color are never read by the conversion methods.
         */
        private double[] start;
        private double[] end;
        private String label;
        private int color;

        public Line3D(double[] start, double[] end) {
            this.start = start;
            this.end = end;
        }

        public double[] getStart() { return start; }
        public void setStart(double[] start) { this.start = start; }
        public double[] getEnd() { return end; }
        public void setEnd(double[] end) { this.end = end; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public int getColor() { return color; }
        public void setColor(int color) { this.color = color; }
    }

    /**
     * 3D 좌표 포인트 표현
     */
    public static class Point3D {
        private double x, y, z;
        private String label;

        public Point3D(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }

        public double[] toArray() {
            return new double[]{x, y, z};
        }
    }

    /**
     * MPR 뷰 평면에서의 선분 리스트를 PR Attributes로 변환
     *
     * @param sourceImage 소스 이미지 메타데이터
     * @param lines3D 3D 좌표의 선분 리스트
     * @param plane 투영할 평면 (XY, XZ, ZY)
     * @param slicePosition 슬라이스 위치 (해당 평면에서 축 방향의 좌표값)
     * @param contentLabel PR의 콘텐츠 레이블
     * @return PR Attributes
     */
    public Attributes convertLines3D(
            Attributes sourceImage,
            List<Line3D> lines3D,
            MprPlane plane,
            double slicePosition,
            String contentLabel) {

        // lines3D and plane must be non-null, since their size and name are read before anything
        // else.
        log.info("[PR] MPR 3D 선분 {} 개를 PR로 변환: 평면={}, 위치={}",
                lines3D.size(), plane.getName(), slicePosition);

        // Each call builds a fresh result with new series and SOP instance UIDs, so converting the
        // same input twice yields two distinct objects.
        Attributes attrs = new Attributes();

        // 1. 환자 및 검사 정보 복사
        copyPatientStudyInfo(sourceImage, attrs);

        // 2. PR 기본 정보
        setupPRBasicInfo(attrs, contentLabel);

        // 3. Referenced Series Sequence 생성
        createReferencedSeriesSequence(sourceImage, attrs);

        // 4. Graphic Layer 생성 (MPR용)
        createGraphicLayerForMPR(attrs, plane);

        // 5. Graphic Annotation 생성 - 3D 선을 2D로 투영
        createGraphicAnnotationFromLines3D(attrs, lines3D, plane, slicePosition);

        log.debug("[PR] MPR PR 생성 완료: SOP Instance UID={}", attrs.getString(Tag.SOPInstanceUID));

        return attrs;
    }

    /**
     * MPR 뷰 평면에서의 포인트 리스트를 PR Attributes로 변환
     *
     * @param sourceImage 소스 이미지 메타데이터
     * @param points3D 3D 좌표의 포인트 리스트
     * @param plane 투영할 평면 (XY, XZ, ZY)
     * @param slicePosition 슬라이스 위치
     * @param sliceTolerance 슬라이스 허용 오차 (이 거리 내의 포인트만 포함)
     * @param contentLabel PR의 콘텐츠 레이블
     * @return PR Attributes
     */
    public Attributes convertPoints3D(
            Attributes sourceImage,
            List<Point3D> points3D,
            MprPlane plane,
            double slicePosition,
            double sliceTolerance,
            String contentLabel) {

        log.info("[PR] MPR 3D 점 {} 개를 PR로 변환: 평면={}, 위치={}, 허용오차={}",
                points3D.size(), plane.getName(), slicePosition, sliceTolerance);

        Attributes attrs = new Attributes();

        // 1. 환자 및 검사 정보 복사
        copyPatientStudyInfo(sourceImage, attrs);

        // 2. PR 기본 정보
        setupPRBasicInfo(attrs, contentLabel);

        // 3. Referenced Series Sequence 생성
        createReferencedSeriesSequence(sourceImage, attrs);

        // 4. Graphic Layer 생성 (MPR용)
        createGraphicLayerForMPR(attrs, plane);

        // 5. 슬라이스에 해당하는 포인트만 필터링
        List<Point3D> filteredPoints = new ArrayList<>();
        for (Point3D p : points3D) {
            double[] coords = p.toArray();
            double axisValue = coords[plane.getNormalAxis()];
            // Inclusive band around the slice: slice 10 with tolerance 0.5 keeps axis values 9.5
            // to 10.5. A negative tolerance keeps nothing, and kept points stay in input order.
            if (Math.abs(axisValue - slicePosition) <= sliceTolerance) {
                filteredPoints.add(p);
            }
        }

        // 6. Graphic Annotation 생성
        createGraphicAnnotationFromPoints3D(attrs, filteredPoints, plane);

        log.debug("[PR] PR 생성 완료: {} 점 (전체 {} 중 필터링됨)",
                filteredPoints.size(), points3D.size());

        return attrs;
    }

    /**
     * 여러 MPR 평면의 주석을 한 번에 변환
     *
     * @param sourceImage 소스 이미지 메타데이터
     * @param lines3D 3D 좌표의 선분 리스트
     * @param contentLabel PR의 콘텐츠 레이블
     * @return PR Attributes
     */
    public Attributes convertAllPlanes(
            Attributes sourceImage,
            List<Line3D> lines3D,
            String contentLabel) {

        log.info("[PR] 전 MPR 평면용 PR 변환: 3D 선분 {} 개", lines3D.size());

        Attributes attrs = new Attributes();

        // 1. 환자 및 검사 정보 복사
        copyPatientStudyInfo(sourceImage, attrs);

        // 2. PR 기본 정보
        setupPRBasicInfo(attrs, contentLabel);

        // 3. Referenced Series Sequence 생성
        createReferencedSeriesSequence(sourceImage, attrs);

        // 4. Graphic Layers 생성 (3개 평면용)
        createGraphicLayersForAllPlanes(attrs);

        // 5. Graphic Annotation 생성 - 3D 선을 각 평면에 투영
        Sequence annotSeq = attrs.newSequence(Tag.GraphicAnnotationSequence, 3);

        // No slice test here. Every line is projected onto all three planes, giving one annotation
        // item per plane even when lines3D is empty.
        for (MprPlane plane : MprPlane.values()) {
            Attributes annotation = new Attributes();
            // Must equal the layer name from createGraphicLayersForAllPlanes, which uses the enum
            // constant name, not the display name.
            annotation.setString(Tag.GraphicLayer, VR.CS, "MPR_" + plane.name());
            Sequence graphicObjSeq = annotation.newSequence(Tag.GraphicObjectSequence, lines3D.size());
            for (Line3D line : lines3D) {
                double[] start2D = project3DToPlane(line.getStart(), plane);
                double[] end2D = project3DToPlane(line.getEnd(), plane);
                addPolylineGraphic(graphicObjSeq, start2D, end2D);
            }
            annotSeq.add(annotation);
        }

        return attrs;
    }

    /**
     * 환자 및 검사 정보 복사
     */
    private void copyPatientStudyInfo(Attributes source, Attributes target) {
        // Missing patient and study values become empty strings rather than being left out.
        target.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        target.setString(Tag.PatientName, VR.PN, source.getString(Tag.PatientName, ""));
        target.setString(Tag.PatientID, VR.LO, source.getString(Tag.PatientID, ""));
        target.setString(Tag.PatientBirthDate, VR.DA, source.getString(Tag.PatientBirthDate, ""));
        target.setString(Tag.PatientSex, VR.CS, source.getString(Tag.PatientSex, ""));

        target.setString(Tag.StudyInstanceUID, VR.UI, source.getString(Tag.StudyInstanceUID));
        target.setString(Tag.StudyDate, VR.DA, source.getString(Tag.StudyDate, ""));
        target.setString(Tag.StudyTime, VR.TM, source.getString(Tag.StudyTime, ""));
        target.setString(Tag.AccessionNumber, VR.SH, source.getString(Tag.AccessionNumber, ""));
        target.setString(Tag.ReferringPhysicianName, VR.PN, source.getString(Tag.ReferringPhysicianName, ""));

        // Frame of Reference is copied only when the source has one.
        String frameOfRefUID = source.getString(Tag.FrameOfReferenceUID);
        if (frameOfRefUID != null) {
            target.setString(Tag.FrameOfReferenceUID, VR.UI, frameOfRefUID);
        }

        // A fresh series UID on every call puts each result in its own series; the series number
        // is always 9999.
        target.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
        target.setString(Tag.SeriesNumber, VR.IS, "9999");
        target.setString(Tag.SeriesDescription, VR.LO, "MP VIEW MPR Presentation State");
    }

    /**
     * PR 기본 정보 설정
     */
    private void setupPRBasicInfo(Attributes attrs, String contentLabel) {
        attrs.setString(Tag.SOPClassUID, VR.UI, GSPS_SOP_CLASS);
        attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
        attrs.setString(Tag.Modality, VR.CS, "PR");

        attrs.setString(Tag.ContentLabel, VR.CS, contentLabel);

        // One timestamp feeds both fields so date and time cannot straddle midnight. The local
        // clock and zone are used.
        LocalDateTime now = LocalDateTime.now();
        attrs.setString(Tag.PresentationCreationDate, VR.DA,
                now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        attrs.setString(Tag.PresentationCreationTime, VR.TM,
                now.format(DateTimeFormatter.ofPattern("HHmmss")));
    }

    /**
     * Referenced Series Sequence 생성
     */
    private void createReferencedSeriesSequence(Attributes source, Attributes target) {
        // References exactly one image, the source's own instance, with no frame number.
        Sequence refSeriesSeq = target.newSequence(Tag.ReferencedSeriesSequence, 1);
        Attributes refSeries = new Attributes();
        refSeries.setString(Tag.SeriesInstanceUID, VR.UI, source.getString(Tag.SeriesInstanceUID));

        Sequence refImageSeq = refSeries.newSequence(Tag.ReferencedImageSequence, 1);
        Attributes refImage = new Attributes();
        refImage.setString(Tag.ReferencedSOPClassUID, VR.UI, source.getString(Tag.SOPClassUID));
        refImage.setString(Tag.ReferencedSOPInstanceUID, VR.UI, source.getString(Tag.SOPInstanceUID));
        refImageSeq.add(refImage);

        refSeriesSeq.add(refSeries);
    }

    /**
     * MPR용 Graphic Layer 생성
     */
    private void createGraphicLayerForMPR(Attributes target, MprPlane plane) {
        Sequence layerSeq = target.newSequence(Tag.GraphicLayerSequence, 1);
        Attributes layer = new Attributes();
        layer.setString(Tag.GraphicLayer, VR.CS, "MPR_" + plane.name());
        // Single-plane output always has layer order 1.
        layer.setInt(Tag.GraphicLayerOrder, VR.IS, 1);
        layer.setString(Tag.GraphicLayerDescription, VR.LO, "MP VIEW MPR " + plane.getName() + " Annotations");

        // 평면별 색상 설정
        int[] cieLabColor = getPlaneColor(plane);
        // Three unsigned 16-bit values, L then a then b, taken from getPlaneColor.
        layer.setInt(Tag.GraphicLayerRecommendedDisplayCIELabValue, VR.US, cieLabColor[0], cieLabColor[1], cieLabColor[2]);

        layerSeq.add(layer);
    }

    /**
     * 모든 MPR 평면용 Graphic Layers 생성
     */
    private void createGraphicLayersForAllPlanes(Attributes target) {
        Sequence layerSeq = target.newSequence(Tag.GraphicLayerSequence, 3);

        int order = 1;
        for (MprPlane plane : MprPlane.values()) {
            Attributes layer = new Attributes();
            layer.setString(Tag.GraphicLayer, VR.CS, "MPR_" + plane.name());
            // Orders follow enum declaration order: XY 1, XZ 2, ZY 3.
            layer.setInt(Tag.GraphicLayerOrder, VR.IS, order++);
            layer.setString(Tag.GraphicLayerDescription, VR.LO, "MP VIEW MPR " + plane.getName() + " Annotations");

            int[] cieLabColor = getPlaneColor(plane);
            layer.setInt(Tag.GraphicLayerRecommendedDisplayCIELabValue, VR.US,
                    cieLabColor[0], cieLabColor[1], cieLabColor[2]);

            layerSeq.add(layer);
        }
    }

    /**
     * 3D 선분으로부터 Graphic Annotation 생성
     */
    private void createGraphicAnnotationFromLines3D(
            Attributes attrs,
            List<Line3D> lines3D,
            MprPlane plane,
            double slicePosition) {

        // Layer name must match the one written by createGraphicLayerForMPR for the same plane.
        Sequence annotSeq = attrs.newSequence(Tag.GraphicAnnotationSequence, 1);
        Attributes annotation = new Attributes();
        annotation.setString(Tag.GraphicLayer, VR.CS, "MPR_" + plane.name());

        Sequence graphicObjSeq = annotation.newSequence(Tag.GraphicObjectSequence, lines3D.size());

        // 슬라이스 허용 오차 (선분이 평면을 교차하는지 확인용)
        double tolerance = 5.0;

        // Tolerance is fixed at 5.0 in coordinate units. Matching lines are projected whole, not
        // clipped at the slice. Lines that fail are dropped, but the annotation is still added,
        // possibly with no graphics.
        for (Line3D line : lines3D) {
            // 선분이 슬라이스 평면과 교차하는지 확인
            if (intersectsSlice(line.getStart(), line.getEnd(), plane, slicePosition, tolerance)) {
                double[] start2D = project3DToPlane(line.getStart(), plane);
                double[] end2D = project3DToPlane(line.getEnd(), plane);
                addPolylineGraphic(graphicObjSeq, start2D, end2D);
            }
        }

        annotSeq.add(annotation);
    }

    /**
     * 3D 포인트로부터 Graphic Annotation 생성
     */
    private void createGraphicAnnotationFromPoints3D(
            Attributes attrs,
            List<Point3D> points3D,
            MprPlane plane) {

        Sequence annotSeq = attrs.newSequence(Tag.GraphicAnnotationSequence, 1);
        Attributes annotation = new Attributes();
        annotation.setString(Tag.GraphicLayer, VR.CS, "MPR_" + plane.name());

        Sequence graphicObjSeq = annotation.newSequence(Tag.GraphicObjectSequence, points3D.size());

        for (Point3D point : points3D) {
            double[] point2D = project3DToPlane(point.toArray(), plane);

            Attributes graphic = new Attributes();
            graphic.setInt(Tag.GraphicDimensions, VR.US, 2);
            graphic.setString(Tag.GraphicType, VR.CS, "POINT");
            // Double coordinates are narrowed to float for the FL value.
            graphic.setFloat(Tag.GraphicData, VR.FL, (float) point2D[0], (float) point2D[1]);
            graphic.setString(Tag.GraphicFilled, VR.CS, "N");

            graphicObjSeq.add(graphic);
        }

        annotSeq.add(annotation);
    }

    /**
     * 2D 폴리라인 그래픽 객체 추가
     */
    private void addPolylineGraphic(Sequence graphicObjSeq, double[] start2D, double[] end2D) {
        Attributes graphic = new Attributes();
        graphic.setInt(Tag.GraphicDimensions, VR.US, 2);
        graphic.setString(Tag.GraphicType, VR.CS, "POLYLINE");
        // A segment becomes a two-point polyline of four floats: start u, start v, end u, end v.
        graphic.setFloat(Tag.GraphicData, VR.FL,
                (float) start2D[0], (float) start2D[1],
                (float) end2D[0], (float) end2D[1]);
        graphic.setString(Tag.GraphicFilled, VR.CS, "N");

        graphicObjSeq.add(graphic);
    }

    /**
     * 3D 좌표를 MPR 평면으로 투영
     *
     * @param point3D 3D 좌표 [x, y, z]
     * @param plane 투영할 평면
     * @return 2D 좌표 [u, v]
     */
    private double[] project3DToPlane(double[] point3D, MprPlane plane) {
        // Drops the plane's normal axis and keeps the other two, with ZY putting Z first as u.
        // Input needs at least three values.
        switch (plane) {
            case XY:
                // XY: Z(depth)를 제거하고 X, Y 사용
                return new double[]{point3D[0], point3D[1]};
            case XZ:
                // XZ: Y(depth)를 제거하고 X, Z 사용
                return new double[]{point3D[0], point3D[2]};
            case ZY:
                // ZY: X(depth)를 제거하고 Z, Y 사용
                return new double[]{point3D[2], point3D[1]};
            // Unreachable for the three current planes; only a newly added plane would land here.
            default:
                return new double[]{point3D[0], point3D[1]};
        }
    }

    /**
     * 3D 선분이 슬라이스 평면과 교차하는지 확인
     *
     * @param start 시작점
     * @param end 끝점
     * @param plane 평면
     * @param slicePosition 슬라이스 위치
     * @param tolerance 허용 오차
     * @return 교차하면 true
     */
    private boolean intersectsSlice(double[] start, double[] end, MprPlane plane,
                                    double slicePosition, double tolerance) {
        int axis = plane.getNormalAxis();
        double startPos = start[axis];
        double endPos = end[axis];

        // 선분의 축 범위가 슬라이스 위치를 포함하는지 확인
        double minPos = Math.min(startPos, endPos);
        double maxPos = Math.max(startPos, endPos);

        // Widens the segment's range along the normal axis by the tolerance on both sides: axis
        // values 0 and 20 with tolerance 5 match slices from -5 to 25. Start and end order does
        // not matter.
        return (minPos - tolerance <= slicePosition) && (slicePosition <= maxPos + tolerance);
    }

    /**
     * 평면별 색상 반환 (CIE-Lab 색상 공간)
     */
    private int[] getPlaneColor(MprPlane plane) {
        switch (plane) {
            case XY:  // Sagittal
                return new int[]{53247, 44564, 51972};
            case XZ:  // Axial
                return new int[]{46080, 21789, 41285};
            case ZY:  // Coronal
                return new int[]{32768, 41943, 10485};
            // Only reached for a plane added later without its own color.
            default:
                return new int[]{65535, 32768, 32768};
        }
    }
}
