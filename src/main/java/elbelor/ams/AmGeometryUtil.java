package elbelor.ams;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.effect.Effect;
import javafx.scene.effect.Glow;
import javafx.scene.shape.Polygon;

import elbelor.geom.Point;
import elbelor.geom.Rectangle;
import elbelor.geom.Size;

/**
 * Stateless geometry and styling helpers shared by the annotation shapes.
 */
public final class AmGeometryUtil {

    private AmGeometryUtil() {
    }

    /**
     * Get standard selection effect (Glow).
     *
     * @return Glow effect with 0.9 intensity
     */
    public static Effect getSelectionEffect() {
        // A new Glow is returned on each call, so each shape gets its own effect instance.
        Glow glow = new Glow();
        glow.setLevel(0.9);
        return glow;
    }

    /**
     * 폴리곤 영역의 사각 길이를 구한다
     *
     * @param po
     * @return 폴리곤 영역의 사각 길이
     */
    public static Size getPolygonSize(Polygon po) {

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;

        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        // The points alternate x, y. An empty polygon leaves the initial extremes, so width and
        // height come out as negative infinity.
        List<Double> pts = po.getPoints();
        boolean bOdd = false;
        double w, h;

        for (double d : pts) {

            if (!bOdd) {
                minX = Math.min(minX, d);
                maxX = Math.max(maxX, d);
                bOdd = true;
            } else {
                minY = Math.min(minY, d);
                maxY = Math.max(maxY, d);
                bOdd = false;
            }
        }

        w = maxX - minX;
        h = maxY - minY;

        return new Size(w, h);
    }

    /**
     * 선 스타일과 선 굵기에 맞는 점선 패턴을 반환
     *
     * @param t  선 스타일
     * @param lw 선 굵기
     * @return 점선 패턴 (실선이면 빈 목록)
     */
    public static List<Double> getType2DashArray(AmGlobal.AM_LINE_STYLE t, double lw) {
        List<Double> dashArr = new ArrayList<>();

        // Widths are matched exactly. Any width other than 1, 3 or 5 uses the width-1 pattern, and
        // styles other than BROKEN1/BROKEN2 give an empty list. Example: BROKEN2 at width 3 draws
        // 12 on, 6 off.
        if (lw == 1.0) {
            switch (t) {
                case BROKEN1:
                    dashArr.add(2.0);
                    dashArr.add(4.0);
                    break;
                case BROKEN2:
                    dashArr.add(6.0);
                    dashArr.add(3.0);
                    break;
                default:
                    break;
            }
        } else if (lw == 3.0) {
            switch (t) {
                case BROKEN1:
                    dashArr.add(2.0);
                    dashArr.add(8.0);
                    break;
                case BROKEN2:
                    dashArr.add(12.0);
                    dashArr.add(6.0);
                    break;
                default:
                    break;
            }
        } else if (lw == 5.0) {
            switch (t) {
                case BROKEN1:
                    dashArr.add(2.0);
                    dashArr.add(12.0);
                    break;
                case BROKEN2:
                    dashArr.add(24.0);
                    dashArr.add(12.0);
                    break;
                default:
                    break;
            }
        } else {
            // Default for other line width
            switch (t) {
                case BROKEN1:
                    dashArr.add(2.0);
                    dashArr.add(4.0);
                    break;
                case BROKEN2:
                    dashArr.add(6.0);
                    dashArr.add(3.0);
                    break;
                default:
                    break;
            }
        }
        return dashArr;
    }

    /**
     * 두 선의 교차점 좌표를 구한다
     *
     * @param pt11
     * @param pt12
     * @param pt21
     * @param pt22
     * @return {Point} 선의 교차점 좌표 p.x, p.y, null(오류)
     */
    public static Point lineIntersection(Point pt11, Point pt12, Point pt21, Point pt22) {

        double nu = pt11.y * pt12.x + pt21.x * pt12.y - pt11.x * pt12.y - pt21.y * pt12.x;
        double de = pt22.y * pt12.x - pt22.x * pt12.y;

        // Returns null when the cross product of pt12 and pt22 is below 1E-10 in magnitude, such
        // as for parallel directions.
        if (Math.abs(de) < 1E-10) {
            return null;
        }
        double d = nu / de;

        return new Point(pt21.x + d * pt22.x, pt21.y + d * pt22.y);
    }

    /**
     * 선의 기울기 값을 각도로 변환
     *
     * @param slope 기울기 값
     * @return
     */
    public static double slope2degree(double slope) {
        // atan keeps results within -90..90 degrees, so a direction and its reverse give the same
        // angle. Use the two-point overload to tell them apart.
        double radian = Math.atan(slope);
        return Math.toDegrees(radian);
    }

    /**
     * 두 점을 잇는 선의 기울기 각도를 구한다
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return 각도
     */
    public static double slope2degree(double x1, double y1, double x2, double y2) {
        // atan2 covers -180..180 degrees. Example: (0,0) to (1,1) gives 45.
        return Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     * 두 점의 거리를 구함
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return 거리
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(distanceSquare(x1, y1, x2, y2));
    }

    /**
     * 두 점의 거리를 구함
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return 두점의 거리 제곱값
     */
    public static double distanceSquare(double x1, double y1, double x2, double y2) {
        return Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2);
    }

    /**
     * 선분상에서 임의의 한점과 거리를 계산하고 오차값을 비교하여 선분상에 위치했는지 여부를 반환한다.
     *
     * @param x  판단할 x 좌표
     * @param y  판단할 y 좌표
     * @param x1 선분 시작점 좌표
     * @param y1 선분 시작점 좌표
     * @param x2 선분 끝점 좌표
     * @param y2 선분 끝점 좌표
     * @param gap 오차 범위
     * @return x, y 좌표가 선분 GAP 오차 이내에 위치하는지 여부
     */
    public static boolean isPointOnLineSegment(double x, double y, double x1, double y1, double x2, double y2,
                                               double gap) {
        double d = distanceSquareToLineSegment(x, y, x1, y1, x2, y2);
        // The gap is squared so it can be compared with the squared distance without a square
        // root. Example: gap 3 tests against 9.
        gap = Math.pow(gap, 2);

        return d <= gap;
    }

    /**
     * 선분상에서 임의의 한점과 거리를 계산한다
     *
     * @param x  판단할 x 좌표
     * @param y  판단할 y 좌표
     * @param x1 선분 시작점 좌표
     * @param y1 선분 시작점 좌표
     * @param x2 선분 끝점 좌표
     * @param y2 선분 끝점 좌표
     * @return 선분에서 입력한 점까지 거리
     */
    public static double distanceToLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
        return Math.sqrt(distanceSquareToLineSegment(x, y, x1, y1, x2, y2));
    }

    /**
     * 선분상에서 임의의 한점과 거리를 제곱하여 계산한다.
     *
     * @param x  판단할 x 좌표
     * @param y  판단할 y 좌표
     * @param x1 선분 시작점 좌표
     * @param y1 선분 시작점 좌표
     * @param x2 선분 끝점 좌표
     * @param y2 선분 끝점 좌표
     * @return 선분에서 입력한 점까지 거리 제곱값
     */
    public static double distanceSquareToLineSegment(double x, double y, double x1, double y1, double x2, double y2) {
        double d1 = x1 - x2;
        double d2 = y1 - y2;
        double d = d1 * d1 + d2 * d2;

        // A zero-length segment is treated as a point, which also avoids dividing by zero below.
        if (d <= 0.0f) {
            return distanceSquare(x, y, x1, y1);
        }

        // t is the projection of the point onto the segment, clamped to the endpoints. Example:
        // segment (0,0)-(10,0) and point (15,3) give t=1.5, so the result is the squared distance
        // to (10,0), 34.
        double t = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1))
                / distanceSquare(x1, y1, x2, y2);

        if (t < 0.0f) {
            return distanceSquare(x, y, x1, y1);
        }

        if (t > 1.0f) {
            return distanceSquare(x, y, x2, y2);
        }

        return distanceSquare(x, y, x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }

    /**
     * 뷰 크기에 따라 변화된 스케일에 따라 그려진 선분의 원래 길이를 계산한다.
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param zoomRate    현재 이미지 비율
     * @param pixelSpace  실제 이미지의 1픽셀당 길이 - 실제 데이터 비율
     * @param aspectRatio x 좌표에 곱해지는 종횡비
     * @return 원본 이미지 선분 길이
     */
    public static double scaledDistance(double x1, double y1, double x2, double y2, double zoomRate, double pixelSpace, double aspectRatio) {
        // Aspect ratio scales x only. Example: (0,0)-(30,40) with zoom 2, spacing 0.5 and aspect 1
        // gives 50/2*0.5 = 12.5.
        return Math.sqrt(Math.pow(Math.abs(x2 * aspectRatio - x1 * aspectRatio), 2) + Math.pow(Math.abs(y2 - y1), 2)) / zoomRate * pixelSpace;
    }

    /**
     * 두 좌표를 사각형 영역으로 변환
     *
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @return 사각형 객체
     */
    public static Rectangle get2pointToRc(double x1, double y1, double x2, double y2) {
        // Corners given in any order become top-left plus non-negative size. Example:
        // (10,20),(4,5) gives x=4, y=5, w=6, h=15.
        double x = x1, y = y1, w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);

        if (x1 > x2) {
            x = x2;
        }
        if (y1 > y2) {
            y = y2;
        }
        return new Rectangle(x, y, w, h);
    }
}
