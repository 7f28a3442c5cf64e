package elbelor.dicom.seg;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SEG 세그멘테이션을 어노테이션으로 변환하는 변환기.
 * 
 * <p>이 클래스는 SEG 마스크 데이터를 폴리곤 어노테이션으로 변환합니다.</p>
 * <ul>
 *   <li>마스크 이진화 (fractional → binary)</li>
 *   <li>윤곽선 추출 (경계 픽셀 추적)</li>
 *   <li>폴리곤 단순화 (Douglas-Peucker 알고리즘)</li>
 *   <li>픽셀 좌표 폴리곤 생성</li>
 * </ul>
 */
public class SEGToAnnotationConverter {
    
    private static final Logger log = LoggerFactory.getLogger(SEGToAnnotationConverter.class);
    
    /**
     * 변환된 어노테이션 데이터.
     */
    public static class AnnotationData {
        private String id;
        private String shapeType;  // "POLYGON"
        /**
         * Flat x, y pairs in pixel coordinates, so the point count is size / 2.
         */
        private List<Double> points;
        private String color;
        private boolean filled;
        private String segmentLabel;
        private int segmentNumber;
        private String referencedSOPInstanceUID;
        private int referencedFrameNumber;
        
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        
        public String getShapeType() { return shapeType; }
        public void setShapeType(String shapeType) { this.shapeType = shapeType; }
        
        public List<Double> getPoints() { return points; }
        public void setPoints(List<Double> points) { this.points = points; }
        
        public String getColor() { return color; }
        public void setColor(String color) { this.color = color; }
        
        public boolean isFilled() { return filled; }
        public void setFilled(boolean filled) { this.filled = filled; }
        
        public String getSegmentLabel() { return segmentLabel; }
        public void setSegmentLabel(String segmentLabel) { this.segmentLabel = segmentLabel; }
        
        public int getSegmentNumber() { return segmentNumber; }
        public void setSegmentNumber(int segmentNumber) { this.segmentNumber = segmentNumber; }
        
        public String getReferencedSOPInstanceUID() { return referencedSOPInstanceUID; }
        public void setReferencedSOPInstanceUID(String uid) { this.referencedSOPInstanceUID = uid; }
        
        public int getReferencedFrameNumber() { return referencedFrameNumber; }
        public void setReferencedFrameNumber(int frameNumber) { this.referencedFrameNumber = frameNumber; }
        
        @Override
        public String toString() {
            return String.format("AnnotationData{type=%s, segment=%d, label='%s', points=%d}",
                shapeType, segmentNumber, segmentLabel, points != null ? points.size() / 2 : 0);
        }
    }
    
    /** 마스크 이진화 임계값 (fractional 세그멘테이션용) */
    private double threshold = 0.5;
    
    /** Douglas-Peucker 단순화 허용 오차 (픽셀) */
    private double simplifyEpsilon = 2.0;
    
    /** 윤곽선 최소 포인트 수 */
    private int minContourPoints = 3;
    
    /**
     * 이진화 임계값 설정.
     * 
     * @param threshold 임계값 (0.0 ~ 1.0)
     */
    public void setThreshold(double threshold) {
        // Clamped to 0.0..1.0, so out-of-range input never raises an error.
        this.threshold = Math.max(0.0, Math.min(1.0, threshold));
    }
    
    /**
     * 이진화 임계값 조회.
     * 
     * @return 임계값
     */
    public double getThreshold() {
        return threshold;
    }
    
    /**
     * 단순화 허용 오차 설정.
     * 
     * @param epsilon 허용 오차 (픽셀)
     */
    public void setSimplifyEpsilon(double epsilon) {
        // Negative values become 0, which keeps every off-line point.
        this.simplifyEpsilon = Math.max(0.0, epsilon);
    }
    
    /**
     * 최소 포인트 수 설정.
     * 
     * @param minPoints 최소 포인트 수
     */
    public void setMinContourPoints(int minPoints) {
        // Never below 3, the fewest vertices a polygon can have.
        this.minContourPoints = Math.max(3, minPoints);
    }
    
    /**
     * SEG를 어노테이션으로 변환.
     * 
     * <p>모든 프레임을 변환합니다.</p>
     * 
     * @param seg Segmentation 객체
     * @return 어노테이션 데이터 목록
     */
    public List<AnnotationData> convert(Segmentation seg) {
        List<AnnotationData> result = new ArrayList<>();
        
        // A null segmentation yields an empty list, not an exception.
        if (seg == null) {
            log.debug("[SEG] Segmentation이 null입니다.");
            return result;
        }
        
        int rows = seg.getRows();
        int cols = seg.getColumns();
        boolean isBinary = seg.isBinary();
        
        log.info("[SEG] SEG → Annotation 변환 시작: {}x{}, type={}, frames={}",
            cols, rows, seg.getSegmentationType(), seg.getNumberOfFrames());
        
        // 프레임별 처리
        for (FrameInfo frameInfo : seg.getFrameInfos()) {
            int segmentNumber = frameInfo.getSegmentNumber();
            Segment segment = seg.getSegmentByNumber(segmentNumber);
            
            // A frame whose segment number has no Segment is skipped with a warning. A null mask
            // is skipped silently.
            if (segment == null) {
                log.warn("[SEG] Segment {} 없음", segmentNumber);
                continue;
            }
            
            // 프레임 마스크 추출
            byte[] maskData = seg.getFrameMask(frameInfo.getFrameIndex());
            if (maskData == null) {
                continue;
            }
            
            // 이진 마스크 생성
            boolean[][] binaryMask;
            if (isBinary) {
                binaryMask = byteToBinaryMask(maskData, rows, cols);
            } else {
                binaryMask = thresholdFractionalMask(maskData, rows, cols);
            }
            
            // 윤곽선 추출
            List<List<int[]>> contours = findContours(binaryMask, rows, cols);
            
            log.debug("[SEG] Frame {}: {} 윤곽선 발견", frameInfo.getFrameIndex(), contours.size());
            
            // 각 윤곽선을 어노테이션으로 변환
            int contourIndex = 0;
            for (List<int[]> contour : contours) {
                if (contour.size() < minContourPoints) {
                    continue;
                }
                
                // 윤곽선 단순화
                List<int[]> simplified = douglasPeucker(contour, simplifyEpsilon);
                
                if (simplified.size() < minContourPoints) {
                    continue;
                }
                
                // 어노테이션 생성
                AnnotationData ann = new AnnotationData();
                ann.setId(UUID.randomUUID().toString());
                ann.setShapeType("POLYGON");
                ann.setSegmentNumber(segmentNumber);
                ann.setSegmentLabel(segment.getLabel());
                // All contours of a frame share the segment's display colour.
                ann.setColor(rgbToHex(segment.getDisplayColor()));
                ann.setFilled(false);
                ann.setReferencedSOPInstanceUID(frameInfo.getReferencedSOPInstanceUID());
                // Stored one-based while frame indices here are zero-based: index 0 becomes frame
                // 1.
                ann.setReferencedFrameNumber(frameInfo.getFrameIndex() + 1);
                
                // 좌표 변환 (픽셀 좌표)
                List<Double> points = new ArrayList<>();
                for (int[] pt : simplified) {
                    points.add((double) pt[0]);  // x
                    points.add((double) pt[1]);  // y
                }
                ann.setPoints(points);
                
                result.add(ann);
                contourIndex++;
            }
        }
        
        log.info("[SEG] SEG → Annotation 변환 완료: {} 개 생성", result.size());
        return result;
    }
    
    /**
     * 특정 SOP Instance의 SEG만 변환.
     * 
     * @param seg Segmentation 객체
     * @param sopInstanceUID 참조되는 이미지 SOP Instance UID
     * @return 어노테이션 데이터 목록
     */
    public List<AnnotationData> convertForImage(Segmentation seg, String sopInstanceUID) {
        List<AnnotationData> result = new ArrayList<>();
        
        if (seg == null || sopInstanceUID == null) {
            return result;
        }
        
        List<Integer> frameIndices = seg.getFrameIndicesForImage(sopInstanceUID);
        if (frameIndices.isEmpty()) {
            return result;
        }
        
        int rows = seg.getRows();
        int cols = seg.getColumns();
        boolean isBinary = seg.isBinary();
        
        for (int frameIdx : frameIndices) {
            // frameIdx serves both as a position in getFrameInfos() and as the mask index, so the
            // indices returned for the image must be valid for both.
            FrameInfo frameInfo = seg.getFrameInfos().get(frameIdx);
            int segmentNumber = frameInfo.getSegmentNumber();
            Segment segment = seg.getSegmentByNumber(segmentNumber);
            
            if (segment == null) {
                continue;
            }
            
            byte[] maskData = seg.getFrameMask(frameIdx);
            if (maskData == null) {
                continue;
            }
            
            boolean[][] binaryMask = isBinary 
                ? byteToBinaryMask(maskData, rows, cols)
                : thresholdFractionalMask(maskData, rows, cols);
            
            List<List<int[]>> contours = findContours(binaryMask, rows, cols);
            
            for (List<int[]> contour : contours) {
                if (contour.size() < minContourPoints) {
                    continue;
                }
                
                List<int[]> simplified = douglasPeucker(contour, simplifyEpsilon);
                
                if (simplified.size() < minContourPoints) {
                    continue;
                }
                
                AnnotationData ann = new AnnotationData();
                ann.setId(UUID.randomUUID().toString());
                ann.setShapeType("POLYGON");
                ann.setSegmentNumber(segmentNumber);
                ann.setSegmentLabel(segment.getLabel());
                ann.setColor(rgbToHex(segment.getDisplayColor()));
                ann.setFilled(false);
                // The requested UID is stored rather than the frame's own reference.
                ann.setReferencedSOPInstanceUID(sopInstanceUID);
                // One-based, matching convert.
                ann.setReferencedFrameNumber(frameIdx + 1);
                
                List<Double> points = new ArrayList<>();
                for (int[] pt : simplified) {
                    points.add((double) pt[0]);
                    points.add((double) pt[1]);
                }
                ann.setPoints(points);
                
                result.add(ann);
            }
        }
        
        return result;
    }
    
    /**
     * 바이트 마스크를 이진 마스크로 변환.
     * 
     * @param data 원본 바이트 데이터
     * @param rows 행 수
     * @param cols 열 수
     * @return 이진 마스크
     */
    private boolean[][] byteToBinaryMask(byte[] data, int rows, int cols) {
        boolean[][] mask = new boolean[rows][cols];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // One byte per pixel in row-major order; any non-zero byte is inside.
                int idx = y * cols + x;
                if (idx < data.length) {
                    // 바이너리 마스크: > 0 이면 포함 (강도값 무관)
                    mask[y][x] = (data[idx] & 0xFF) > 0;
                }
            }
        }
        return mask;
    }
    
    /**
     * Fractional 마스크를 이진 마스크로 변환 (임계값 적용).
     * 
     * @param data 원본 바이트 데이터 (0-255)
     * @param rows 행 수
     * @param cols 열 수
     * @return 이진 마스크
     */
    private boolean[][] thresholdFractionalMask(byte[] data, int rows, int cols) {
        boolean[][] mask = new boolean[rows][cols];
        // Truncated to an integer, so 0.5 gives 127 (not 128) and 127 already counts as inside.
        // Threshold 0 includes every pixel, and 1.0 includes only 255.
        int thresholdByte = (int) (threshold * 255);
        
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int idx = y * cols + x;
                // Pixels past the end of a short buffer stay false.
                if (idx < data.length) {
                    int value = data[idx] & 0xFF;
                    mask[y][x] = value >= thresholdByte;
                }
            }
        }
        return mask;
    }
    
    /**
     * 윤곽선 추출 (경계 픽셀 추적).
     * 
     * <p>아직 방문하지 않은 경계 픽셀마다 외곽선을 추적합니다.</p>
     * 
     * @param mask 이진 마스크
     * @param rows 행 수
     * @param cols 열 수
     * @return 윤곽선 목록 (각 윤곽선은 점 목록)
     */
    private List<List<int[]>> findContours(boolean[][] mask, int rows, int cols) {
        List<List<int[]>> contours = new ArrayList<>();
        boolean[][] visited = new boolean[rows][cols];
        
        // 경계 픽셀에서 외곽선 추출
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (mask[y][x] && !visited[y][x] && isBoundary(mask, x, y, rows, cols)) {
                    // 새로운 경계 픽셀 발견
                    List<int[]> contour = traceContour(mask, visited, x, y, rows, cols);
                    if (contour.size() >= minContourPoints) {
                        contours.add(contour);
                    }
                }
            }
        }
        
        return contours;
    }
    
    /**
     * 단일 영역의 외곽선 추적.
     * 
     * @param mask 이진 마스크
     * @param visited 방문 여부 배열
     * @param startX 시작 X 좌표
     * @param startY 시작 Y 좌표
     * @param rows 행 수
     * @param cols 열 수
     * @return 외곽선 점 목록
     */
    private List<int[]> traceContour(boolean[][] mask, boolean[][] visited, 
                                      int startX, int startY, int rows, int cols) {
        List<int[]> contour = new ArrayList<>();
        
        // 8방향 (시계방향)
        int[][] dirs = {
            {1, 0}, {1, 1}, {0, 1}, {-1, 1},
            {-1, 0}, {-1, -1}, {0, -1}, {1, -1}
        };
        
        int x = startX;
        int y = startY;
        // Starts facing east. The start pixel is the first found in row-major order, so nothing of
        // its contour lies above it or to its left in earlier rows.
        int dir = 0;
        
        // 안전장치: 최대 반복 횟수
        int maxIterations = rows * cols * 2;
        int iterations = 0;
        int firstDir = -1;
        
        do {
            contour.add(new int[]{x, y});
            // Only pixels actually walked are marked, so a boundary pixel the walk never touches,
            // such as one on a hole edge, can start its own contour in findContours.
            visited[y][x] = true;
            boolean atStart = x == startX && y == startY;
            
            // 다음 외곽선 점 찾기 (왼쪽 방향 우선)
            boolean found = false;
            for (int i = 0; i < 8; i++) {
                // Check starts three steps counter-clockwise from the last move and then turns
                // clockwise, so the trace hugs the region; after moving east (0) the first check
                // is north-west (5), then north (6), north-east (7), east (0) and so on.
                int checkDir = (dir + 5 + i) % 8;  // 왼쪽 방향부터 검사
                int nx = x + dirs[checkDir][0];
                int ny = y + dirs[checkDir][1];
                
                if (nx >= 0 && nx < cols && ny >= 0 && ny < rows &&
                    mask[ny][nx] && isBoundary(mask, nx, ny, rows, cols)) {
                    x = nx;
                    y = ny;
                    dir = checkDir;
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                break;
            }
            if (firstDir < 0) {
                firstDir = dir;
            } else if (atStart && dir == firstDir) {
                // Leaving the start pixel by the first move again closes the contour.
                contour.remove(contour.size() - 1);
                break;
            }
            
            iterations++;
        } while (iterations < maxIterations);
        
        return contour;
    }
    
    /**
     * 경계 픽셀 여부 확인.
     * 
     * @param mask 마스크
     * @param x X 좌표
     * @param y Y 좌표
     * @param rows 행 수
     * @param cols 열 수
     * @return 경계면 true
     */
    private boolean isBoundary(boolean[][] mask, int x, int y, int rows, int cols) {
        int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
        for (int[] dir : dirs) {
            int nx = x + dir[0];
            int ny = y + dir[1];
            // 4-neighbourhood. The image edge counts as outside, so a region touching the border
            // has boundary pixels along it.
            if (nx < 0 || nx >= cols || ny < 0 || ny >= rows || !mask[ny][nx]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Douglas-Peucker 윤곽선 단순화 알고리즘.
     * 
     * <p>Ramer-Douglas-Peucker 알고리즘으로 점의 수를 줄입니다.</p>
     * 
     * @param points 원본 점 목록
     * @param epsilon 허용 오차
     * @return 단순화된 점 목록
     */
    private List<int[]> douglasPeucker(List<int[]> points, double epsilon) {
        if (points.size() < 3) {
            return new ArrayList<>(points);
        }
        
        // 첫 점과 끝 점 사이의 최대 거리 찾기
        double maxDist = 0;
        int maxIndex = 0;
        
        int[] first = points.get(0);
        int[] last = points.get(points.size() - 1);
        
        for (int i = 1; i < points.size() - 1; i++) {
            double dist = perpendicularDistance(points.get(i), first, last);
            if (dist > maxDist) {
                maxDist = dist;
                maxIndex = i;
            }
        }
        
        // 최대 거리가 epsilon보다 크면 재귀 분할
        if (maxDist > epsilon) {
            // subList returns views of the input; each recursive call builds a new list, so the
            // caller's contour is never changed.
            List<int[]> left = douglasPeucker(points.subList(0, maxIndex + 1), epsilon);
            List<int[]> right = douglasPeucker(points.subList(maxIndex, points.size()), epsilon);
            
            // 결과 합치기 (중복 제거)
            List<int[]> result = new ArrayList<>(left.subList(0, left.size() - 1));
            result.addAll(right);
            return result;
        } else {
            // 모든 점이 선분에 가까우면 첫 점과 끝 점만 반환
            List<int[]> result = new ArrayList<>();
            result.add(first);
            result.add(last);
            return result;
        }
    }
    
    /**
     * 점에서 선분까지의 수직 거리 계산.
     * 
     * @param point 점
     * @param lineStart 선분 시작
     * @param lineEnd 선분 끝
     * @return 수직 거리
     */
    private double perpendicularDistance(int[] point, int[] lineStart, int[] lineEnd) {
        double dx = lineEnd[0] - lineStart[0];
        double dy = lineEnd[1] - lineStart[1];
        
        // Equal endpoints give no direction, so plain point-to-point distance is used instead.
        if (dx == 0 && dy == 0) {
            // 시작점과 끝점이 같은 경우
            return Math.sqrt(Math.pow(point[0] - lineStart[0], 2) + 
                           Math.pow(point[1] - lineStart[1], 2));
        }
        
        // t is clamped to 0..1, so this is the distance to the segment between both
        // points. For point (1,1) and line (0,0)-(2,0): t = 2/4 = 0.5, closest point (1,0),
        // distance 1.
        double t = ((point[0] - lineStart[0]) * dx + (point[1] - lineStart[1]) * dy) / 
                   (dx * dx + dy * dy);
        t = Math.max(0.0, Math.min(1.0, t));
        
        double closestX = lineStart[0] + t * dx;
        double closestY = lineStart[1] + t * dy;
        
        return Math.sqrt(Math.pow(point[0] - closestX, 2) + Math.pow(point[1] - closestY, 2));
    }
    
    /**
     * RGB를 Hex 색상으로 변환.
     * 
     * @param rgb RGB 값 (예: 0xFF0000)
     * @return Hex 색상 문자열 (예: "#FF0000")
     */
    private String rgbToHex(int rgb) {
        // 0 (black) is mapped to yellow. Bits above the low 24 are ignored, so 0x00FF8000 gives
        // "#FF8000".
        if (rgb == 0) {
            return "#FFFF00";  // 기본 노란색
        }
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return String.format("#%02X%02X%02X", r, g, b);
    }
}
