package elbelor.vtk.rendering;

/**
 * Rendering quality levels for Level of Detail (LOD) management.
 * <p>
 * Each level defines specific parameters for {@code vtkAbstractVolumeMapper}
 * to control the balance between rendering speed and visual quality.
 */
public enum RenderQuality {

    /**
     * Interactive quality for smooth camera manipulation.
     */
    INTERACTIVE(4.0, 3.0, 0.5),

    /**
     * Preview quality for faster feedback.
     */
    PREVIEW(2.0, 2.0, 0.75),

    /**
     * Full quality for final rendering.
     */
    FINAL(1.0, 1.0, 1.0);

    /**
     * Constructor order is (imageSampleDistance, sampleDistance, opacityUnitDistance), so each
     * constant's three arguments map to these fields in that order.
     */
    private final double imageSampleDistance;
    /**
     * Takes 3.0, 2.0 and 1.0 from INTERACTIVE to FINAL, so a FINAL ray steps three times as finely
     * as an INTERACTIVE one.
     */
    private final double sampleDistance;
    private final double opacityUnitDistance;

    /**
     * Create a rendering quality level.
     *
     * @param imageSampleDistance the image sample distance
     * @param sampleDistance the ray sample distance
     * @param opacityUnitDistance the opacity unit distance
     */
    RenderQuality(double imageSampleDistance, double sampleDistance, double opacityUnitDistance) {
        this.imageSampleDistance = imageSampleDistance;
        this.sampleDistance = sampleDistance;
        this.opacityUnitDistance = opacityUnitDistance;
    }

    /**
     * Get the image sample distance for this quality level.
     *
     * @return the image sample distance
     */
    public double getImageSampleDistance() {
        return imageSampleDistance;
    }

    /**
     * Get the ray sample distance for this quality level.
     *
     * @return the sample distance
     */
    public double getSampleDistance() {
        return sampleDistance;
    }

    /**
     * Get the opacity unit distance for this quality level.
     *
     * @return the opacity unit distance
     */
    public double getOpacityUnitDistance() {
        return opacityUnitDistance;
    }

}
