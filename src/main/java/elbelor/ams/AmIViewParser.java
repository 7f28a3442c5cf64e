/*
 * Turns a little-endian binary annotation file into a list of AmText and shape objects, all styled
 * with one fixed colour and line width. loadIViewAms first checks the file header for the
 * marker-based layout and returns an empty list for it. Otherwise it reads a record count and, for
 * each record, a type code whose TYPE constant chooses one of the loadIViewAms_* readers. Every
 * reader consumes exactly its record's bytes from the same shared DataInputStream, so the next
 * record starts in the right place. Text records may end in an optional 4-byte trailer, which
 * hasTextTrailer detects by peeking ahead.
 */
package elbelor.ams;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.scene.text.FontWeight;

import elbelor.dcm.PathMaskedThrowable;
import elbelor.geom.Point;
import elbelor.util.system.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * iView 바이너리 annotation → AMS 객체 리스트 변환.
 */
public final class AmIViewParser {

    private static final Logger log = LoggerFactory.getLogger(AmIViewParser.class);

    /**
     * Every object built here gets this colour, and every shape except text gets IVIEW_LINE_WIDTH,
     * whatever the file holds.
     */
    private static final javafx.scene.paint.Color IVIEW_COLOR = javafx.scene.paint.Color.LIGHTGREEN;
    private static final double IVIEW_LINE_WIDTH = 3;

    /**
     * ASCII marker of the newer layout, expected at byte offset 4 of the file, after a 4-byte
     * prefix.
     */
    private static final byte[] NEW_FMT_MAGIC = "#iViewAnnotationFile".getBytes(StandardCharsets.US_ASCII);
    /**
     * Number of leading bytes needed to test for the marker: the 4-byte prefix plus the marker
     * itself.
     */
    public static final int NEW_FMT_HEADER_LEN = 4 + NEW_FMT_MAGIC.length;

    /**
     * Returns true only when bytes 4 onward of head match the marker byte for byte; the first 4
     * bytes are not checked.
     */
    public static boolean isNewIViewAnnotationFormat(byte[] head) {
        // A null or short head, such as one read from a file smaller than the header, is treated
        // as the old layout.
        if (head == null || head.length < 4 + NEW_FMT_MAGIC.length) return false;
        for (int i = 0; i < NEW_FMT_MAGIC.length; i++) {
            if (head[4 + i] != NEW_FMT_MAGIC[i]) return false;
        }
        return true;
    }

    private AmIViewParser() {}

    /**
     * Maps the integer type code in each record to a parser branch; codes 3 and 4 have no
     * constant, so they fall into the unknown path.
     */
    private enum TYPE {
        Text(0),
        Rect(1),
        Line(2),
        Ellipse(5),
        Polygon(6),
        Arrow(7),
        Ployline(8),
        Length(9),
        Angle(10),
        CobbAngle(11),
        PelvicXA(12),
        IntersectionAngle(13),
        MiddleLine(14),
        Unknown(255);

        /**
         * Filled once in the static block in declaration order; getType walks its values, and
         * hasTextTrailer uses values() for the same set of codes.
         */
        public static final LinkedHashMap<Integer, TYPE> typeMapping = new LinkedHashMap<>();
        static {
            typeMapping.put(TYPE.Text.getValue(), TYPE.Text);
            typeMapping.put(TYPE.Rect.getValue(), TYPE.Rect);
            typeMapping.put(TYPE.Line.getValue(), TYPE.Line);
            typeMapping.put(TYPE.Ellipse.getValue(), TYPE.Ellipse);
            typeMapping.put(TYPE.Polygon.getValue(), TYPE.Polygon);
            typeMapping.put(TYPE.Arrow.getValue(), TYPE.Arrow);
            typeMapping.put(TYPE.Ployline.getValue(), TYPE.Ployline);
            typeMapping.put(TYPE.Length.getValue(), TYPE.Length);
            typeMapping.put(TYPE.Angle.getValue(), TYPE.Angle);
            typeMapping.put(TYPE.CobbAngle.getValue(), TYPE.CobbAngle);
            typeMapping.put(TYPE.PelvicXA.getValue(), TYPE.PelvicXA);
            typeMapping.put(TYPE.IntersectionAngle.getValue(), TYPE.IntersectionAngle);
            typeMapping.put(TYPE.MiddleLine.getValue(), TYPE.MiddleLine);
            typeMapping.put(TYPE.Unknown.getValue(), TYPE.Unknown);
        }

        private final int value;

        TYPE(int value) { this.value = value; }

        /**
         * Linear scan over all codes; an unmapped code such as 3 throws a RuntimeException, which
         * the caller catches and turns into Unknown.
         */
        public static TYPE getType(int value) {
            for (TYPE enumValue : typeMapping.values()) {
                if (enumValue.getValue() == value) return enumValue;
            }
            throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
        }

        public int getValue() { return this.value; }
    }

    /**
     * Never throws for a bad file: a missing file, the newer layout, an unknown type or any read
     * error all end with whatever objects were parsed so far, possibly none.
     */
    public static List<IAmObj> loadIViewAms(String localPaths, String amFontFamily) {

        // A null or blank font family falls back to Arial for every text object.
        if (amFontFamily == null || amFontFamily.isBlank()) amFontFamily = "Arial";

        List<IAmObj> amObjs = new ArrayList<>();
        if (!FileUtil.fileExists(localPaths)) return amObjs;

        try (FileInputStream read = new FileInputStream(new File(localPaths))) {

            try (BufferedInputStream bis = new BufferedInputStream(read)) {
                try (DataInputStream dis = new DataInputStream(bis)) {

                    // The mark allows rewinding after the header peek; the 64-byte limit covers
                    // the 24 bytes read here.
                    bis.mark(64);
                    byte[] head = dis.readNBytes(NEW_FMT_MAGIC.length + 4);
                    // Rewinding is needed because in the old layout those same bytes begin with
                    // the record count.
                    bis.reset();
                    if (isNewIViewAnnotationFormat(head)) {
                        log.debug("[Annot] iView 신 형식(#iViewAnnotationFile) 감지 — 도형 미포함 형식이라 skip: {}", new File(localPaths).getName());
                        return amObjs;
                    }

                    // DataInputStream reads big-endian, so reverseBytes turns the value into the
                    // file's little-endian int; for example bytes 03 00 00 00 give 3 records.
                    int count = Integer.reverseBytes(dis.readInt());
                    for (int n = 0; n < count; n++) {
                        // Starts as Unknown so that a failed read, such as hitting end of file,
                        // reaches the default branch and stops parsing.
                        TYPE type = TYPE.Unknown;
                        try {
                            int readType = Integer.reverseBytes(dis.readInt());
                            type = TYPE.getType(readType);
                        } catch (Exception e) {
                            log.error("[Annot] AmIViewParser: annotation 타입 읽기 실패", e);
                        }

                        switch (type) {
                            case Text -> {
                                // Whether this is the final record changes how the text trailer is
                                // detected.
                                AmText amTxt = loadIViewAms_text(dis, bis, n == count - 1, IVIEW_COLOR, amFontFamily);
                                amObjs.add(amTxt);
                            }
                            case Rect -> {
                                AmRect amRect = loadIViewAms_rect(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                amObjs.add(amRect);
                            }
                            // Length records use the same four-int layout as lines and are shown
                            // as plain lines.
                            case Line, Length -> {
                                AmLine amLine = loadIViewAms_line(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                amObjs.add(amLine);
                            }
                            case Ellipse -> {
                                AmEllipse amElls = loadIViewAms_ellipse(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                amObjs.add(amElls);
                            }
                            case Polygon -> {
                                AmPolygon amPolyg = loadIViewAms_polygon(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                amObjs.add(amPolyg);
                            }
                            case Arrow -> {
                                AmArrow amArrow = loadIViewAms_arrow(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                amObjs.add(amArrow);
                            }
                            case Ployline -> {
                                AmPolyline amPolyl = loadIViewAms_polyline(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                amObjs.add(amPolyl);
                            }
                            case Angle -> {
                                AmArc amArc = loadIViewAms_arc(dis, IVIEW_COLOR, IVIEW_LINE_WIDTH);
                                // An angle record that does not hold exactly three points yields
                                // null and is left out, but its bytes have already been consumed.
                                if (amArc != null) amObjs.add(amArc);
                            }
                            case CobbAngle -> {
                                // 구현 안 되어 있음 — 데이터만 건너뜀
                                dis.readNBytes(4 * 13);
                            }
                            case PelvicXA, IntersectionAngle, MiddleLine -> {
                                // 구현 안 되어 있음 — 데이터만 건너뜀
                                dis.readNBytes(36);
                            }
                            // Reached by Unknown, meaning code 255, an unmapped code or a failed
                            // type read; stops because the length of such a record is not known.
                            default -> {
                                log.warn("[Annot] AmIViewParser: 알 수 없는 annotation 타입 — 파일 파싱 중단");
                                return amObjs;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Only the file name and the exception class go to the error log; the full stack trace
            // is logged at debug level.
            log.error("[Annot] AmIViewParser: annotation 파일 읽기 실패 [{}] - {}", new File(localPaths).getName(), e.getClass().getSimpleName());
            log.debug("[Annot] AmIViewParser: 읽기 실패 스택", PathMaskedThrowable.of(e));
        }

        return amObjs;
    }

    /**
     * Record layout after the type code: x, y, a 4-byte field that is skipped, y2, a byte length,
     * then that many bytes decoded as EUC-KR text.
     */
    private static AmText loadIViewAms_text(DataInputStream dis, BufferedInputStream bis, boolean lastItem, javafx.scene.paint.Color iviewColor, String amFontFamily) throws IOException {
        int x = Integer.reverseBytes(dis.readInt());
        int y = Integer.reverseBytes(dis.readInt());
        dis.skipNBytes(4);
        int y2 = Integer.reverseBytes(dis.readInt());
        int char_size = Integer.reverseBytes(dis.readInt());
        byte[] byteText = dis.readNBytes(char_size);
        String strText = new String(byteText, "euc-kr");
        // Text 블록 뒤에는 4바이트 trailer가 붙을 수 있다.
        // 다음 4바이트를 미리 보고, trailer로 판정되면 건너뛴다.
        bis.mark(4);
        // Peeks through the buffered stream; dis reads from bis, so after reset the
        // DataInputStream sees the same four bytes again.
        byte[] next = bis.readNBytes(4);
        bis.reset();
        if (hasTextTrailer(next, lastItem)) {
            dis.skipNBytes(4);
        }

        // Splits on any line break and keeps trailing empty lines, so a text ending in a newline
        // counts one extra line toward the height.
        String[] strTexts = strText.split("\\R", -1);

        // 한 줄 높이
        double height = (double) (y2 - y) / Math.max(1, strTexts.length) / 1.5;

        // Worked example: y=100, y2=700, two lines gives a line height of 600/2/1.5=200, a ratio
        // of 0.25, then 93.75, which is clamped to 40.
        double rawRatio = height / 800.0;
        // Another case: y2-y=120 on one line gives 80, a ratio of 0.1 and a size of 37.5, inside
        // the range and kept as is.
        double textsizeratio = Math.max(10, Math.min(40, rawRatio * 375.0)); // 10~40 범위로 제한
        log.debug("[Annot] AmIViewParser: 텍스트 annotation 높이={}, 내용={}, textsizeratio={}", height, strText, textsizeratio);

        AmText amTxt = new AmText();
        amTxt.setSource(AnnotationSource.IVIEW_FILE);
        // Only the top-left point is passed on; y2 is used just for sizing.
        amTxt.setSourceData(strText, x, y);
        amTxt.setFontFamily(amFontFamily);
        amTxt.setFontWeight(FontWeight.NORMAL);
        amTxt.setColor(iviewColor);
        amTxt.setTextSizeRatio(textsizeratio);
        amTxt.deselect();

        return amTxt;
    }

    /**
     * Text trailer(4바이트) 존재 여부 판정.
     * 마지막 항목이면 trailer가 있다고 본다. 그 외에는 다음 4바이트(little-endian)가 Unknown이 아닌
     * TYPE 값과 같으면 다음 annotation의 시작으로 보고 trailer 없음, 아니면 trailer 있음으로 본다.
     */
    static boolean hasTextTrailer(byte[] next, boolean lastItem) {
        // Fewer than 4 bytes left, meaning end of file, means no trailer, so nothing is skipped.
        if (next == null || next.length < 4) return false;
        if (lastItem) return true;
        // Builds the little-endian int by hand; for example 01 00 00 00 gives 1, which is Rect, so
        // no trailer is assumed.
        int v = (next[0] & 0xff) | ((next[1] & 0xff) << 8) | ((next[2] & 0xff) << 16) | ((next[3] & 0xff) << 24);
        for (TYPE t : TYPE.values()) {
            // Any mapped code from 0 to 14 counts as the next record's type; this guess fails if a
            // real trailer happens to hold one of these values.
            if (t != TYPE.Unknown && t.getValue() == v) return false;
        }
        return true;
    }

    /**
     * Reads two little-endian corner points, 16 bytes, and passes them on without reordering.
     */
    private static AmRect loadIViewAms_rect(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int x = Integer.reverseBytes(dis.readInt());
        int y = Integer.reverseBytes(dis.readInt());
        int x2 = Integer.reverseBytes(dis.readInt());
        int y2 = Integer.reverseBytes(dis.readInt());

        AmRect amRect = new AmRect();
        amRect.setSource(AnnotationSource.IVIEW_FILE);
        amRect.setSourceData(x, y, x2, y2);
        amRect.setColor(iviewColor);
        amRect.setLineWidth(lineWidth);
        amRect.deselect();

        return amRect;
    }

    /**
     * Also used for Length records; same 16-byte two-point layout as rectangles.
     */
    private static AmLine loadIViewAms_line(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int x = Integer.reverseBytes(dis.readInt());
        int y = Integer.reverseBytes(dis.readInt());
        int x2 = Integer.reverseBytes(dis.readInt());
        int y2 = Integer.reverseBytes(dis.readInt());

        AmLine amLine = new AmLine();
        amLine.setSource(AnnotationSource.IVIEW_FILE);
        amLine.setSourceData(x, y, x2, y2);
        // Shown as a bare segment with no end-point markers.
        amLine.setPointStyle(AmGlobal.AM_POINT_STYLE.NONE);
        amLine.setColor(iviewColor);
        amLine.setLineWidth(lineWidth);
        amLine.deselect();

        return amLine;
    }

    /**
     * Turns the two corners of the bounding box into a centre and radii; corners (10,20) and
     * (30,60) give centre (20,40) with radii 10 and 20.
     */
    private static AmEllipse loadIViewAms_ellipse(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int x = Integer.reverseBytes(dis.readInt());
        int y = Integer.reverseBytes(dis.readInt());
        int x2 = Integer.reverseBytes(dis.readInt());
        int y2 = Integer.reverseBytes(dis.readInt());

        AmEllipse amElls = new AmEllipse();
        amElls.setSource(AnnotationSource.IVIEW_FILE);
        // abs keeps the radii positive when the second corner lies above or to the left of the
        // first.
        amElls.setSourceData((x+x2)/2.0, (y+y2)/2.0, Math.abs(x2 -x) / 2.0, Math.abs(y2 -y) /2.0);
        amElls.setColor(iviewColor);
        amElls.setLineWidth(lineWidth);
        amElls.deselect();

        return amElls;
    }

    /**
     * Layout is a little-endian point count followed by that many x,y int pairs; a count of 0 or
     * less reads no points and gives an empty polygon.
     */
    private static AmPolygon loadIViewAms_polygon(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int pointCount = Integer.reverseBytes(dis.readInt());
        List<Point> pts = new ArrayList<>();
        for (int p=0; p<pointCount; p++) {
            int x = Integer.reverseBytes(dis.readInt());
            int y = Integer.reverseBytes(dis.readInt());
            pts.add(new Point(x, y));
        }

        AmPolygon amPolyg = new AmPolygon();
        amPolyg.setSource(AnnotationSource.IVIEW_FILE);
        amPolyg.setSourceData(pts);
        amPolyg.setColor(iviewColor);
        amPolyg.setLineWidth(lineWidth);
        amPolyg.deselect();

        return amPolyg;
    }

    /**
     * Same four-int layout as a line; which end carries the head is left to AmArrow.
     */
    private static AmArrow loadIViewAms_arrow(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int x = Integer.reverseBytes(dis.readInt());
        int y = Integer.reverseBytes(dis.readInt());
        int x2 = Integer.reverseBytes(dis.readInt());
        int y2 = Integer.reverseBytes(dis.readInt());

        AmArrow amArrow = new AmArrow();
        amArrow.setSource(AnnotationSource.IVIEW_FILE);
        amArrow.setSourceData(x, y, x2, y2);
        amArrow.setColor(iviewColor);
        amArrow.setLineWidth(lineWidth);
        amArrow.deselect();

        return amArrow;
    }

    /**
     * Same count-then-pairs layout as polygons; only the resulting object type differs.
     */
    private static AmPolyline loadIViewAms_polyline(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int pointCount = Integer.reverseBytes(dis.readInt());
        List<Point> pts = new ArrayList<>();
        for (int p=0; p<pointCount; p++) {
            int x = Integer.reverseBytes(dis.readInt());
            int y = Integer.reverseBytes(dis.readInt());
            pts.add(new Point(x, y));
        }

        AmPolyline amPolyl = new AmPolyline();
        amPolyl.setSource(AnnotationSource.IVIEW_FILE);
        amPolyl.setSourceData(pts);
        amPolyl.setColor(iviewColor);
        amPolyl.setLineWidth(lineWidth);
        amPolyl.deselect();

        return amPolyl;
    }

    /**
     * Reads every point before checking the count, so the stream stays aligned with the next
     * record even when no arc is built.
     */
    private static AmArc loadIViewAms_arc(DataInputStream dis, javafx.scene.paint.Color iviewColor, double lineWidth) throws IOException {
        int pointCount = Integer.reverseBytes(dis.readInt());
        List<Point> pts = new ArrayList<>();
        for (int p=0; p<pointCount; p++) {
            int x = Integer.reverseBytes(dis.readInt());
            int y = Integer.reverseBytes(dis.readInt());
            pts.add(new Point(x, y));
        }

        if (pointCount == 3) {
            AmArc amArc = new AmArc();
            amArc.setSource(AnnotationSource.IVIEW_FILE);
            // The three points go in file order as x,y pairs.
            amArc.setSourceData(pts.get(0).x, pts.get(0).y,
                                pts.get(1).x, pts.get(1).y,
                                pts.get(2).x, pts.get(2).y);
            amArc.setColor(iviewColor);
            amArc.setLineWidth(lineWidth);
            amArc.deselect();

            return amArc;
        }

        return null;
    }
}
