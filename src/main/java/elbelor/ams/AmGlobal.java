/*
 * Keeps one shared set of annotation drawing settings (shape mode, point style, line style and
 * width, color, font) and runs the live preview while a user drags out a new annotation on a
 * JavaFX Pane. A drawing follows preCreateObjDrawBeg, then repeated preCreateObjDrawing, then
 * preCreateObjDrawEnd, which turns the preview into an IAmObj attached to a target pane; an angle
 * needs a second phase through preCreateObjDrawing2 and preCreateObjDrawEnd2. The preview nodes
 * templine, subline1, subline2 and subtext are built once and reused by every drawing, and tmpPn
 * remembers the pane they were added to so the clearing methods can take them off again. Static
 * factories build empty or JSON-restored IAmObj instances by AM_SHAPE, and the deprecated static
 * methods forward to AmGeometryUtil, AmPersistenceService, AmXmlSerializer and AmIViewParser.
 */
package elbelor.ams;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javafx.scene.Node;
import javafx.scene.effect.Effect;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import elbelor.cmn.Config;
import elbelor.cmn.Global;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;
import elbelor.geom.Size;
import elbelor.mod.StudyModel;
import elbelor.mod.UserModel;
import elbelor.stat.UsageStatistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Annotation  모듈 전역 설정 및 팩토리.
 */

public class AmGlobal {
    
    /**
     * Line width presets in pane pixels; AM_LINE_W1 is the starting value of amLineWidth.
     */
    public static final double AM_LINE_W1 = 1.0;
    public static final double AM_LINE_W2 = 3.0;
    public static final double AM_LINE_W3 = 5.0;
    
    static public final double AM_FONTRATIO1 = 0.0375;
    static public final double AM_FONTRATIO2 = 0.075;
    static public final double AM_FONTRATIO3 = 0.1125;
    static public final double AM_FONTRATIO4 = 0.15;
    static public final double AM_FONTSIZE1 = 14.0;
    static public final double AM_FONTSIZE2 = 20.0;
    static public final double AM_FONTSIZE3 = 28.0;
    static public final double AM_FONTSIZE4 = 38.0;
    static public final double AM_HANDLE_W = 10.0;
    static public final double AM_LINE_STROKE_W = 1.0;
    /**
     * Fixed radius, in pane pixels, of the arc drawn at the vertex while an angle is being
     * measured.
     */
    static public final double AM_ARC_RADIUS = 20.0;   
    
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share the same settings and preview nodes.
     */
    private static final AmGlobal instance = new AmGlobal();
    
     /**
     * Annotation Shape Type
     */
    public static enum AM_SHAPE
    {
        /**
         * Drawing mode; NONE makes createFactory return null and builds no preview in
         * preCreateObjDrawBeg.
         */
        NONE        //Annotation이나 측정  모드 아님
      , POINT       //점, Annotation 용
      , LINE        //선
      , LINE4SEG3D  //Segmentation 3D용 선
      , ARROW       //화살표 
      , RECT        //사각형 
      , CIRCLE      //원 
      , ELLIPSE     //타원
      , POLYLINE    //다각선 
      , POLYGON     //다각형 
      , ANG         //Angle
      , TEXT        //Text
    }
    /**
     * Annotation Line Style, dash set
     */
    public static enum AM_LINE_STYLE
    {
        /**
         * Only names a style; the dash numbers for a given style and width come from
         * AmGeometryUtil.getType2DashArray.
         */
        SOLID       //실선
      , BROKEN1     //점선.
      , BROKEN2     //점선.
    }
    /**
     * Annotation Point Style, char set
     */
    public static enum AM_POINT_STYLE
    {
        /**
         * Each constant carries a display name, the glyph that is drawn and its own font size.
         * NONE is left out of the rotation in ChangeRandomAmPoint, which picks among the remaining
         * eight.
         */
        NONE (           "None",           ' ', Font.font("Arial", FontWeight.NORMAL, 24.0))
      , PLUS_SIGN(       "Plus Sign",      '+', Font.font("Arial", FontWeight.NORMAL, 24.0))
      , MULT_X(          "Multiplication X",   '\u2715', Font.font("Arial", FontWeight.NORMAL, 16.0))      //10005  0x2715
      , HEAVY_VER(       "Heavy Vertical", '\u2503', Font.font("Arial", FontWeight.NORMAL, 14.0))      //9475   0x2503
      , BLACK_TRI(       "Black Triangle", '\u25B2', Font.font("Arial", FontWeight.NORMAL, 14.0))      //9650   0x25b2
      , BLACK_SQUARE(    "Black Square",   '\u25A0', Font.font("Arial", FontWeight.NORMAL, 20.0))      //9632   0x25a0
      , WHITE_SQUARE(    "White Square",   '\u25A1', Font.font("Arial", FontWeight.NORMAL, 22.0))      //9633   0x25a1
      , BLACK_CIRCLE(    "Black Circle",   '\u25CF', Font.font("Arial", FontWeight.NORMAL, 20.0))      //9679   0x25cf
      , WHITE_CIRCLE(    "White Circle",   '\u25CB', Font.font("Arial", FontWeight.NORMAL, 22.0))      //9675   0x25cb
      ;
      
      private final char symbol;
      private final Font font;
      private final String symbolname;
      
      private AM_POINT_STYLE(String symbolname, char symbol, Font font)
      {
      	  this.symbolname = symbolname;
          this.symbol = symbol;
          this.font = font;
      }
      public String symbolname(){return symbolname;}
      public char symbol(){return symbol;}
      public Font font(){return font;}
    }
    
    
    protected static Logger log = LoggerFactory.getLogger(AmGlobal.class);

    /**
     * Current drawing mode; preCreateObjDrawing and finalizeLineShape read it to decide how the
     * preview is updated and which object class is built.
     */
    protected AM_SHAPE amShape = AM_SHAPE.NONE;
    /**
     * Replaced by setAmPointStyle, including the random pick in ChangeRandomAmPoint.
     */
    protected AM_POINT_STYLE amPointStyle = AM_POINT_STYLE.WHITE_SQUARE;//point style
    protected AM_LINE_STYLE amLineStyle = AM_LINE_STYLE.SOLID;    
    protected double amLineWidth = AM_LINE_W1;                 //line width, pixel

    /**
     * Applied as the stroke of each preview shape when it is created, so changing it mid-drag does
     * not recolor a preview already on the pane.
     */
    protected Color amColor = Color.CYAN;                //annotation color
    protected Color colorLine4Seg3D = Color.ORANGE;
    
    protected String amFontFamily = "Arial";
    protected FontWeight amFontWeight = FontWeight.NORMAL;//일반(400), 중간(500), 굵은(600), 아주굵은(700)
    /**
     * Multiplied by the area height and the zoom in getAmFont before the result is clamped to 20
     * to 60.
     */
    protected double amTextSizeRatio = 20.0;
    
    
    /**
     * Public and volatile, but setDrawPolygonDrag is the path that also clears the guide line and
     * preview; writing bDrawPolygonDrag directly skips that cleanup.
     */
    public volatile boolean bShowMeasures = true;          //Show Measures
    /**
     * When false, polyline and polygon drawing shows the dotted templine guide from the last point
     * to the cursor; isDrawPolygonDrag ignores it for every other shape.
     */
    public volatile boolean bDrawPolygonDrag = true;
    protected boolean bRandomPoint = false;
   
    //drawing
    protected Pane tmpPn = null;        
    /**
     * Non-null exactly while a preview exists; set by the init*Shape methods and reset to null by
     * preCreateObjClear and preCreateObjDrawEnd2.
     */
    protected Shape preCreateObj = null;      //drawing temp shape
    /**
     * Guide line used only in click mode for polyline and polygon, see tempObjCreate.
     */
    protected Line templine = new Line();   //drawing temp line 
    /**
     * First arm of an angle preview, from the vertex to the first picked point.
     */
    protected Line subline1 = new Line();   //drawing temp line 
    /**
     * Second arm of an angle preview; its start is pinned to the vertex in finalizeArcShapeStep1
     * and its end follows the cursor in phase two.
     */
    protected Line subline2 = new Line();   //drawing temp line 
    /**
     * Live measurement label (length in mm or angle in degrees) shared by the line and angle
     * previews.
     */
    protected Text subtext = new Text();   //drawing temp text 
    /**
     * Anchor point of the current drag, recorded in preCreateObjDrawBeg; rectangle, circle and
     * ellipse previews are sized from it to the cursor.
     */
    protected  double tx1 = 0.0;
    protected  double ty1 = 0.0;
    
    /**
     * Dash pattern of 1 on and 5 off, copied into the stroke of each preview so previews look
     * dotted next to finished annotations.
     */
    List<Double> preObjDashArr = Collections.synchronizedList( new ArrayList<Double>() );    ///drawing temp line dash
    
    /**
     * Sets up the reusable preview nodes once; they are never recreated, only added to and removed
     * from panes.
     */
    protected AmGlobal() {
        
        preObjDashArr.add(1.0);
        preObjDashArr.add(5.0);
        
        templine.setFill(null);
        templine.setStrokeWidth(1.0);
        templine.getStrokeDashArray().addAll(preObjDashArr);

        subline1.setFill(null);
        subline1.setStrokeWidth(1.0);
        subline1.getStrokeDashArray().addAll(preObjDashArr);
        
        subline2.setFill(null);
        subline2.setStrokeWidth(1.0);
        subline2.getStrokeDashArray().addAll(preObjDashArr);
        
        subtext.setFont(Font.font("Arial", FontWeight.NORMAL, 13.0));
    }
    
    public static AmGlobal getInstance() {
        return instance;
    }
    
    /**
     * Returns a new, unattached object for the shape, or null for NONE; LINE4SEG3D is built with
     * the same true flag that finalizeLineShape uses.
     */
    public static IAmObj createFactory( final AM_SHAPE shape) {
        IAmObj obj = null;
        switch(shape) {
            case POINT: obj = new AmPoint(); break;
            case LINE: obj = new AmLine(); break;
            case LINE4SEG3D: obj = new AmLine4Seg3D(true); break;
            case ARROW: obj = new AmArrow(); break;
            case RECT: obj = new AmRect(); break;
            case CIRCLE: obj = new AmCircle(); break;
            case ELLIPSE: obj = new AmEllipse(); break;
            case POLYLINE: obj = new AmPolyline(); break;
            case POLYGON: obj = new AmPolygon(); break;
            case ANG: obj = new AmArc(); break;
            case TEXT: obj = new AmText(); break;
            default:
                break;
        }
        
        return obj;
    }

    /**
     * The deprecated forwarders below are still called inside this class: drawTmpRect uses
     * get2pointToRc, drawTmpLine and the finalize methods use scaledDistance, and the angle code
     * uses slope2degree.
     */
    @Deprecated
    public static Effect getSelectionEffect() {
        return AmGeometryUtil.getSelectionEffect();
    }

    @Deprecated
    public static Size getPolygonSize(Polygon po) {
        return AmGeometryUtil.getPolygonSize(po);
    }

    @Deprecated
    public static List<Double> getType2DashArray(AM_LINE_STYLE t, double lw) {
        return AmGeometryUtil.getType2DashArray(t, lw);
    }

    @Deprecated
    public static Point lineIntersection(Point pt11, Point pt12,
                                                     Point pt21, Point pt22) {
        return AmGeometryUtil.lineIntersection(pt11, pt12, pt21, pt22);
    }

    @Deprecated
    public static double slope2degree(double slope) {
        return AmGeometryUtil.slope2degree(slope);
    }

    @Deprecated
    public static double slope2degree(final double x1, final double y1,
                                       final double x2, final double y2) {
        return AmGeometryUtil.slope2degree(x1, y1, x2, y2);
    }

    @Deprecated
    public static double Distance(double x1, double y1, double x2, double y2) {
        return AmGeometryUtil.distance(x1, y1, x2, y2);
    }

    @Deprecated
    public static double DistanceSquare(double x1, double y1, double x2, double y2) {
        return AmGeometryUtil.distanceSquare(x1, y1, x2, y2);
    }

    @Deprecated
    public static boolean IsPointOnLineSegment(double x0, double y0,
                                                final double x1, final double y1,
                                                final double x2, final double y2,
                                                final double linew) {
        return AmGeometryUtil.isPointOnLineSegment(x0, y0, x1, y1, x2, y2, linew);
    }

    @Deprecated
    public static double DistanceToLineSegment(double x0, double y0,
                                                final double x1, final double y1,
                                                final double x2, final double y2) {
        return AmGeometryUtil.distanceToLineSegment(x0, y0, x1, y1, x2, y2);
    }

    @Deprecated
    public static double DistanceSquareToLineSegment(double x0, double y0,
                                                      final double x1, final double y1,
                                                      final double x2, final double y2) {
        return AmGeometryUtil.distanceSquareToLineSegment(x0, y0, x1, y1, x2, y2);
    }

    @Deprecated
    public static double scaledDistance(double hx1, double hy1, double hx2, double hy2,
                                         double zoomRate, double pixelSpace, double aspectRatio) {
        return AmGeometryUtil.scaledDistance(hx1, hy1, hx2, hy2, zoomRate, pixelSpace, aspectRatio);
    }

    @Deprecated
    public static elbelor.geom.Rectangle get2pointToRc(double x1, double y1, double x2, double y2) {
        return AmGeometryUtil.get2pointToRc(x1, y1, x2, y2);
    }

    /**
     * Annotation 영속성 서비스에 저장을 위임한다.
     */
    @Deprecated
    public static boolean saveAms(UserModel user, StudyModel smo, List<AnnMea> ams) {
        return AmPersistenceService.saveAms(user, smo, ams);
    }

    @Deprecated
    public static List<AnnMea> loadAms(UserModel user, StudyModel smo,
                                        String wkl, String stdinstuid) {
        return AmPersistenceService.loadAms(user, smo, wkl, stdinstuid);
    }

    /**
     * Migrates XML annotations from the cache directory's ams folder: it loads them, saves them
     * again through saveAms, and only when that save succeeds deletes the XML files. The loaded
     * list is returned whether or not the save worked.
     */
    @Deprecated
    protected static List<AnnMea> loadAms_legacy(UserModel user, StudyModel smo,
                                                  String wkl, String stdinstuid) {
        Config cfg = Config.getInstance();
        String cachePath = cfg.getString("mView/file/cache/dir", "c:\\pacsdata");
        String samdir = cachePath + File.separator + "ams";

        List<AnnMea> result = AmXmlSerializer.loadAms_legacy_imp(wkl, stdinstuid, samdir);

        if (result != null && !result.isEmpty()) {
            if (saveAms(user, smo, result)) {
                // 마이그래이션 성공 후 이전 버전 파일 삭제

                String amPath = samdir + File.separator + "AM_" + stdinstuid + ".xml";
                // wkl must not be null here; an MPR_ worklist uses the file name that includes the
                // worklist id.
                if (wkl.startsWith("MPR_") == true) {
                    amPath = samdir + File.separator + "AM_" + stdinstuid + "_" + wkl + ".xml";
                }
                File amf = new File(amPath);
                amf.delete();

                // Both name forms are deleted whatever the prefix, for example AM_1.2_MPR_A.xml
                // and AM_1.2.xml for study 1.2 and worklist MPR_A; File.delete returns false
                // without throwing when a file is absent.
                amPath = samdir + File.separator + "AM_" + stdinstuid + "_" + wkl + ".xml";
                amf = new File(amPath);
                amf.delete();

                amPath = samdir + File.separator + "AM_" + stdinstuid + ".xml";
                amf = new File(amPath);
                amf.delete();
            }
        }

        return result;
    }

    @Deprecated
    public static List<AnnMea> loadAms_legacy_imp(String wkl, String stdinstuid, String lamdir) {
        return AmXmlSerializer.loadAms_legacy_imp(wkl, stdinstuid, lamdir);
    }

    @Deprecated
    public static List<IAmObj> loadIViewAms(String localPaths, String amFontFamily) {
        return AmIViewParser.loadIViewAms(localPaths, amFontFamily);
    }

    @Deprecated
    public static List<AnnMea> fromJson(JsonObject data) {
        return AmPersistenceService.fromJson(data);
    }

    /**
     * List<AnnMea>를 JsonObject로 변환한다.
     */
    @Deprecated
    public static JsonObject toJson(List<AnnMea> ams) {
        return AmPersistenceService.toJson(ams);
    }

    //MEASURES VISIBLE------------------------------------
    public synchronized boolean isMeasuresVisible() {
        return bShowMeasures;
    }
    
    public synchronized void setMeasuresVisible(boolean b) {
        bShowMeasures = b;
    }
    
    
    /**
     * Returns true for every shape except POLYLINE, POLYGON and NONE, so the click-mode guide line
     * can only appear while drawing those.
     */
    public synchronized boolean isDrawPolygonDrag()
    {
    	AM_SHAPE shape = getAmShape();
    	if( shape == AM_SHAPE.POINT
    	 || shape == AM_SHAPE.LINE  		       
    	 || shape == AM_SHAPE.LINE4SEG3D  		       
         || shape == AM_SHAPE.ARROW 
   		 || shape == AM_SHAPE.RECT  		       
   		 || shape == AM_SHAPE.CIRCLE  		       
   		 || shape == AM_SHAPE.ELLIPSE 
   		 || shape == AM_SHAPE.ANG //arc는 다른방법.		      
   		 || shape == AM_SHAPE.TEXT
    	  )
    	{
    		return true;
    	}
    	else
    	{
    		return bDrawPolygonDrag;
    	}
    }
        
    /**
     * tempObjClear runs before the flag changes because it removes templine only while
     * isDrawPolygonDrag() is false; switching from false to true with the order reversed would
     * leave the guide on the pane. Any preview in progress is then dropped.
     */
    public synchronized void setDrawPolygonDrag(boolean b) {
        if( bDrawPolygonDrag != b )
        {
            tempObjClear();
            bDrawPolygonDrag = b;
        
            preCreateObjClear();
        }
    }

    //GET/SET--------------------------------------------------------------------------------------
    public synchronized AM_SHAPE getAmShape() {
        return amShape;
    }

    /**
     * Records a usage event only for a real change to a non-NONE shape with a logged-in user; a
     * failure while recording is logged at debug level and never stops the assignment. Null is
     * stored as given.
     */
    public synchronized void setAmShape(AM_SHAPE shape) {
        // Track shape selection as user interaction
        if (shape != null && shape != AM_SHAPE.NONE && shape != amShape) {
            try {
                UserModel user = Global.getInstance().getLoginUsr();
                if (user != null) {
                    UsageStatistics.trackAnnotationAction(user, "mview", "shape_selected", shape.name());
                }
            } catch (Exception e) {
                log.debug("Failed to track annotation action: {}", e.getMessage());
            }
        }
        this.amShape = shape;
    }

    public synchronized AM_POINT_STYLE getAmPointStyle() {
        return amPointStyle;
    }

    public synchronized AM_LINE_STYLE getAmLineStyle(){
        return this.amLineStyle;
    }
    
    public synchronized void setAmLineStyle(AM_LINE_STYLE lineStyle){
        this.amLineStyle = lineStyle;
    }
        
    public synchronized double getAmLineWidth() {
        return amLineWidth;
    }
    
    public synchronized void setAmLineWidth(double d) {
        amLineWidth = d;
    }    
    
    public synchronized Color getAmColor() {
        return amColor; 
    }
    
    public synchronized void setAmColor(Color color) {
        amColor = color;
    }

    public synchronized Color getAmColor4Seg3D() {
        return colorLine4Seg3D;
    }

    public synchronized String getAmFontFamily() {
        return amFontFamily;
    }

    public synchronized void setAmFontFamily(String s) {
        amFontFamily = s;
    }

    public synchronized FontWeight getAmFontWeight() {
        return amFontWeight;
    }

    public synchronized void setAmFontWeight(FontWeight fw) {
        amFontWeight = fw;
    }

    public synchronized double getAmTextSizeRatio() {
        return amTextSizeRatio;
    }

    public synchronized void setAmTextSizeRatio(double d) {
        amTextSizeRatio = d;
    }

    /**
     * Size is areaHeight times the ratio times the zoom, clamped to 20 to 60; with a ratio of
     * 0.05, a height of 600 and zoom 1.5 the size is 45, while zoom 3 gives 90, which is cut to
     * 60.
     */
    public synchronized Font getAmFont(final double areaHeight, final double zoomRatio) {
        double txSize = areaHeight * getAmTextSizeRatio();
        //zoom에 비례하되 폰트 크기를 20~60 사이로 제한한다.
        String fs = getAmFontFamily();
        FontWeight fw = getAmFontWeight();
        return Font.font(fs, fw,
            Math.max(20.0, Math.min(60.0, txSize * zoomRatio)));
    }

    /**
     * Style and random flag are always set together; ChangeRandomAmPoint passes the current flag
     * back so the flag is kept.
     */
    public synchronized void setAmPointStyle(AM_POINT_STYLE pointStyle, boolean bRandom) {
        amPointStyle = pointStyle;
        bRandomPoint = bRandom;
    }
    
    public synchronized boolean IsAmPointRandom() {
        return bRandomPoint;
    }

    public synchronized Shape getCurPreCreateObj() {
        return preCreateObj;
    }

    public synchronized boolean isDrawingPreCreateObj() {
        return ( (preCreateObj!=null)?true:false );
    }

    /**
     * Sets amShape directly, so no usage event is recorded. The anchor and pane are stored first
     * because the init methods and tempObjCreate read tx1, ty1 and tmpPn. POINT, TEXT and NONE
     * fall to the default branch and build no preview here.
     */
    public synchronized void preCreateObjDrawBeg(final AM_SHAPE shape, Pane pn, final double x, final double y) {
        amShape = shape;
        tx1 = x;
        ty1 = y;
        tmpPn = pn;
        boolean bCreateCustom = false;

        switch (shape) {
        case LINE:
            initLineShape(pn, x, y);
            break;
        case LINE4SEG3D:
            initLine4Seg3DShape(pn, x, y);
            bCreateCustom = true;
            break;
        case ARROW:
            initArrowShape(pn);
            break;
        case RECT:
            initRectShape(pn);
            break;
        case CIRCLE:
            initCircleShape(pn);
            break;
        case ELLIPSE:
            initEllipseShape(pn);
            break;
        case POLYLINE:
            initPolylineShape(pn, x, y);
            break;
        case POLYGON:
            initPolygonShape(pn, x, y);
            break;
        case ANG:
            initArcShape(pn);
            break;
        default:
            break;
        }
        
        tempObjCreate(x, y);
        // LINE4SEG3D keeps its own solid 2-pixel stroke; every other preview becomes unfilled, 1
        // pixel wide and dotted.
        if( preCreateObj != null && bCreateCustom == false )
        {
            preCreateObj.setFill(null);
            preCreateObj.setStrokeWidth(1);
            preCreateObj.getStrokeDashArray().addAll(preObjDashArr);
        }
    }
    
    /** Line Shape 초기화 */
    private void initLineShape(Pane pn, double x, double y) {
        Line line = new Line();
        pn.getChildren().add(line);
        line.setStroke(amColor);
        line.setStartX(tx1); line.setStartY(ty1);
        line.setEndX(tx1); line.setEndY(ty1);
        preCreateObj = line;

        if (isMeasuresVisible()) {
            pn.getChildren().add(subtext);
            double x2 = line.getEndX(), y2 = line.getEndY();
            double ox = (x2 > x) ? 10.0 : -20.0;
            double oy = (y2 > y) ? 20.0 : -10.0;
            subtext.setLayoutX(x2 + ox);
            subtext.setLayoutY(y2 + oy);
            subtext.setText("0.0 mm");
        }
    }

    /** Line4Seg3D Shape 초기화 */
    private void initLine4Seg3DShape(Pane pn, double x, double y) {
        Line line = new Line();
        pn.getChildren().add(line);
        line.setStartX(tx1); line.setStartY(ty1);
        line.setEndX(tx1); line.setEndY(ty1);
        line.setStroke(colorLine4Seg3D);
        line.setStrokeWidth(2.0);
        line.getStrokeDashArray().clear();
        preCreateObj = line;

        if (isMeasuresVisible()) {
            pn.getChildren().add(subtext);
            double x2 = line.getEndX(), y2 = line.getEndY();
            double ox = (x2 > x) ? 10.0 : -20.0;
            double oy = (y2 > y) ? 20.0 : -10.0;
            subtext.setLayoutX(x2 + ox);
            subtext.setLayoutY(y2 + oy);
            subtext.setText("0.0 mm");
        }
    }

    /** Arrow Shape 초기화 */
    private void initArrowShape(Pane pn) {
        Line line = new Line();
        pn.getChildren().add(line);
        line.setStroke(amColor);
        line.setStartX(tx1); line.setStartY(ty1);
        line.setEndX(tx1); line.setEndY(ty1);
        preCreateObj = line;
    }

    /** Rectangle Shape 초기화 */
    private void initRectShape(Pane pn) {
        javafx.scene.shape.Rectangle rect = new javafx.scene.shape.Rectangle();
        pn.getChildren().add(rect);
        rect.setStroke(amColor);
        rect.setX(tx1); rect.setY(ty1);
        rect.setWidth(0.0); rect.setHeight(0.0);
        preCreateObj = rect;
    }

    /** Circle Shape 초기화 */
    private void initCircleShape(Pane pn) {
        Circle ccl = new Circle();
        pn.getChildren().add(ccl);
        ccl.setStroke(amColor);
        ccl.setCenterX(tx1); ccl.setCenterY(ty1);
        ccl.setRadius(0.0);
        preCreateObj = ccl;
    }

    /** Ellipse Shape 초기화 */
    private void initEllipseShape(Pane pn) {
        Ellipse ells = new Ellipse();
        pn.getChildren().add(ells);
        ells.setStroke(amColor);
        ells.setCenterX(tx1); ells.setCenterY(ty1);
        ells.setRadiusX(0.0); ells.setRadiusY(0.0);
        preCreateObj = ells;
    }

    /** Polyline Shape 초기화 */
    private void initPolylineShape(Pane pn, double x, double y) {
        Polyline polyl = new Polyline();
        pn.getChildren().add(polyl);
        polyl.setStroke(amColor);
        preCreateObj = polyl;
        polyl.getPoints().addAll(new Double[]{x, y});
    }

    /** Polygon Shape 초기화 */
    private void initPolygonShape(Pane pn, double x, double y) {
        Polygon polyg = new Polygon();
        pn.getChildren().add(polyg);
        polyg.setStroke(amColor);
        preCreateObj = polyg;
        polyg.getPoints().addAll(new Double[]{x, y});
    }

    /** Arc(Angle) Shape 초기화 - 4개 요소 생성 (arc, subline1, subline2, subtext) */
    private void initArcShape(Pane pn) {
        // Arc
        Arc arc = new Arc();
        pn.getChildren().add(arc);
        arc.setStroke(amColor);
        arc.setCenterX(tx1); arc.setCenterY(ty1);
        arc.setStartAngle(0.0); arc.setLength(0.0);
        arc.setRadiusX(AM_ARC_RADIUS); arc.setRadiusY(AM_ARC_RADIUS);
        preCreateObj = arc;
        // subline1
        pn.getChildren().add(subline1);
        subline1.setStroke(amColor);
        subline1.setStartX(tx1); subline1.setStartY(ty1);
        subline1.setEndX(tx1); subline1.setEndY(ty1);
        // subline2
        pn.getChildren().add(subline2);
        subline2.setStroke(amColor);
        subline2.setStartX(tx1); subline2.setStartY(ty1);
        subline2.setEndX(tx1); subline2.setEndY(ty1);
        // subtext
        pn.getChildren().add(subtext);
        subtext.setStroke(amColor);
        if (isMeasuresVisible()) {
            subtext.setLayoutX(tx1 + 10.0);
            subtext.setLayoutY(ty1 + 20.0);
            subtext.setText("0 °");
        }
    }
    
    
    /**
     * Dispatches on amShape, while each drawTmp method also checks the preview's class, so a mode
     * that does not match the preview does nothing. For ANG this is phase one and moves both arm
     * ends.
     */
    public synchronized void preCreateObjDrawing(final double x, final double y, double zoomRate, double pixelSpace, double aspectRatio) {
        if(preCreateObj == null) return;
        
        switch (amShape) {
        case LINE:
        case LINE4SEG3D:
        case ARROW:
            drawTmpLine( x, y, zoomRate, pixelSpace, aspectRatio);
            break;
        case RECT:
            drawTmpRect( x, y);
            break;
        case CIRCLE:
            drawTmpCircle( x, y, zoomRate, pixelSpace, aspectRatio);
            break;
        case ELLIPSE:
            drawTmpEllipse( x, y);
           break;
        case POLYLINE:
        	drawTmpPolyline(x, y);
        	break;
        case POLYGON:
        	drawTmpPolygon (x, y);
        	break;
        case ANG:
            drawTmpArc1(x, y);
            break;
        default:
            break;
        }
    }
    
    /**
     * Requires tmpPn to be set, which preCreateObjDrawBeg does just before calling this. templine
     * is added and colored only the first time, so a later color change does not reach it while it
     * stays on the pane.
     */
    public void tempObjCreate(final double x, final double y)
    {
        if( isDrawPolygonDrag() == false )
        {
 	        if( tmpPn.getChildren().contains(templine) == false )
 	        {
 	        	tmpPn.getChildren().add(templine);
 	            templine.setStroke(amColor);
 	        }
 	        
 	        templine.setStartX(x);
 	        templine.setStartY(y);
 	        templine.setEndX(x);
 	        templine.setEndY(y);
        }
    }
    
    /**
     * Moves the guide's end to the cursor; does nothing in drag mode.
     */
    public void tempObjDrawing(final double x, final double y)
    {
    	if( isDrawPolygonDrag() == false )
    	{
    		templine.setEndX(x);
    		templine.setEndY(y);
    	}
    }

    /**
     * Leaves tmpPn as it is so the preview can still be cleared from the same pane afterwards.
     */
    public synchronized void tempObjClear()
    {
    	if( isDrawPolygonDrag() == false && tmpPn != null )
    	{
    		tmpPn.getChildren().remove(templine);
    	}
    }
    
    /**
     * The end follows the cursor and the label shows the scaled distance from start to cursor with
     * two decimals. Locale.ROOT keeps a dot as the decimal separator. Since the end was just set
     * to (x, y), both offset tests are false and the label lands 20 px left of and 10 px above the
     * cursor.
     */
    protected void drawTmpLine(final double x, final double y, double zoomRate, double pixelSpaceScale, double aspectRatio) {
        
        if( preCreateObj instanceof Line == false ) return;

        Line line = (Line) preCreateObj;
        
        line.setEndX(x); line.setEndY(y);
  
        if( isMeasuresVisible() )
        {
            double x1 = line.getStartX();
            double y1 = line.getStartY();
            double x2 = line.getEndX();
            double y2 = line.getEndY();
            
            double ox = (x2>x)?10.0:-20.0;
            double oy = (y2>y)?20.0:-10.0;
            subtext.setLayoutX(x2 + ox);
            subtext.setLayoutY(y2 + oy);
            double dim = scaledDistance(x1, y1 , x, y,  zoomRate, pixelSpaceScale, aspectRatio);
            subtext.setText(String.format(Locale.ROOT, "%.02f mm", dim));
        }
    }

    /**
     * Rebuilds the rectangle from the anchor and the cursor through get2pointToRc and copies its
     * x, y, w and h into the preview.
     */
    protected void drawTmpRect(final double x, final double y) {
        
        if( preCreateObj instanceof javafx.scene.shape.Rectangle == false ) return;
            
        Rectangle rc = AmGlobal.get2pointToRc(tx1, ty1, x, y);
        javafx.scene.shape.Rectangle rect = (javafx.scene.shape.Rectangle) preCreateObj;

        rect.setX(rc.x); rect.setY(rc.y);
        rect.setWidth(rc.w); rect.setHeight(rc.h);
    }

    /**
     * Fits the largest circle in the box spanned by anchor and cursor, in any drag direction:
     * anchor (10,10) and cursor (50,30) give a 40 by 20 box, center (30,20) and radius 10.
     */
    protected void drawTmpCircle(final double x, final double y, double zoomRate, double pixelSpaceScale, double aspectRatio) {
        
        if( preCreateObj instanceof Circle == false ) return;
            
        double rhor = Math.abs(x - tx1);
        double rver = Math.abs(y - ty1);
        double sx = Math.min(tx1, x), sy = Math.min(ty1, y);
        Circle ccl = (Circle)preCreateObj;

        ccl.setCenterX(sx + rhor/2.0);
        ccl.setCenterY(sy + rver/2.0);
        ccl.setRadius(Math.min(rhor/2.0, rver/2.0));
    }

    /**
     * Fills the whole box between anchor and cursor; anchor (10,10) and cursor (50,30) give center
     * (30,20) with radii 20 and 10.
     */
    protected void drawTmpEllipse(final double x, final double y) {
        
        if( preCreateObj instanceof Ellipse == false ) return;
            
        double rhor = Math.abs(x - tx1);
        double rver = Math.abs(y - ty1);
        double sx = Math.min(tx1, x), sy = Math.min(ty1, y);
        Ellipse ells = (Ellipse) preCreateObj;
        ells.setCenterX(sx + rhor/2.0);
        ells.setCenterY(sy + rver/2.0);
        ells.setRadiusX(rhor/2.0);
        ells.setRadiusY(rver/2.0);
    }
    
    /**
     * Phase one of an angle: both arms point to the cursor. The label is placed next to the
     * vertex, which is subline2's start, on the side away from the cursor: +10 px when the vertex
     * is right of the cursor, otherwise -20 px, and +20 px when it is lower, otherwise -10 px.
     */
    protected void drawTmpArc1(final double x, final double y) {
        if(preCreateObj == null || preCreateObj instanceof Arc == false) return;
        
    	subline1.setEndX(x); subline1.setEndY(y);
    	subline2.setEndX(x); subline2.setEndY(y);
        
        double x21 = subline2.getStartX();
        double y21 = subline2.getStartY();
        double x22 = subline2.getEndX();
        double y22 = subline2.getEndY();

        double ox = (x21>x22)?10.0:-20.0;
        double oy = (y21>y22)?20.0:-10.0;
        subtext.setLayoutX(x21 + ox);
        subtext.setLayoutY(y21 + oy);
    }

    /**
     * Phase two of an angle: only the second arm follows the cursor, and the arc's sweep becomes
     * the signed angle between the arms. The y values are negated to turn the screen's downward y
     * axis into an upward one before slope2degree.
     */
    protected void drawTmpArc2(final double x, final double y) {
        if(preCreateObj == null || preCreateObj instanceof Arc == false) return;
        
    	subline2.setEndX(x); subline2.setEndY(y);
        Arc arc = (Arc) preCreateObj;
        
        double x11 = subline1.getStartX();
        double y11 = subline1.getStartY();
        double x12 = subline1.getEndX();
        double y12 = subline1.getEndY();
        double deg1 = slope2degree(x11, -y11, x12, -y12);
        
        double x21 = subline2.getStartX();
        double y21 = subline2.getStartY();
        double x22 = subline2.getEndX();
        double y22 = subline2.getEndY();
        double deg2 = slope2degree(x21, -y21, x22, -y22);
        
        // Takes the shorter way round: a first arm at 10 degrees and a second at 100 give 90; a
        // first arm at 350 and a second at 10 give -340, whose complement 20 is shorter, so the
        // sweep is +20 with the sign flipped. Equal angles give 0 and never reach the division.
        double degCandi1 = deg2 - deg1;
        double degCandi2 = 360.0-Math.abs(degCandi1);
        double deg = 0.0;
        
        if( Math.abs(degCandi1) < degCandi2 )
        {
            deg = degCandi1;
        }
        else
        {
            deg = degCandi2 * (degCandi1/Math.abs(degCandi1)*-1.0);        
        }
            
        arc.setLength(deg);
        
        if( isMeasuresVisible() )
        {
            double ox = (x21>x22)?10.0:-20.0;
            double oy = (y21>y22)?20.0:-10.0;
            subtext.setLayoutX(x21 + ox);
            subtext.setLayoutY(y21 + oy);
            // The label shows the sweep rounded to whole degrees without its sign.
            subtext.setText( String.format("%d °", Math.abs(Math.round(deg))) );
        }
    }    
    
    /**
     * Each drawing call appends the cursor as a new vertex, so in drag mode the path records every
     * mouse move.
     */
    protected void drawTmpPolyline(final double x, final double y) {
        
        if( preCreateObj == null ) return;

        if( preCreateObj instanceof Polyline == false ) return;
            
        Polyline polyl = (Polyline) preCreateObj;
        polyl.getPoints().addAll(new Double[]{x, y});
    }
    
    protected void drawTmpPolygon(final double x, final double y)
    {
        if( preCreateObj == null) return;
        
        if( preCreateObj instanceof Polygon == false ) return;
            
        Polygon polyg = (Polygon) preCreateObj;    
        polyg.getPoints().addAll(new Double[]{x, y});
    }

    /**
     * For an Arc this only ends phase one: the preview stays on the pane, null is returned, and
     * preCreateObjDrawing2 and preCreateObjDrawEnd2 must follow. Every other preview becomes a
     * finished object on opn when it is large enough, and the preview is always cleared. A
     * finalize method that already cleared leaves preCreateObj null, so the second clear does
     * nothing.
     */
    public synchronized IAmObj preCreateObjDrawEnd(Pane opn, double zoomRate, double pixelSpaceScale, double aspectRatio, double stackedImagePos) {

        IAmObj amo = null;
        
        if( preCreateObj != null )
        {
            if( preCreateObj instanceof Arc )
            {
            	Arc arc = (Arc) preCreateObj;
            	amo = finalizeArcShapeStep1(zoomRate, pixelSpaceScale, aspectRatio, arc);
            }
            else
            {
                switch (preCreateObj) {
                // Line previews cover LINE, LINE4SEG3D and ARROW; finalizeLineShape chooses the
                // class from amShape.
                case Line ln -> amo = finalizeLineShape(opn, zoomRate, pixelSpaceScale, aspectRatio, ln);
                case javafx.scene.shape.Rectangle rc -> amo = finalizeRectShape(opn, rc);
                case Circle cl -> amo = finalizeCircleShape(opn, cl);
                case Ellipse el -> amo = finalizeEllipseShape(opn, el);
                case Polyline pl -> amo = finalizePolylineShape(opn, pl);
                case Polygon pg -> amo = finalizePolygonShape(opn, pg);
                default -> {}
                }
                preCreateObjClear();
            }
        }
        
        return amo;
    }

    /** Arc Shape Step1 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizeArcShapeStep1(double zoomRate, double pixelSpaceScale,
                                          double aspectRatio, Arc arc) {
        double x11 = subline1.getStartX();
        double y11 = subline1.getStartY();
        double x12 = subline1.getEndX();
        double y12 = subline1.getEndY();
        double dist = scaledDistance(x11, y11, x12, y12, zoomRate, pixelSpaceScale, aspectRatio);
        if (dist < 10.0) {
            preCreateObjClear();
            return null;
        }
        arc.setCenterX(x11);
        arc.setCenterY(y11);
        subline2.setStartX(x11);
        subline2.setStartY(y11);
        double deg = slope2degree(x11, -y11, x12, -y12);
        arc.setStartAngle(deg);
        arc.setLength(0.0);
        return null;
    }

    /** Line Shape 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizeLineShape(Pane opn, double zoomRate, double pixelSpaceScale,
                                      double aspectRatio, Line line) {
        double x1 = line.getStartX(), y1 = line.getStartY();
        double x2 = line.getEndX(), y2 = line.getEndY();
        double dist = scaledDistance(x1, y1, x2, y2, zoomRate, pixelSpaceScale, aspectRatio);
        if (dist < 3.0) {
            preCreateObjClear();
            return null;
        }

        IAmObj amo;

        if (amShape.equals(AM_SHAPE.ARROW)) {
            AmArrow amArrow = new AmArrow();
            amArrow.attach(opn, x1, y1, x2, y2);
            amo = amArrow;
        } else if (amShape.equals(AM_SHAPE.LINE4SEG3D)) {
            AmLine4Seg3D amLine = new AmLine4Seg3D(true);
            amLine.setZoomRate(zoomRate);
            amLine.setPixelSpaceScale(pixelSpaceScale);
            amLine.setAspectRatio(aspectRatio);
            amLine.attach(opn, x1, y1, x2, y2);
            amo = amLine;
        } else {
            AmLine amLine = new AmLine();
            amLine.setZoomRate(zoomRate);
            amLine.setPixelSpaceScale(pixelSpaceScale);
            amLine.setAspectRatio(aspectRatio);
            amLine.attach(opn, x1, y1, x2, y2);
            amo = amLine;
        }

        // The loop stops right after the removal, so the child list is never iterated further
        // after it changed.
        for (Node node : tmpPn.getChildren()) {
            if (node.equals(subtext)) {
                tmpPn.getChildren().remove(subtext);
                break;
            }
        }
        return amo;
    }

    /** Rectangle Shape 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizeRectShape(Pane opn, javafx.scene.shape.Rectangle rect) {
        double x = rect.getX(), y = rect.getY();
        double w = rect.getWidth(), h = rect.getHeight();
        if (w < 3 || h < 3) {
            preCreateObjClear();
            return null;
        }
        AmRect amRect = new AmRect();
        amRect.attach(opn, x, y, w, h);
        return amRect;
    }

    /** Circle Shape 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizeCircleShape(Pane opn, Circle ccl) {
        double cx = ccl.getCenterX(), cy = ccl.getCenterY();
        double r = ccl.getRadius();
        if (r < 3) {
            preCreateObjClear();
            return null;
        }
        AmCircle amCircle = new AmCircle();
        amCircle.attach(opn, cx, cy, r);
        return amCircle;
    }

    /** Ellipse Shape 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizeEllipseShape(Pane opn, Ellipse ells) {
        double cx = ells.getCenterX(), cy = ells.getCenterY();
        double rx = ells.getRadiusX(), ry = ells.getRadiusY();
        if (rx < 3 || ry < 3) {
            preCreateObjClear();
            return null;
        }
        AmEllipse amElls = new AmEllipse();
        amElls.attach(opn, cx, cy, rx, ry);
        return amElls;
    }

    /** Polyline Shape 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizePolylineShape(Pane opn, Polyline polyl) {
        List<Double> ps = polyl.getPoints();
        int t = ps.size();
        if (t > 8) {
            AmPolyline amPolyl = new AmPolyline();
            amPolyl.attach(opn, ps);
            return amPolyl;
        }
        return null;
    }

    /** Polygon Shape 완료 - preCreateObjDrawEnd에서 호출 */
    private IAmObj finalizePolygonShape(Pane opn, Polygon polyg) {
        List<Double> ps = polyg.getPoints();
        int t = ps.size();
        if (t > 8) {
            AmPolygon amPolyg = new AmPolygon();
            amPolyg.attach(opn, ps);
            return amPolyg;
        }
        return null;
    }
    
    /**
     * Phase two of an angle; ignored unless the preview is an Arc.
     */
    public synchronized void preCreateObjDrawing2(final double x,final double y) {
        if(preCreateObj == null || preCreateObj instanceof Arc == false) return;
        
        drawTmpArc2(x, y);
    }
    
    /**
     * Builds the AmArc on tmpPn, the pane the preview was drawn on, from the vertex, the first
     * arm's end and the second arm's end. Requires tmpPn to be set. The four preview nodes are
     * removed and preCreateObj is nulled even when the preview is not an Arc, in which case null
     * is returned.
     */
    public synchronized IAmObj preCreateObjDrawEnd2() {
        
        IAmObj amo = null;
        
        if( preCreateObj != null && tmpPn != null )
        {
            if( preCreateObj instanceof Arc )
            {
	        	Arc arc = (Arc) preCreateObj;
	            double cx = arc.getCenterX();
	            double cy = arc.getCenterY();
	        	
        		double x12 = subline1.getEndX();
	        	double y12 = subline1.getEndY();
	        	double x22 = subline2.getEndX();
	        	double y22 = subline2.getEndY();
	            
		        AmArc amArc = new AmArc();
		        amArc.attach(tmpPn, cx, cy, x12, y12, x22, y22);
		        amo = amArc;
            }

            tmpPn.getChildren().remove(preCreateObj);
            tmpPn.getChildren().remove(subline1);
            tmpPn.getChildren().remove(subline2);
            tmpPn.getChildren().remove(subtext);
     
            preCreateObj = null;
        }

        return amo;
    }

    /**
     * Removes every shared helper node whatever shape used it; removing a node that is not a child
     * does nothing. templine is left for tempObjClear. tmpPn is non-null whenever preCreateObj is,
     * since preCreateObjDrawBeg sets both.
     */
    public synchronized void preCreateObjClear() {
        if( preCreateObj != null )
        {
            tmpPn.getChildren().remove(subline1);        	
            tmpPn.getChildren().remove(subline2);        	
            tmpPn.getChildren().remove(subtext);
            tmpPn.getChildren().remove(preCreateObj);
            preCreateObj = null;
        }
    }
    
    /**
     * 이미 등록된 point는 다시 사용하지 않기 위해 사용중인 point style을 없애고,
     * 모든 종류가 사용중이면 새로 loop를 시작한다.
     */ 
    public boolean ChangeRandomAmPoint(AnnMea am)
    {
        if( getAmPointStyle() == AM_POINT_STYLE.NONE ) return false;
        
        List<AM_POINT_STYLE> pointStyles = new ArrayList<>( EnumSet.allOf(AmGlobal.AM_POINT_STYLE.class) );
        pointStyles.remove(AM_POINT_STYLE.NONE);
        
        if( am != null )
        {
            Iterator<IAmObj> it = am.getAmObjs().iterator();
            
            while( it.hasNext() )
            {
                IAmObj amo = it.next();
                if( amo.getShapeType() != AmGlobal.AM_SHAPE.POINT )
                {
                    continue;
                }
                
                // The shape type was checked just above, so this cast matches it.
                AmPoint amp = (AmPoint) amo;
                if( amp != null )
                {
                    if( pointStyles.contains( amp.getPointStyle() ) )
                    {
                        pointStyles.remove( amp.getPointStyle() );
                        if( pointStyles.isEmpty() )
                        {
                            //모두 사용중이면 목록을 새로 살린다.
                            pointStyles.addAll(new ArrayList<>( EnumSet.allOf(AmGlobal.AM_POINT_STYLE.class)) );
                            pointStyles.remove(AM_POINT_STYLE.NONE);
                        }
                    }
                }
            }
        }
        
        if( pointStyles.isEmpty() ) return false;
        
        // Picks uniformly among the remaining candidates.
        Random rand = new Random();
        int randomIndex = rand.nextInt(pointStyles.size());
        AmGlobal.AM_POINT_STYLE selectedPStyle = pointStyles.get(randomIndex);
        
        if( selectedPStyle == getAmPointStyle() ) return false;
        
        setAmPointStyle( selectedPStyle, IsAmPointRandom() );
        
        return true;
    }

    /**
     * JSON 데이터에서 Annotation 객체를 생성하는 팩토리 메서드.
     * ARROW는 reflection으로 생성하고, 실패하면 AmLine으로 대체한다.
     *
     * @param shapeType Shape 타입 (예: "POINT", "LINE", "ARROW" 등)
     * @param jsonData  JSON 객체 (fromJson 메서드로 전달됨)
     * @return 생성된 IAmObj 또는 null
     */
    public static IAmObj createAmObjFromJson(String shapeType, JsonObject jsonData) {
        if (shapeType == null || jsonData == null) {
            return null;
        }

        try {
            AM_SHAPE shape = AM_SHAPE.valueOf(shapeType);
            IAmObj amObj = null;

            switch (shape) {
                case POINT:
                    amObj = new AmPoint();
                    break;
                case LINE:
                    amObj = new AmLine();
                    break;
                case ARROW:
                    // AmArrow는 plugin_mvwbus 클래스
                    try {
                        // The arrow class is looked up by name at run time; if it cannot be loaded
                        // or built, an AmLine is used instead.
                        Class<?> clazz = Class.forName("elbelor.busreport.mod.shape.AmArrow");
                        amObj = (IAmObj) clazz.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        log.warn("AmArrow 클래스 로드 실패 (plugin_mvwbus), AmLine 대체 사용");
                        amObj = new AmLine();
                    }
                    break;
                case RECT:
                    amObj = new AmRect();
                    break;
                case CIRCLE:
                    amObj = new AmCircle();
                    break;
                case ELLIPSE:
                    amObj = new AmEllipse();
                    break;
                case POLYLINE:
                    amObj = new AmPolyline();
                    break;
                case POLYGON:
                    amObj = new AmPolygon();
                    break;
                case ANG:
                    amObj = new AmArc();
                    break;
                case TEXT:
                    amObj = new AmText();
                    break;
                default:
                    log.warn("지원하지 않는 shape 타입: {}", shapeType);
                    return null;
            }

            if (amObj != null && amObj.fromJson(jsonData)) {
                return amObj;
            } else {
                log.warn("fromJson() 실패: shape={}", shapeType);
                return null;
            }

        } catch (IllegalArgumentException e) {
            log.warn("알 수 없는 shape 타입: {}", shapeType);
            return null;
        } catch (Exception e) {
            log.error("[Annot] Annotation 객체 생성 중 오류: shape={}", shapeType, e);
            return null;
        }
    }
}
