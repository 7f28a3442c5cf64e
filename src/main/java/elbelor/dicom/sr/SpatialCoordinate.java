package elbelor.dicom.sr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spatial coordinate data.
 *
 * <p>A class for DICOM SR spatial coordinates (SCOORD, SCOORD3D).
 * This is a standalone class that does not depend on external libraries.</p>
 */
public class SpatialCoordinate {

    /** True if 3D coordinate (SCOORD3D), false for 2D (SCOORD). */
    private boolean is3D;

    /** Graphic type (POINT, POLYLINE, POLYGON, CIRCLE, ELLIPSE). */
    private String graphicType;

    /** Graphic data (coordinate pairs or triplets). */
    private float[] graphicData;

    /** Frame of Reference UID (required for SCOORD3D). */
    private String frameOfReferenceUID;

    /** Referenced image. */
    private ImageReference referencedImage;

    /** Fiducial UID (for correlating SCOORD with SCOORD3D). */
    private String fiducialUID;

    /**
     * Create an empty SpatialCoordinate.
     */
    public SpatialCoordinate() {
    }

    /**
     * Create a 2D SpatialCoordinate.
     *
     * @param graphicType the graphic type (POINT, POLYLINE, POLYGON, CIRCLE, ELLIPSE)
     * @param graphicData the coordinate data (x1,y1,x2,y2,...)
     */
    public SpatialCoordinate(String graphicType, float[] graphicData) {
        // The 2D form leaves frameOfReferenceUID null. The array is stored as given, not copied,
        // so later changes made by the caller show through here.
        this.is3D = false;
        this.graphicType = graphicType;
        this.graphicData = graphicData;
    }

    /**
     * Create a 3D SpatialCoordinate.
     *
     * @param graphicType the graphic type
     * @param graphicData the coordinate data (x1,y1,z1,x2,y2,z2,...)
     * @param frameOfReferenceUID the Frame of Reference UID
     */
    public SpatialCoordinate(String graphicType, float[] graphicData, String frameOfReferenceUID) {
        // Setting the 3D flag makes every later point count, center and point lookup step through
        // the data in triplets instead of pairs.
        this.is3D = true;
        this.graphicType = graphicType;
        this.graphicData = graphicData;
        this.frameOfReferenceUID = frameOfReferenceUID;
    }

    /**
     * Check if this is a 3D coordinate.
     *
     * @return true for SCOORD3D
     */
    public boolean is3D() {
        return is3D;
    }

    /**
     * Set the 3D flag.
     *
     * @param is3D true for 3D coordinate
     */
    public void set3D(boolean is3D) {
        // This only changes how the existing floats group into points. The data is not reshaped,
        // so 6 floats read as 3 points in 2D and 2 points in 3D.
        this.is3D = is3D;
    }

    /**
     * Get the graphic type.
     *
     * @return graphic type (POINT, POLYLINE, POLYGON, CIRCLE, ELLIPSE)
     */
    public String getGraphicType() {
        return graphicType;
    }

    /**
     * Set the graphic type.
     *
     * @param graphicType the graphic type
     */
    public void setGraphicType(String graphicType) {
        this.graphicType = graphicType;
    }

    /**
     * Get the graphic data.
     *
     * @return coordinate data array
     */
    public float[] getGraphicData() {
        // Returns the stored array itself. Writing into it changes this coordinate, including its
        // equals and hashCode results.
        return graphicData;
    }

    /**
     * Set the graphic data.
     *
     * @param graphicData the coordinate data
     */
    public void setGraphicData(float[] graphicData) {
        this.graphicData = graphicData;
    }

    /**
     * Get the Frame of Reference UID.
     *
     * @return frame of reference UID
     */
    public String getFrameOfReferenceUID() {
        return frameOfReferenceUID;
    }

    /**
     * Set the Frame of Reference UID.
     *
     * @param frameOfReferenceUID the frame of reference UID
     */
    public void setFrameOfReferenceUID(String frameOfReferenceUID) {
        this.frameOfReferenceUID = frameOfReferenceUID;
    }

    /**
     * Get the referenced image.
     *
     * @return image reference
     */
    public ImageReference getReferencedImage() {
        return referencedImage;
    }

    /**
     * Set the referenced image.
     *
     * @param referencedImage the image reference
     */
    public void setReferencedImage(ImageReference referencedImage) {
        this.referencedImage = referencedImage;
    }

    /**
     * Get the fiducial UID.
     *
     * @return fiducial UID
     */
    public String getFiducialUID() {
        return fiducialUID;
    }

    /**
     * Set the fiducial UID.
     *
     * @param fiducialUID the fiducial UID
     */
    public void setFiducialUID(String fiducialUID) {
        this.fiducialUID = fiducialUID;
    }

    /**
     * Get the number of points in this coordinate.
     *
     * @return the point count
     */
    public int getPointCount() {
        if (graphicData == null) {
            return 0;
        }
        // Trailing values that do not complete a point are dropped. For example, 7 floats give 3
        // points in 2D and 2 points in 3D.
        return is3D ? graphicData.length / 3 : graphicData.length / 2;
    }

    /**
     * Check if this coordinate is valid (has graphic type and data).
     *
     * @return true if valid
     */
    public boolean isValid() {
        // Requires a non-empty type and at least two floats. The data length is not compared with
        // what the graphic type would need.
        return graphicType != null && !graphicType.isEmpty()
                && graphicData != null && graphicData.length >= 2;
    }

    /**
     * Check if this is a POINT graphic.
     *
     * @return true if POINT
     */
    public boolean isPoint() {
        // The type checks ignore case, so "point" also matches. A null type matches none of them.
        return "POINT".equalsIgnoreCase(graphicType);
    }

    /**
     * Check if this is a POLYLINE graphic.
     *
     * @return true if POLYLINE
     */
    public boolean isPolyline() {
        return "POLYLINE".equalsIgnoreCase(graphicType);
    }

    /**
     * Check if this is a POLYGON graphic.
     *
     * @return true if POLYGON
     */
    public boolean isPolygon() {
        return "POLYGON".equalsIgnoreCase(graphicType);
    }

    /**
     * Check if this is a CIRCLE graphic.
     *
     * @return true if CIRCLE
     */
    public boolean isCircle() {
        return "CIRCLE".equalsIgnoreCase(graphicType);
    }

    /**
     * Check if this is an ELLIPSE graphic.
     *
     * @return true if ELLIPSE
     */
    public boolean isEllipse() {
        return "ELLIPSE".equalsIgnoreCase(graphicType);
    }

    /**
     * Get the center coordinate of this shape.
     *
     * @return float array of x, y (and z for 3D)
     */
    public float[] getCenter() {
        // Returns null when there is not even one x,y pair.
        if (graphicData == null || graphicData.length < 2) {
            return null;
        }

        // A circle's first point is its center: createCircle(10, 20, 4) gives {10,20}. Other
        // shapes give the mean of all listed points.
        if (isCircle()) {
            return getPoint(0);
        }
        if (is3D) {
            float sumX = 0, sumY = 0, sumZ = 0;
            int count = graphicData.length / 3;
            for (int i = 0; i < count * 3; i += 3) {
                sumX += graphicData[i];
                sumY += graphicData[i + 1];
                sumZ += graphicData[i + 2];
            }
            return new float[] { sumX / count, sumY / count, sumZ / count };
        } else {
            float sumX = 0, sumY = 0;
            int count = graphicData.length / 2;
            for (int i = 0; i < count * 2; i += 2) {
                sumX += graphicData[i];
                sumY += graphicData[i + 1];
            }
            return new float[] { sumX / count, sumY / count };
        }
    }

    /**
     * Get a specific point from the graphic data.
     *
     * @param index the point index (0-based)
     * @return float array of x, y (and z for 3D), or null if index out of range
     */
    public float[] getPoint(int index) {
        if (graphicData == null) {
            return null;
        }

        if (is3D) {
            int offset = index * 3;
            // An index past the data yields null. For example, 2D data of 6 floats serves indexes
            // 0 to 2, and index 3 gives offset 6, so it returns null.
            if (offset + 2 >= graphicData.length) {
                return null;
            }
            return new float[] { graphicData[offset], graphicData[offset + 1], graphicData[offset + 2] };
        } else {
            int offset = index * 2;
            if (offset + 1 >= graphicData.length) {
                return null;
            }
            return new float[] { graphicData[offset], graphicData[offset + 1] };
        }
    }

    /**
     * Convert the 2D graphic data to a List of Double values.
     *
     * @return list of coordinate values, empty for 3D or missing data
     */
    public List<Double> toDoubleList() {
        // Always returns a new list. 3D coordinates yield an empty list even when data is present.
        if (graphicData == null || is3D) {
            return new ArrayList<>();
        }

        List<Double> result = new ArrayList<>(graphicData.length);
        for (float v : graphicData) {
            result.add((double) v);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("SpatialCoordinate{type=%s, %s, points=%d}",
                graphicType, is3D ? "3D" : "2D", getPointCount());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SpatialCoordinate that = (SpatialCoordinate) o;
        if (is3D != that.is3D) return false;
        // Equality uses only the 3D flag, the type and the data contents. The type is compared
        // case-sensitively here, unlike the isX checks. Frame of reference, referenced image and
        // fiducial UID are ignored.
        if (graphicType != null ? !graphicType.equals(that.graphicType) : that.graphicType != null) return false;
        return Arrays.equals(graphicData, that.graphicData);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal objects hash alike.
        int result = is3D ? 1 : 0;
        result = 31 * result + (graphicType != null ? graphicType.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(graphicData);
        return result;
    }

    /**
     * Create a SpatialCoordinate representing a point.
     *
     * @param x the x coordinate
     * @param y the y coordinate
     * @return the SpatialCoordinate
     */
    public static SpatialCoordinate createPoint(float x, float y) {
        return new SpatialCoordinate("POINT", new float[] { x, y });
    }

    /**
     * Create a SpatialCoordinate representing a polygon.
     *
     * @param points the polygon vertices (x1,y1,x2,y2,...)
     * @return the SpatialCoordinate
     */
    public static SpatialCoordinate createPolygon(float[] points) {
        // The points array is kept by reference, not copied.
        return new SpatialCoordinate("POLYGON", points);
    }

    /**
     * Create a SpatialCoordinate representing a circle.
     *
     * @param centerX the center x coordinate
     * @param centerY the center y coordinate
     * @param radius the radius
     * @return the SpatialCoordinate
     */
    public static SpatialCoordinate createCircle(float centerX, float centerY, float radius) {
        // Circle: center point, then point on circumference
        return new SpatialCoordinate("CIRCLE", new float[] { centerX, centerY, centerX + radius, centerY });
    }

}
