/*
 * Immutable value holding one Graphic Layer Sequence item: its name, order, description and a
 * packed RGB display colour, which the loader derives from the item's CIELab value.
 */
package elbelor.dicom.pr;

/**
 * Presentation State 의 그래픽 레이어 (Graphic Layer Sequence 항목 하나)
 */
public class GraphicLayer {

    private final String name;
    private final int order;
    /** 권장 표시 색상, packed RGB (0xRRGGBB) */
    private final int color;
    private final String description;

    public GraphicLayer(String name, int order, int color, String description) {
        this.name = name;
        this.order = order;
        this.color = color;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // The colour prints as six uppercase hex digits with zero padding, so 0x00FF00 shows as
        // #00FF00; the description is left out.
        return String.format("GraphicLayer{name='%s', order=%d, color=#%06X}", name, order, color);
    }
}
