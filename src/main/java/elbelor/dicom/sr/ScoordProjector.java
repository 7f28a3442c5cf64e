package elbelor.dicom.sr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCOORD3D(환자 좌표) 기반 2D 픽셀 좌표 순수 컨버터.
 *
 * <p>DICOM SR의 {@code SCOORD3D}는 환자(Frame of Reference) 좌표계 상의
 * 3D 좌표 세트를 담는다. 본 클래스는 해당 3D 좌표에 대응하는
 * 2D 이미지 공간 픽셀 좌표를 계산하기 위한 <strong>순수 수학 유틸리티</strong>다.
 *
 * <h2>좌표계 참고</h2>
 * <ul>
 *   <li>환자 좌표계 (LPS, Left-Posterior-Superior, mm): {@code +X = Left, +Y = Posterior, +Z = Superior}.</li>
 *   <li>DICOM {@code ImageOrientationPatient}는 첫 3 값이 <em>행(row)</em> 방향,
 *       뒤 3 값이 <em>열(column)</em> 방향 단위 벡터이다.</li>
 *   <li>본 클래스는 {@link PixelPoint#x} 를 열(column) 인덱스, {@link PixelPoint#y}
 *       를 행(row) 인덱스로 정의하고, {@link ImagePlane#ipp} 가 픽셀 격자의
 *       <em>원점(0,0)</em>의 환자 좌표임을 규약으로 한다.</li>
 *   <li>프레임워크 특정 좌표계 변환은 본 클래스의 범위가 아니다.
 *       본 유틸은 "원점이 왼쪽 상단, x=열, y=행" 형태의 이미지 픽셀 좌표만 내놓는다.</li>
 * </ul>
 *
 * <h2>규약</h2>
 * <ul>
 *   <li>{@code pixelSpacingRow} 는 <em>간격(mm)</em> — 행 방향(y축, 수직) 사이.</li>
 *   <li>{@code pixelSpacingColumn} 는 <em>간격(mm)</em> — 열 방향(x축, 수평) 사이.</li>
 *   <li>항상 {@code imagePointMm = ipp + (pixelX * pixelSpacingColumn) * iopRow + (pixelY * pixelSpacingRow) * iopCol}
 *       관계를 만족한다 ({@link #unproject} 역연산 가능).</li>
 *   <li>{@code ImageOrientationPatient}가 직교하지 않을 경우에도 계산은 수행하되,
 *       디버그 로그로 경고만 남긴다. 예외를 던지지 않는다.</li>
 * </ul>
 *
 * <p>본 클래스는 상태를 갖지 않는 순수 유틸이므로 스레드 안전하다.
 */
public final class ScoordProjector {

    private static final Logger log = LoggerFactory.getLogger(ScoordProjector.class);

    /** {@code ImagePlane.iopRow} 와 {@code iopCol} 의 내적 허용 한계. 넘으면 디버그 로그. */
    private static final double IOP_ORTHOGONALITY_TOLERANCE = 1e-3;

    // =========================================================================
    // ImagePlane
    // =========================================================================

    /**
     * 2D 이미지가 놓인 3D 평면을 표현한다.
     *
     * <p>좌표계는 *환자 좌표계(mm)* 이며, 이 평면의 (0,0) 픽셀이 환자 좌표 {@link #ipp}
     * 에 대응한다. 픽셀 격자는 {@link #iopRow}/{@link #iopCol} 방향으로 펼쳐지며,
     * 간격은 {@link #pixelSpacingRow}/{@link #pixelSpacingColumn} (mm) 로 정의된다.
     *
     * <p>불변(immutable) 객체다.
     */
    public static final class ImagePlane {

        private final double[] ipp;
        private final double[] iopRow;
        private final double[] iopCol;
        private final double pixelSpacingRow;      // mm between rows (vertical)
        private final double pixelSpacingColumn;   // mm between columns (horizontal)

        /**
         * @param ipp                  {@code ImagePositionPatient} (환자 좌표계, mm). 길이 3.
         * @param iopRow               {@code ImageOrientationPatient[0..2]} (행 방향 단위벡터 → 픽셀 col 증가). 길이 3.
         * @param iopCol               {@code ImageOrientationPatient[3..5]} (열 방향 단위벡터 → 픽셀 row 증가). 길이 3.
         * @param pixelSpacingRow      mm — 행 방향 (수직). {@code PixelSpacing[0]}.
         * @param pixelSpacingColumn   mm — 열 방향 (수평). {@code PixelSpacing[1]}.
         */
        public ImagePlane(double[] ipp,
                          double[] iopRow,
                          double[] iopCol,
                          double pixelSpacingRow,
                          double pixelSpacingColumn) {
            // validateVec3 returns a copy, so the caller changing its array later cannot alter
            // this plane.
            this.ipp = validateVec3("ipp", ipp);
            // Orientation vectors are normalized so dot products give distances in mm even when
            // the input is not unit length. A zero-length vector throws here.
            this.iopRow = normalize(validateVec3("iopRow", iopRow));
            this.iopCol = normalize(validateVec3("iopCol", iopCol));
            if (pixelSpacingRow <= 0 || pixelSpacingColumn <= 0) {
                throw new IllegalArgumentException(
                    "pixelSpacing must be positive: row=" + pixelSpacingRow
                    + ", col=" + pixelSpacingColumn);
            }
            this.pixelSpacingRow = pixelSpacingRow;
            this.pixelSpacingColumn = pixelSpacingColumn;

            // row/col 직교성 경고
            double ortho = Math.abs(dot(this.iopRow, this.iopCol));
            // Non-orthogonal orientation is only logged. The vectors are used as given and are not
            // orthogonalized.
            if (ortho > IOP_ORTHOGONALITY_TOLERANCE && log.isDebugEnabled()) {
                log.debug("[SR] 비직교 IOP 감지 (|dot|={} > {}). 투영 결과가 왜곡될 수 있습니다.",
                    ortho, IOP_ORTHOGONALITY_TOLERANCE);
            }
        }

        /**
         * Getters return copies to keep the plane immutable.
         */
        public double[] getIpp()               { return ipp.clone(); }
        public double[] getIopRow()            { return iopRow.clone(); }
        public double[] getIopCol()            { return iopCol.clone(); }
        public double getPixelSpacingRow()     { return pixelSpacingRow; }
        public double getPixelSpacingColumn()  { return pixelSpacingColumn; }

        @Override
        public String toString() {
            return "ImagePlane{"
                + "ipp=" + java.util.Arrays.toString(ipp)
                + ", row=" + java.util.Arrays.toString(iopRow)
                + ", col=" + java.util.Arrays.toString(iopCol)
                + ", ps=[" + pixelSpacingRow + "," + pixelSpacingColumn + "]"
                + '}';
        }
    }

    // =========================================================================
    // PixelPoint
    // =========================================================================

    /**
     * 2D 이미지의 픽셀 좌표. 소수점 단위를 허용한다 (부분 픽셀 좌표).
     *
     * <p>좌표 규약:
     * <ul>
     *   <li>{@link #x}: 열(column) 인덱스. 0 = 이미지 좌측 경계, 우측으로 증가.</li>
     *   <li>{@link #y}: 행(row) 인덱스. 0 = 이미지 상단 경계, 아래로 증가.</li>
     *   <li>정수 픽셀 선택은 소비자가 반올림/버림 방식을 선택한다 (본 클래스는 강제하지 않음).</li>
     * </ul>
     *
     * <p>불변 값 객체.
     */
    public static final class PixelPoint {
        /** 열(column) 인덱스. 수평 방향. */
        public final double x;
        /** 행(row) 인덱스. 수직 방향. */
        public final double y;

        public PixelPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "(" + x + "," + y + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PixelPoint)) return false;
            PixelPoint p = (PixelPoint) o;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This
            // matches Objects.hash, which keeps equals and hashCode consistent.
            return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y);
        }
    }

    // =========================================================================

    private ScoordProjector() {
        // util only
    }

    /**
     * 환자 좌표(mm) 1점을 이 평면 위의 2D 픽셀 좌표로 투영.
     *
     * <p>수식:
     * <pre>
     *   v = pointXYZ - ipp
     *   rowMm = dot(v, iopRow)   // 행 방향 거리 mm (픽셀 col 축)
     *   colMm = dot(v, iopCol)   // 열 방향 거리 mm (픽셀 row 축)
     *   pixelXY = (rowMm / pixelSpacingColumn, colMm / pixelSpacingRow)
     * </pre>
     *
     * <p>IOP 가 직교하지 않으면 결과가 왜곡될 수 있으나 예외를 던지지 않는다.
     * 이 경우 {@code IOP_ORTHOGONALITY_TOLERANCE} 초과 시 평면 생성 시점에 디버그 로그를 남긴다.
     *
     * @param pointXYZ 환자 좌표계(mm) 점. 길이 3.
     * @param plane    이미지 평면 스펙.
     * @return 2D 픽셀 좌표. 픽셀 공간에서 이미지 경계 밖일 수 있음.
     */
    public static PixelPoint project(double[] pointXYZ, ImagePlane plane) {
        Objects.requireNonNull(plane, "plane");
        validateVec3("pointXYZ", pointXYZ);

        // With ipp (0,0,0), iopRow (1,0,0), iopCol (0,1,0), row spacing 0.5 and column spacing
        // 0.2, the point (10,5,0) gives rowMm 10 and colMm 5, which is pixel (50,10). Any offset
        // along the plane normal is dropped.
        double[] v = sub(pointXYZ, plane.ipp);
        double rowMm = dot(v, plane.iopRow);
        double colMm = dot(v, plane.iopCol);

        // iopRow 방향 거리 → x (열 인덱스), iopCol 방향 거리 → y (행 인덱스)
        double pxX = rowMm / plane.pixelSpacingColumn;
        double pxY = colMm / plane.pixelSpacingRow;
        return new PixelPoint(pxX, pxY);
    }

    /**
     * SCOORD3D 의 {@code graphicData} 전체를 한 번에 2D 픽셀 좌표 리스트로 투영.
     *
     * @param graphicData 길이 3 × N 의 xyz 연속 float 배열.
     * @param plane       이미지 평면.
     * @return N 개의 {@link PixelPoint}. 입력 순서 보존.
     */
    public static List<PixelPoint> project(float[] graphicData, ImagePlane plane) {
        Objects.requireNonNull(graphicData, "graphicData");
        Objects.requireNonNull(plane, "plane");
        // The length must be a multiple of 3. An empty array gives an empty list, and a NaN or
        // infinite coordinate throws inside project.
        if (graphicData.length % 3 != 0) {
            throw new IllegalArgumentException(
                "graphicData length must be multiple of 3 (xyz triplets), got "
                + graphicData.length);
        }
        int count = graphicData.length / 3;
        List<PixelPoint> out = new ArrayList<>(count);
        // One buffer serves every point because project keeps no reference to it. It only reads
        // the values into new arrays.
        double[] p = new double[3];
        for (int i = 0; i < count; i++) {
            p[0] = graphicData[i * 3];
            p[1] = graphicData[i * 3 + 1];
            p[2] = graphicData[i * 3 + 2];
            out.add(project(p, plane));
        }
        return out;
    }

    /**
     * 2D 픽셀 좌표 → 환자 좌표계(mm). 역방향 유틸.
     *
     * <p>{@link #project} 의 역연산.
     *
     * @param px    2D 픽셀 좌표.
     * @param plane 이미지 평면.
     * @return 3D 환자 좌표계 (mm) 벡터.
     */
    public static double[] unproject(PixelPoint px, ImagePlane plane) {
        Objects.requireNonNull(px, "px");
        Objects.requireNonNull(plane, "plane");
        // project 의 역:
        //   rowMm = pxX * pixelSpacingColumn  (iopRow 방향)
        //   colMm = pxY * pixelSpacingRow     (iopCol 방향)
        double rowMm = px.x * plane.pixelSpacingColumn;
        double colMm = px.y * plane.pixelSpacingRow;
        return new double[] {
            plane.ipp[0] + rowMm * plane.iopRow[0] + colMm * plane.iopCol[0],
            plane.ipp[1] + rowMm * plane.iopRow[1] + colMm * plane.iopCol[1],
            plane.ipp[2] + rowMm * plane.iopRow[2] + colMm * plane.iopCol[2]
        };
    }

    /**
     * 이미지 중심을 환자 좌표 원점으로 놓는 기본 {@link ImagePlane} 팩토리.
     *
     * <p>이미지 좌/상단을 환자 좌표 (0,0)이 되도록 하지 않고, 중심이 (0,0)이 되게 한다.
     *
     * <p>iopRow = +X (Left), iopCol = +Y (Posterior). 즉 픽셀 +x 방향은 환자의 Left,
     * 픽셀 +y 방향은 환자의 Posterior. Z = 0 인 X-Y 평면 좌표.
     *
     * @param imageWidth        픽셀 너비 (열 수).
     * @param imageHeight       픽셀 높이 (행 수).
     * @param pixelSpacingRow   mm — 행 방향 사이.
     * @param pixelSpacingCol   mm — 열 방향 사이.
     * @return centered origin {@link ImagePlane}.
     */
    public static ImagePlane createUltrasoundCentered(int imageWidth, int imageHeight,
                                                      double pixelSpacingRow, double pixelSpacingCol) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException(
                "image size must be positive: " + imageWidth + "x" + imageHeight);
        }
        // 이미지 중심이 환자 좌표 원점에 오도록 IPP = (-(W*ps_col)/2, -(H*ps_row)/2, 0)
        double originX = -(imageWidth * pixelSpacingCol) / 2.0;
        double originY = -(imageHeight * pixelSpacingRow) / 2.0;
        return new ImagePlane(
            new double[] { originX, originY, 0.0 },
            new double[] { 1.0, 0.0, 0.0 },   // row vector = +X
            new double[] { 0.0, 1.0, 0.0 },   // col vector = +Y
            pixelSpacingRow,
            pixelSpacingCol
        );
    }

    // =========================================================================
    // Internal helpers
    // =========================================================================

    private static double[] validateVec3(String name, double[] v) {
        if (v == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        if (v.length != 3) {
            throw new IllegalArgumentException(
                name + " must be length 3, got " + v.length);
        }
        for (double d : v) {
            // NaN or infinite components are rejected so they cannot spread silently through the
            // dot products.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException(name + " contains NaN/Infinity");
            }
        }
        return v.clone();
    }

    private static double[] normalize(double[] v) {
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // Vectors shorter than 1e-12 count as zero, since dividing by such a length would give
        // meaningless directions.
        if (len < 1e-12) {
            throw new IllegalArgumentException("zero vector cannot be normalized");
        }
        return new double[] { v[0] / len, v[1] / len, v[2] / len };
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
