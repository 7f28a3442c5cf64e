/*
 * Reads a DICOM Presentation State dataset with dcm4che into a PresentationState. It takes the
 * top-level identity and content fields first, then the referenced images of each series, then
 * graphic layers with their colours, and last the graphic annotations with their graphic and text
 * objects. A sequence that is absent is read as empty through items, so missing parts give empty
 * lists rather than errors. The CIELab helpers convert between DICOM's 16-bit scaled L*a*b*
 * triples and packed 0xRRGGBB through XYZ, using a D65 white point and the sRGB transfer curve.
 * cieLabToRgb supplies layer colours, and rgbToCieLab is the public inverse.
 */
package elbelor.dicom.pr;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM PR(Presentation State) 파서 및 CIELab 색상 변환
 *
 * PR 데이터셋의 레이어/어노테이션(Graphic/Text Object)을 {@link PresentationState} 로 읽습니다.
 */
public class PresentationStateLoader {

    private static final Logger log = LoggerFactory.getLogger(PresentationStateLoader.class);

    /** D65 기준 백색점 (XYZ) */
    private static final double XN = 0.95047, YN = 1.0, ZN = 1.08883;

    /**
     * PR 파일을 읽어 PresentationState 로 변환
     */
    public static PresentationState load(File file) throws IOException {
        // Try-with-resources closes the stream once the dataset is read; an IOException from
        // reading passes to the caller.
        try (DicomInputStream dis = new DicomInputStream(file)) {
            return load(dis.readDataset());
        }
    }

    /**
     * PR 데이터셋을 PresentationState 로 변환
     */
    public static PresentationState load(Attributes attrs) {
        PresentationState ps = new PresentationState();
        ps.setSopClassUID(attrs.getString(Tag.SOPClassUID));
        ps.setSopInstanceUID(attrs.getString(Tag.SOPInstanceUID));
        ps.setStudyInstanceUID(attrs.getString(Tag.StudyInstanceUID));
        ps.setSeriesInstanceUID(attrs.getString(Tag.SeriesInstanceUID));
        ps.setPatientId(attrs.getString(Tag.PatientID));
        ps.setPatientName(attrs.getString(Tag.PatientName));
        ps.setContentLabel(attrs.getString(Tag.ContentLabel));
        ps.setContentDescription(attrs.getString(Tag.ContentDescription));
        ps.setCreationDate(attrs.getString(Tag.PresentationCreationDate));
        ps.setCreationTime(attrs.getString(Tag.PresentationCreationTime));
        ps.setContentCreatorName(attrs.getString(Tag.ContentCreatorName));

        // Referenced Series → 참조 이미지
        for (Attributes series : items(attrs, Tag.ReferencedSeriesSequence)) {
            for (Attributes img : items(series, Tag.ReferencedImageSequence)) {
                // Each image is paired with the Series Instance UID of its enclosing series item,
                // not with the PR's own series.
                ps.addReferencedImage(series.getString(Tag.SeriesInstanceUID), img.getString(Tag.ReferencedSOPInstanceUID));
            }
        }

        // Graphic Layers (색상이 없으면 노란색)
        for (Attributes layer : items(attrs, Tag.GraphicLayerSequence)) {
            int[] lab = layer.getInts(Tag.GraphicLayerRecommendedDisplayCIELabValue);
            // Only a three-value CIELab entry is converted; a missing or wrong-length value falls
            // back to 0xFFFF00. Layer order defaults to 0 when absent.
            int color = lab != null && lab.length == 3 ? cieLabToRgb(lab) : 0xFFFF00;
            ps.addLayer(new GraphicLayer(layer.getString(Tag.GraphicLayer), layer.getInt(Tag.GraphicLayerOrder, 0),
                    color, layer.getString(Tag.GraphicLayerDescription)));
        }

        // Graphic Annotations
        for (Attributes ann : items(attrs, Tag.GraphicAnnotationSequence)) {
            GraphicAnnotation ga = new GraphicAnnotation(ann.getString(Tag.GraphicLayer));
            for (Attributes img : items(ann, Tag.ReferencedImageSequence)) {
                // The frame number defaults to 1 when the item omits it.
                ga.addReferencedImage(img.getString(Tag.ReferencedSOPInstanceUID), img.getInt(Tag.ReferencedFrameNumber, 1));
            }
            for (Attributes g : items(ann, Tag.GraphicObjectSequence)) {
                GraphicObject go = new GraphicObject(g.getString(Tag.GraphicType), g.getFloats(Tag.GraphicData));
                // Only the exact string Y marks a graphic as filled; an absent or any other value
                // means unfilled.
                go.setFilled("Y".equals(g.getString(Tag.GraphicFilled)));
                // If several line style items carry a thickness, each one overwrites the previous,
                // so the last wins.
                for (Attributes style : items(g, Tag.LineStyleSequence)) {
                    float[] thickness = style.getFloats(Tag.LineThickness);
                    if (thickness != null && thickness.length > 0) {
                        go.setLineThickness(thickness[0]);
                    }
                }
                ga.addGraphic(go);
            }
            for (Attributes t : items(ann, Tag.TextObjectSequence)) {
                TextObject to = new TextObject();
                to.setText(t.getString(Tag.UnformattedTextValue));
                float[] anchor = t.getFloats(Tag.AnchorPoint);
                if (anchor != null && anchor.length >= 2) {
                    to.setAnchorX(anchor[0]);
                    to.setAnchorY(anchor[1]);
                }
                // The anchor is visible unless the value is exactly N, so a missing attribute
                // means visible; annotation units default to PIXEL.
                to.setAnchorVisible(!"N".equals(t.getString(Tag.AnchorPointVisibility)));
                to.setAnnotationUnits(t.getString(Tag.AnchorPointAnnotationUnits, "PIXEL"));
                float[] tl = t.getFloats(Tag.BoundingBoxTopLeftHandCorner);
                float[] br = t.getFloats(Tag.BoundingBoxBottomRightHandCorner);
                // The bounding box and its justification are set only when both corners have at
                // least two coordinates; justification then defaults to LEFT.
                if (tl != null && br != null && tl.length >= 2 && br.length >= 2) {
                    to.setBoundingBox(tl[0], tl[1], br[0], br[1]);
                    to.setHorizontalJustification(t.getString(Tag.BoundingBoxTextHorizontalJustification, "LEFT"));
                }
                ga.addText(to);
            }
            ps.addAnnotation(ga);
        }

        log.debug("[PR] PR 로드: layers={}, annotations={}", ps.getLayerCount(), ps.getAnnotationCount());
        return ps;
    }

    /**
     * Wraps a sequence that may be absent as an empty iterable, so every loop above can run
     * without null checks.
     */
    private static Iterable<Attributes> items(Attributes attrs, int tag) {
        Sequence seq = attrs.getSequence(tag);
        return seq != null ? seq : List.of();
    }

    /**
     * sRGB (0xRRGGBB) → DICOM CIELab (L*, a*, b* 각각 0..65535, PS3.3 C.10.7.1.1)
     */
    public static int[] rgbToCieLab(int rgb) {
        // Channels are unpacked from bits 23-16, 15-8 and 7-0, scaled to 0..1 and linearised with
        // the sRGB curve.
        double r = linear(((rgb >> 16) & 0xFF) / 255.0);
        double g = linear(((rgb >> 8) & 0xFF) / 255.0);
        double b = linear((rgb & 0xFF) / 255.0);

        double fx = labF((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / XN);
        double fy = labF((0.2126729 * r + 0.7151522 * g + 0.0721750 * b) / YN);
        double fz = labF((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / ZN);

        double l = 116 * fy - 16;
        double a = 500 * (fx - fy);
        double bb = 200 * (fy - fz);
        // L* 0..100 maps to 0..65535, while a* and b* are shifted by 128 and scaled from 0..255.
        // For example, white 0xFFFFFF gives L* about 100 and a*, b* about 0, so roughly {65535,
        // 32896, 32896}.
        return new int[] {
            clamp(Math.round(l * 65535 / 100)),
            clamp(Math.round((a + 128) * 65535 / 255)),
            clamp(Math.round((bb + 128) * 65535 / 255))
        };
    }

    /**
     * DICOM CIELab (0..65535 세 값) → sRGB (0xRRGGBB)
     */
    static int cieLabToRgb(int[] lab) {
        // Undoes the 16-bit scaling, so 0 gives L* 0 and a* -128, and 65535 gives L* 100 and a*
        // 127.
        double l = lab[0] * 100.0 / 65535;
        double a = lab[1] * 255.0 / 65535 - 128;
        double b = lab[2] * 255.0 / 65535 - 128;

        double fy = (l + 16) / 116;
        double x = XN * labFInv(fy + a / 500);
        double y = YN * labFInv(fy);
        double z = ZN * labFInv(fy - b / 200);

        // XYZ goes to linear RGB, and toByte then applies the sRGB gamma and clamps to 0..255, so
        // out-of-gamut Lab values saturate instead of spilling into the neighbouring channel bits.
        int r = toByte(3.2404542 * x - 1.5371385 * y - 0.4985314 * z);
        int g = toByte(-0.9692660 * x + 1.8760108 * y + 0.0415560 * z);
        int bl = toByte(0.0556434 * x - 0.2040259 * y + 1.0572252 * z);
        return (r << 16) | (g << 8) | bl;
    }

    private static double linear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double labF(double t) {
        // Uses the cube root above the CIE threshold (6/29)^3 and a linear segment below it, which
        // keeps the curve defined and continuous near zero.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    private static double labFInv(double f) {
        // Exact inverse of labF: it cubes above the same threshold and inverts the linear segment
        // below it.
        return f * f * f > 216.0 / 24389 ? f * f * f : (116 * f - 16) * 27 / 24389.0;
    }

    private static int toByte(double linear) {
        // Linear values up to 0.0031308 use the linear segment; above that, the 1/2.4 power curve
        // applies.
        double c = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (int) Math.max(0, Math.min(255, Math.round(c * 255)));
    }

    private static int clamp(long v) {
        // Saturates a rounded long into the DICOM 0..65535 range.
        return (int) Math.max(0, Math.min(65535, v));
    }
}
