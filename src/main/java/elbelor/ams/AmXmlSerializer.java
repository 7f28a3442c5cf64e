/*
 * Writes annotation shapes (point, line, arrow, rectangle, circle, ellipse, polyline, polygon,
 * arc, text) into XML DOM elements, and rebuilds lists of AnnMea from a legacy XML file. Each
 * serialize method puts style attributes on an element the caller supplies and appends coordinate
 * child elements, with coordinates written to two decimals. Loading runs from loadAms_legacy_imp
 * to loadXmlDocument, which locates and parses the file. validateRootNode then checks the study id
 * on the AnnMeaList root, and parseAnnMeaNodes and parseAnnMeaNode walk the entries.
 * createAmObject picks a per-shape reader from the shape attribute and then applies the shared
 * style attributes. The class keeps no state apart from a logger, and every method is static.
 */
package elbelor.ams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.paint.Color;

import elbelor.cmn.SegKey;
import elbelor.geom.Point;
import elbelor.util.core.NumberUtil;
import elbelor.util.core.XmlUtil;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Legacy AM XML 직렬화 유틸 진입점.
 */
public final class AmXmlSerializer {

    /**
     * Used only to report a failed MPR plane lookup in parseAnnMeaNode.
     */
    private static final Logger log = LoggerFactory.getLogger(AmXmlSerializer.class); 
    /**
     * Private constructor, because the class only groups static helpers and is never instantiated.
     */
    private AmXmlSerializer() {
    }

    /**
     * AmPoint 객체를 XML 원소 eamo 에 serialize 하여 저장한다. (legacy 포맷을 따른다.)
     * @param doc 저장용 XML Document
     * @param eamo 저장되는 원소
     * @param ampt 저장되는 point 객체
     */
    static void serializePointToXml(Document doc, Element eamo, AmPoint ampt) {
        // Style and colour go into attributes, while the coordinate goes into sx and sy child
        // elements, which loadAms_legacy_imp_point finds by element name. JavaFX Color.toString
        // gives the "0x..." hex form, which loadAms_legacy_imp_attributes turns back into "#..."
        // before parsing.
        AmGlobal.AM_POINT_STYLE ptstyle = ampt.getPointStyle();
        Color c = ampt.getColor();
        eamo.setAttribute("ptstyle", ptstyle.name());
        eamo.setAttribute("color", c.toString());

        Point p = ampt.getSourcePt();
        Element esx = doc.createElement("sx");
        Element esy = doc.createElement("sy");
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is. "%.02f"
        // keeps two decimals, so 3.14159 is stored as "3.14" and 1.0 as "1.00", and a reload only
        // gets back the rounded value.
        esx.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.x)));
        esy.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.y)));
        eamo.appendChild(esx);
        eamo.appendChild(esy);
    }

    /**
     * Shared by line, arrow and rectangle. It appends sx1, sy1, sx2 and sy2 in that order, and
     * these are exactly the element names that loadAms_legacy_imp_line, _arrow and _rect look for.
     */
    static void serializeTwoPointCoordinatesToXml(Document doc, Element eamo, Point p1, Point p2) {
        Element esx1 = doc.createElement("sx1");
        Element esy1 = doc.createElement("sy1");
        Element esx2 = doc.createElement("sx2");
        Element esy2 = doc.createElement("sy2");
        esx1.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p1.x)));
        esy1.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p1.y)));
        esx2.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p2.x)));
        esy2.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p2.y)));
        eamo.appendChild(esx1);
        eamo.appendChild(esy1);
        eamo.appendChild(esx2);
        eamo.appendChild(esy2);
    }

    /**
     * Line width is written with Double.toString, so 2.0 becomes "2.0". The reader parses the
     * attribute as a number, so this form and the two-decimal polygon form both load.
     */
    static void serializeLineToXml(Document doc, Element eamo, AmLine amln) {
        eamo.setAttribute("ptstyle", amln.getPointStyle().name());
        eamo.setAttribute("lnstyle", amln.getLineStyle().name());
        eamo.setAttribute("lnwidth", Double.toString(amln.getLineWidth()));
        eamo.setAttribute("color", amln.getColor().toString());

        serializeTwoPointCoordinatesToXml(doc, eamo, amln.getSourcePt1(), amln.getSourcePt2());
    }

    // generic line serialize 를 그대로 사용한다.
    static void serializeLine4Seg3DToXml(Document doc, Element eamo, AmLine amln) {
        serializeLineToXml(doc, eamo, amln);
    }

    /**
     * No ptstyle attribute is written here, so on reload loadAms_legacy_imp_attributes leaves the
     * arrow's point style as the constructor set it.
     */
    static void serializeArrowToXml(Document doc, Element eamo, AmArrow amarw) {
        eamo.setAttribute("lnstyle", amarw.getLineStyle().name());
        eamo.setAttribute("lnwidth", Double.toString(amarw.getLineWidth()));
        eamo.setAttribute("color", amarw.getColor().toString());

        serializeTwoPointCoordinatesToXml(doc, eamo, amarw.getSourcePt1(), amarw.getSourcePt2());
    }

    /**
     * The left-top and right-bottom corners are stored as the first and second point of the shared
     * two-point layout.
     */
    static void serializeRectToXml(Document doc, Element eamo, AmRect amrc) {
        eamo.setAttribute("lnstyle", amrc.getLineStyle().name());
        eamo.setAttribute("lnwidth", Double.toString(amrc.getLineWidth()));
        eamo.setAttribute("color", amrc.getColor().toString());

        serializeTwoPointCoordinatesToXml(doc, eamo, amrc.getSourceLtPt(), amrc.getSourceRbPt());
    }

    /**
     * The centre goes to scx and scy and the radius to r, the names loadAms_legacy_imp_circle
     * matches.
     */
    static void serializeCircleToXml(Document doc, Element eamo, AmCircle amccl) {
        AmGlobal.AM_LINE_STYLE lnstyle = amccl.getLineStyle();
        double lw = amccl.getLineWidth();
        Color c = amccl.getColor();
        eamo.setAttribute("lnstyle", lnstyle.name());
        eamo.setAttribute("lnwidth", Double.toString(lw));
        eamo.setAttribute("color", c.toString());

        Point p = amccl.getSourceCenterPt();
        double r = amccl.getSourceRadius();
        Element escx = doc.createElement("scx");
        Element escy = doc.createElement("scy");
        Element esr = doc.createElement("r");
        escx.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.x)));
        escy.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.y)));
        esr.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", r)));
        eamo.appendChild(escx);
        eamo.appendChild(escy);
        eamo.appendChild(esr);
    }

    /**
     * Same layout as the circle, except that the two radii go to srx and sry, matched by
     * loadAms_legacy_imp_ellipse.
     */
    static void serializeEllipseToXml(Document doc, Element eamo, AmEllipse amels) {
        AmGlobal.AM_LINE_STYLE lnstyle = amels.getLineStyle();
        double lw = amels.getLineWidth();
        Color c = amels.getColor();
        eamo.setAttribute("lnstyle", lnstyle.name());
        eamo.setAttribute("lnwidth", Double.toString(lw));
        eamo.setAttribute("color", c.toString());

        Point p = amels.getSourceCenterPt();
        double srx = amels.getSourceRadiusX();
        double sry = amels.getSourceRadiusY();
        Element escx = doc.createElement("scx");
        Element escy = doc.createElement("scy");
        Element esrx = doc.createElement("srx");
        Element esry = doc.createElement("sry");
        escx.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.x)));
        escy.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.y)));
        esrx.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", srx)));
        esry.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", sry)));
        eamo.appendChild(escx);
        eamo.appendChild(escy);
        eamo.appendChild(esrx);
        eamo.appendChild(esry);
    }

    /**
     * Each vertex becomes its own pt element with x and y attributes, appended in list order so
     * the reader rebuilds the same order. An empty point list produces no pt children.
     */
    static void serializePolylineToXml(Document doc, Element eamo, AmPolyline ampll) {
        AmGlobal.AM_LINE_STYLE lnstyle = ampll.getLineStyle();
        double lw = ampll.getLineWidth();
        Color c = ampll.getColor();
        eamo.setAttribute("lnstyle", lnstyle.name());
        eamo.setAttribute("lnwidth", Double.toString(lw));
        eamo.setAttribute("color", c.toString());

        List<Point> ps = ampll.getSourcePoints();
        for (Point p : ps) {
            Element ep = doc.createElement("pt");
            ep.setAttribute("x", String.format(Locale.ROOT, "%.02f", p.x));
            ep.setAttribute("y", String.format(Locale.ROOT, "%.02f", p.y));
            eamo.appendChild(ep);
        }
    }

    static void serializePolygonToXml(Document doc, Element eamo, AmPolygon amplg) {
        AmGlobal.AM_LINE_STYLE lnstyle = amplg.getLineStyle();
        double lw = amplg.getLineWidth();
        Color c = amplg.getColor();
        eamo.setAttribute("lnstyle", lnstyle.name());
        // Unlike the other shapes, width is formatted with two decimals here (2.0 becomes "2.00").
        // The reader parses either form.
        eamo.setAttribute("lnwidth", String.format(Locale.ROOT, "%.02f", lw));
        eamo.setAttribute("color", c.toString());

        List<Point> ps = amplg.getSourcePoints();
        for (Point p : ps) {
            Element ep = doc.createElement("pt");
            ep.setAttribute("x", String.format(Locale.ROOT, "%.02f", p.x));
            ep.setAttribute("y", String.format(Locale.ROOT, "%.02f", p.y));
            eamo.appendChild(ep);
        }
    }

    /**
     * Both point and line styles are written. The arc centre goes to scx and scy and the two line
     * end points to slx1/sly1 and slx2/sly2, which loadAms_legacy_imp_arc reads when the shape is
     * "ANG".
     */
    static void serializeArcToXml(Document doc, Element eamo, AmArc amarc) {
        AmGlobal.AM_LINE_STYLE lnstyle = amarc.getLineStyle();
        AmGlobal.AM_POINT_STYLE ptstyle = amarc.getPointStyle();
        double lw = amarc.getLineWidth();
        Color c = amarc.getColor();
        eamo.setAttribute("ptstyle", ptstyle.name());
        eamo.setAttribute("lnstyle", lnstyle.name());
        eamo.setAttribute("lnwidth", Double.toString(lw));
        eamo.setAttribute("color", c.toString());

        Point p = amarc.getSourceArcCenterPt();
        Point le1 = amarc.getSourceLine1EndPt();
        Point le2 = amarc.getSourceLine2EndPt();
        Element escx = doc.createElement("scx");
        Element escy = doc.createElement("scy");
        Element eslx1 = doc.createElement("slx1");
        Element esly1 = doc.createElement("sly1");
        Element eslx2 = doc.createElement("slx2");
        Element esly2 = doc.createElement("sly2");
        escx.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.x)));
        escy.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.y)));
        eslx1.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", le1.x)));
        esly1.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", le1.y)));
        eslx2.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", le2.x)));
        esly2.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", le2.y)));
        eamo.appendChild(escx);
        eamo.appendChild(escy);
        eamo.appendChild(eslx1);
        eamo.appendChild(esly1);
        eamo.appendChild(eslx2);
        eamo.appendChild(esly2);
    }

    static void serializeTextToXml(Document doc, Element eamo, AmText amtx) {
        String fmly = amtx.getFontFamily();
        double tszratio = amtx.getTextSizeRatio();
        // Worked example: a ratio of 0.05 gives a txsize of 40.0.
        double tsz = tszratio * 800.; // legacy txsize attribute
        Color c = amtx.getColor();
        eamo.setAttribute("font", fmly);
        // Both forms are written. On reload the ratio takes precedence and txsize is used only
        // when txsizeratio is absent.
        eamo.setAttribute("txsizeratio", Double.toString(tszratio));
        eamo.setAttribute("txsize", Double.toString(tsz));
        eamo.setAttribute("color", c.toString());

        Point p = amtx.getSourcePt();
        String s = amtx.getText();
        Element esx = doc.createElement("sx");
        Element esy = doc.createElement("sy");
        Element etxt = doc.createElement("text");
        esx.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.x)));
        esy.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.02f", p.y)));
        // The string is stored as element text content and read back with getTextContent in
        // loadAms_legacy_imp_text.
        etxt.appendChild(doc.createTextNode(s));
        eamo.appendChild(esx);
        eamo.appendChild(esy);
        eamo.appendChild(etxt);
    }



    @Deprecated
    static AmPoint loadAms_legacy_imp_point(Node elObj) {

        // Coordinates default to 0 when sx or sy is absent, and if a name repeats the last one
        // wins. Only direct children are scanned, so whitespace text nodes fall through because
        // their names match nothing. Style is applied afterwards by createAmObject.
        AmPoint amPoint = new AmPoint();
        double x = 0.;
        double y = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);
            if (el.getNodeName().equals("sx")) {
                x = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy")) {
                y = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amPoint.setSourceData(x, y);

        return amPoint;
    }

    @Deprecated
    static AmLine loadAms_legacy_imp_line(Node elObj) {

        // Same scan as the point reader, over the four names written by
        // serializeTwoPointCoordinatesToXml. Any missing coordinate stays 0.
        AmLine amLine = new AmLine();

        double x1 = 0.;
        double y1 = 0.;
        double x2 = 0.;
        double y2 = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("sx1")) {
                x1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy1")) {
                y1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sx2")) {
                x2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy2")) {
                y2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amLine.setSourceData(x1, y1, x2, y2);

        return amLine;
    }

    @Deprecated
    static AmArrow loadAms_legacy_imp_arrow(Node elObj) {

        // Identical to the line reader apart from the target type. The four coordinates become the
        // arrow's first and second points.
        AmArrow amArrow = new AmArrow();

        double x1 = 0.;
        double y1 = 0.;
        double x2 = 0.;
        double y2 = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("sx1")) {
                x1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy1")) {
                y1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sx2")) {
                x2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy2")) {
                y2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amArrow.setSourceData(x1, y1, x2, y2);

        return amArrow;
    }

    @Deprecated
    static AmRect loadAms_legacy_imp_rect(Node elObj) {

        // The first point is the left-top corner and the second the right-bottom corner, as
        // serializeRectToXml wrote them.
        AmRect amRect = new AmRect();

        double x1 = 0.;
        double y1 = 0.;
        double x2 = 0.;
        double y2 = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("sx1")) {
                x1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy1")) {
                y1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sx2")) {
                x2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy2")) {
                y2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amRect.setSourceData(x1, y1, x2, y2);

        return amRect;
    }

    @Deprecated
    static AmCircle loadAms_legacy_imp_circle(Node elObj) {

        // Reads centre and radius. A missing r leaves a radius of 0.
        AmCircle amCircle = new AmCircle();

        double cx = 0.;
        double cy = 0.;
        double r = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("scx")) {
                cx = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("scy")) {
                cy = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("r")) {
                r = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amCircle.setSourceData(cx, cy, r);

        return amCircle;
    }

    @Deprecated
    static AmEllipse loadAms_legacy_imp_ellipse(Node elObj) {

        // Reads the centre and the two radii. Each value defaults to 0 when its element is absent.
        AmEllipse amElls = new AmEllipse();

        double cx = 0.;
        double cy = 0.;
        double rx = 0.;
        double ry = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("scx")) {
                cx = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("scy")) {
                cy = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("srx")) {
                rx = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sry")) {
                ry = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amElls.setSourceData(cx, cy, rx, ry);

        return amElls;
    }

    @Deprecated
    static AmPolyline loadAms_legacy_imp_polyline(Node elObj) {

        // Only pt children that have both x and y attributes become points, and a pt missing
        // either one is skipped without error. If no pt qualifies, an empty list is passed to
        // setSourceData.
        AmPolyline amPolyl = new AmPolyline();
        List<Point> pts = new ArrayList<>();

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("pt")) {
                NamedNodeMap elAttrs = el.getAttributes();
                Node elx = elAttrs.getNamedItem("x");
                Node ely = elAttrs.getNamedItem("y");
                if (elx != null && ely != null) {
                    double x = NumberUtil.safeCastDouble(elx.getNodeValue());
                    double y = NumberUtil.safeCastDouble(ely.getNodeValue());
                    pts.add(new Point(x, y));
                }
            }
        }

        amPolyl.setSourceData(pts);

        return amPolyl;
    }

    @Deprecated
    static AmPolygon loadAms_legacy_imp_polygon(Node elObj) {

        // Same vertex scan as the polyline reader. Document order of the pt elements becomes
        // vertex order.
        AmPolygon amPolyg = new AmPolygon();
        List<Point> pts = new ArrayList<>();

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("pt")) {
                NamedNodeMap elAttrs = el.getAttributes();
                Node elx = elAttrs.getNamedItem("x");
                Node ely = elAttrs.getNamedItem("y");
                if (elx != null && ely != null) {
                    double x = NumberUtil.safeCastDouble(elx.getNodeValue());
                    double y = NumberUtil.safeCastDouble(ely.getNodeValue());
                    pts.add(new Point(x, y));
                }
            }
        }

        amPolyg.setSourceData(pts);

        return amPolyg;
    }

    @Deprecated
    static AmArc loadAms_legacy_imp_arc(Node elObj) {

        // The centre comes from scx/scy and the two line end points from slx/sly, all defaulting
        // to 0.
        AmArc amArc = new AmArc();

        double cx = 0.;
        double cy = 0.;
        double x1 = 0.;
        double y1 = 0.;
        double x2 = 0.;
        double y2 = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("scx")) {
                cx = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("scy")) {
                cy = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("slx1")) {
                x1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sly1")) {
                y1 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("slx2")) {
                x2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sly2")) {
                y2 = NumberUtil.safeCastDouble(el.getTextContent());
            }
        }

        amArc.setSourceData(cx, cy, x1, y1, x2, y2);

        return amArc;
    }

    @Deprecated
    static AmText loadAms_legacy_imp_text(Node elObj) {

        // The element's own attributes hold the font and size. They are read after the text and
        // position are set, and text defaults to an empty string when no text child exists.
        NamedNodeMap elObjAttrs = elObj.getAttributes();

        AmText amTxt = new AmText();
        String s = "";

        double x = 0.;
        double y = 0.;

        NodeList elSvals = elObj.getChildNodes();
        for (int n = 0; n < elSvals.getLength(); n++) {
            Node el = elSvals.item(n);

            if (el.getNodeName().equals("text")) {
                s = el.getTextContent();
            }
            if (el.getNodeName().equals("sx")) {
                x = NumberUtil.safeCastDouble(el.getTextContent());
            }
            if (el.getNodeName().equals("sy")) {
                y = NumberUtil.safeCastDouble(el.getTextContent());
            }

        }

        amTxt.setSourceData(s, x, y);

        Node elFont = elObjAttrs.getNamedItem("font");
        if (elFont != null) {
        	amTxt.setFontFamily(elFont.getNodeValue());
        }

        Node elTxszratio = elObjAttrs.getNamedItem("txsizeratio");
        if (elTxszratio != null) {
        	// Size resolution: txsizeratio, if present, goes through normalizeLegacyTextSizeRatio.
        	// Otherwise txsize goes through normalizeLegacyTxSize. With neither attribute the
        	// ratio stays as the constructor set it.
        	amTxt.setTextSizeRatio(AmText.normalizeLegacyTextSizeRatio(NumberUtil.safeCastDouble(elTxszratio.getNodeValue())));
        } else {
            Node elTxsz = elObjAttrs.getNamedItem("txsize");
            if (elTxsz != null) {
            	amTxt.setTextSizeRatio(AmText.normalizeLegacyTxSize(NumberUtil.safeCastDouble(elTxsz.getNodeValue())));
            }
        }

        return amTxt;
    }


    /**
     * XML 원소의 ptstyle, lnstyle, lnwidth, color attribute 를 IAmObj 에 적용한다.
     *
     * @param amo the IAmObj
     * @param elObj XML target element
     * @return whether loaded.
     */
    @Deprecated
    static boolean loadAms_legacy_imp_attributes(IAmObj amo, Node elObj) {
        // Missing attributes become empty strings, and the branches below skip empty values so the
        // object's existing style stays. Line width is the exception: without an attribute it
        // defaults to "1.", which is 1.0.
        NamedNodeMap elObjAttrs = elObj.getAttributes();
        Node elPtstyle = elObjAttrs.getNamedItem("ptstyle");
        Node elLnwidth = elObjAttrs.getNamedItem("lnwidth");
        Node elLnstyle = elObjAttrs.getNamedItem("lnstyle");
        Node elColor = elObjAttrs.getNamedItem("color");
        double lnwidth = NumberUtil.safeCastDouble(elLnwidth!=null ? elLnwidth.getNodeValue() : "1.");
        String sptstyle = elPtstyle != null ? elPtstyle.getNodeValue() : "";
        String slnstyle = elLnstyle != null ? elLnstyle.getNodeValue() : "";
        String scolor = elColor != null ? elColor.getNodeValue() : "";
        if (scolor.isEmpty() == false) {
            scolor = scolor.replace("0x", "#");
        }

        if (scolor.isEmpty() == false) {
            scolor = scolor.replace("0x", "#");
            // After "0x" is replaced by "#", a stored value such as "0xff0000ff" becomes
            // "#ff0000ff", a form Color.valueOf accepts.
            Color color = Color.valueOf(scolor);
            if (color != null) {
                amo.setColor(color);
            }
        }
        if (sptstyle.isEmpty() == false) {
            // Enum valueOf is case-sensitive, so the stored text must equal a constant name
            // exactly, as name() wrote it.
            AmGlobal.AM_POINT_STYLE ptstyle = AmGlobal.AM_POINT_STYLE.valueOf(sptstyle);
            if (ptstyle != null) {
                amo.setPointStyle(ptstyle);
            }
        }
        if (slnstyle.isEmpty() == false) {
            AmGlobal.AM_LINE_STYLE lnstyle = AmGlobal.AM_LINE_STYLE.valueOf(slnstyle);
            if (lnstyle != null) {
                amo.setLineStyle(lnstyle);
            }
        }
        // Width is set on every call, even when the attribute was missing, so an object without
        // lnwidth ends up with width 1.0.
        amo.setLineWidth(lnwidth);
        amo.setLineStyle(amo.getLineStyle());
        return true;
    }

    /**
     * 대상 study 에 대한 XML document load 를 한다.
     * @param stdinstuid 대상 Study instance uid.
     * @param wkl 워크 리스트 ID
     * @param lamdir XML root dir
     * @return 대상 XML 파일의 XML dom tree 를 반환한다.
     */
    @Deprecated
    private static Document loadXmlDocument(String stdinstuid, String wkl, String lamdir) {
        // The directory is created if missing, so a first run with no directory simply finds no
        // file and returns null.
        File amd = new File(lamdir);
        if (amd.exists() == false) {
            amd.mkdirs();
        }

        Document doc = null;
        // Two names are tried in order. For stdinstuid "1.2.3" and wkl "W1", the method looks for
        // AM_1.2.3.xml first and AM_1.2.3_W1.xml only if the first gives no document.
        String amPath = lamdir + File.separator + "AM_" + stdinstuid + ".xml";
        if (new File(amPath).exists()) {
            doc = XmlUtil.xmlLoad(amPath);
        }
        if (doc == null) {
            amPath = lamdir + File.separator + "AM_" + stdinstuid + "_" + wkl + ".xml";
            if (new File(amPath).exists()) {
                doc = XmlUtil.xmlLoad(amPath);
            }
        }

        return doc;
    }

    /**
     * 저장된 XML document 에서의 AnnMea XML set 의 root 위치에 올바른 stdinstuid 가 명시되어 있는지 확인하고 노드를 반환한다.
     * @param doc 로드된 XML document
     * @param stdinstuid 대상 Study instance uid.
     * @return 일치하는 root 노드, 없으면 null
     */
    private static Node validateRootNode(Document doc, String stdinstuid) {

        // Only the first AnnMeaList element is used. Its stdinstuid attribute must equal the
        // argument exactly, otherwise null is returned and the caller hands back an empty list.
        NodeList root = doc.getElementsByTagName("AnnMeaList");
        if (root == null) { return null;}
        if (root.getLength() < 1) { return null;}

        Node rootNode = root.item(0);

        Node attStdinstuid = rootNode.getAttributes().getNamedItem("stdinstuid");
        String valStdinstuid = attStdinstuid.getNodeValue();
        if (stdinstuid.equals(valStdinstuid)) {
            return rootNode;
        } else {
            return null;
        }
    }

    /**
     * Returns null for "LINEANG" and for any unrecognised shape, and parseAnnMeaNode drops those
     * entries. LINE, LINESEG, LINE4SEG3D and LINEDIM all load as AmLine, and ANG loads as AmArc.
     */
    private static IAmObj createAmObject(Node elObj) {
        // 저장되어 있는 SHAPE 에 따라 생성할 객체 종류를 달리한다.
        Node elShape = elObj.getAttributes().getNamedItem("shape");
        String shape = elShape.getNodeValue();

        IAmObj amo = null;
        switch (shape) {
            case "POINT":
                amo = loadAms_legacy_imp_point(elObj);
                break;
            case "LINE":
            case "LINESEG":
            case "LINE4SEG3D":
            case "LINEDIM":
                amo = loadAms_legacy_imp_line(elObj);
                break;
            case "LINEANG":
                break;
            case "ARROW":
                amo = loadAms_legacy_imp_arrow(elObj);
                break;
            case "RECT":
                amo = loadAms_legacy_imp_rect(elObj);
                break;
            case "CIRCLE":
                amo = loadAms_legacy_imp_circle(elObj);
                break;
            case "ELLIPSE":
                amo = loadAms_legacy_imp_ellipse(elObj);
                break;
            case "POLYLINE":
                amo = loadAms_legacy_imp_polyline(elObj);
                break;
            case "POLYGON":
                amo = loadAms_legacy_imp_polygon(elObj);
                break;
            case "ANG":
                amo = loadAms_legacy_imp_arc(elObj);
                break;
            case "TEXT":
                amo = loadAms_legacy_imp_text(elObj);
                break;
            default:
                break;
        }
        // Shared style attributes are applied only after the shape reader has built the object, so
        // they apply on top of the constructor defaults.
        if (amo != null) {
            loadAms_legacy_imp_attributes(amo, elObj);
        }
        return amo;
    }

    private static AnnMea parseAnnMeaNode(Node elAm, String wkl, String stdinstuid) {
        // Returns null, and the caller skips the entry, when the node is null, has no children, or
        // lacks either srn or iin. segKey, pln and seriesInstanceUID are optional.
        if (elAm == null || elAm.hasChildNodes() == false) {
            return null;
        }
        Node elSrn = elAm.getAttributes().getNamedItem("srn");
        Node elIin = elAm.getAttributes().getNamedItem("iin");
        Node elPln = elAm.getAttributes().getNamedItem("pln");
        Node elSegKey = elAm.getAttributes().getNamedItem("segKey");
        if (elSrn == null || elIin == null) {
            return null;
        }
        int srn = NumberUtil.safeCastInt(elSrn.getNodeValue());
        int iin = NumberUtil.safeCastInt(elIin.getNodeValue());
        SegKey segKey = (elSegKey != null) ? SegKey.str2key(elSegKey.getNodeValue()) : null;
        ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;
        // pln holds an index into MPRPLANE.values(). For example, "1" selects values()[1]. An
        // index outside the array throws, and the catch logs the error and leaves the plane
        // Undefined, so the entry still loads.
        try {
            if (elPln != null) {
                pln = ViewportMpr.MPRPLANE.values()[NumberUtil.safeCastInt(elPln.getNodeValue())];
            }
        } catch (Exception e) {
            log.error("[Annot] MPRPLANE 값 파싱 실패", e);
        }

        AnnMea am = new AnnMea(wkl, stdinstuid, srn, iin, pln, segKey);
        Node elSuid = elAm.getAttributes().getNamedItem("seriesInstanceUID");
        if (elSuid != null) {
            am.setSeriesInstanceUID(elSuid.getNodeValue());
        }
        // annotation object
        NodeList elObjs = elAm.getChildNodes();
        for (int j = 0; j < elObjs.getLength(); j++) {
            Node elObj = elObjs.item(j);
            // Whitespace and other nodes without attributes are skipped before the shape lookup,
            // which reads the shape attribute.
            if ((elObj == null) || (elObj.hasAttributes() == false)) {
                continue;
            }
            IAmObj amo = createAmObject(elObj);

            if (amo != null) {
                am.addAmObj(amo);
            }
        }
        // An entry whose children produced no objects is discarded rather than returned empty.
        return (am.getHasItemCnt() > 0) ? am : null;
    }

    /**
     * Builds the list in document order and leaves out every null that parseAnnMeaNode returns for
     * a skipped entry.
     */
    private static List<AnnMea> parseAnnMeaNodes(Node rootNode, String wkl, String stdinstuid) {
        List<AnnMea> ams = new ArrayList<>();
        NodeList elAms = rootNode.getChildNodes();
        for (int i = 0; i < elAms.getLength(); i++) {
            Node elAm = rootNode.getChildNodes().item(i);
            AnnMea am = parseAnnMeaNode(elAm, wkl, stdinstuid);
            if (am != null) {
                ams.add(am);
            }
        }
        return ams;
    }

    /**
     * lamdir 의 legacy XML 파일을 읽어서 대상 annots 을 재구축해서 반환한다.
     *
     * @param wkl 워크리스트 ID
     * @param stdinstuid 대상 Study instance uid. 저장된 root 가 동일한지 확인한다.
     * @param lamdir XML 파일의 root folder
     * @return 로드된 AnnMea set 을 반환한다.
     */
    public static List<AnnMea> loadAms_legacy_imp(String wkl, String stdinstuid, String lamdir) {
        // The empty list is what callers get both when no file is found and when the root's study
        // id does not match.
        List<AnnMea> ams = new ArrayList<>(); // 로드할 것이 없으면 빈 list 를 반환한다.
        Document doc = loadXmlDocument(stdinstuid, wkl, lamdir);
        if (doc == null) {
            return ams;
        }
        Node rootNode = validateRootNode(doc, stdinstuid);
        if (rootNode == null) {
            return ams;
        }
        ams = parseAnnMeaNodes(rootNode, wkl, stdinstuid);
        // Every loaded entry is deselected, so nothing comes back selected, whatever the
        // constructor's default.
        for (AnnMea am : ams) {
            am.deselect();
        }
        return ams;
    }
}
