package elbelor.dicom.pr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Graphic Annotation.
 * DICOM State의 Graphic Annotation 모듈을 표현
 */
public class GraphicAnnotation {

    private String layerName;
    /**
     * Object lists only ever hold non-null entries, because the add methods drop nulls silently.
     */
    private final List<GraphicObject> graphics = new ArrayList<>();
    private final List<TextObject> texts = new ArrayList<>();
    private final List<String> referencedImages = new ArrayList<>();
    /**
     * Filled only by the two-argument addReferencedImage, so it can hold fewer entries than
     * referencedImages.
     */
    private final List<Integer> referencedFrameNumbers = new ArrayList<>();

    public GraphicAnnotation() {
    }

    public GraphicAnnotation(String layerName) {
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /**
     * Graphic Object 추가
     */
    public void addGraphic(GraphicObject graphic) {
        if (graphic != null) {
            graphics.add(graphic);
        }
    }

    /**
     * Text Object 추가
     */
    public void addText(TextObject text) {
        if (text != null) {
            texts.add(text);
        }
    }

    /**
     * 모든 Graphic Object 가져오기
     */
    public List<GraphicObject> getGraphics() {
        // Read-only view over the live list: later additions show through, and mutation attempts
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(graphics);
    }

    /**
     * 모든 Text Object 가져오기
     */
    public List<TextObject> getTexts() {
        return Collections.unmodifiableList(texts);
    }

    /**
     * 참조된 이미지 UID 추가
     */
    public void addReferencedImage(String sopInstanceUID) {
        // Null and empty UIDs are ignored; duplicates are kept.
        if (sopInstanceUID != null && !sopInstanceUID.isEmpty()) {
            referencedImages.add(sopInstanceUID);
        }
    }

    /**
     * 참조된 이미지 UID 추가 (프레임 번호 포함)
     */
    public void addReferencedImage(String sopInstanceUID, int frameNumber) {
        if (sopInstanceUID != null && !sopInstanceUID.isEmpty()) {
            // Both lists grow together here, or neither does when the UID is null or empty.
            referencedImages.add(sopInstanceUID);
            referencedFrameNumbers.add(frameNumber);
        }
    }

    public List<String> getReferencedImages() {
        return Collections.unmodifiableList(referencedImages);
    }

    public List<Integer> getReferencedFrameNumbers() {
        return Collections.unmodifiableList(referencedFrameNumbers);
    }

    /**
     * Graphic Object(POLYGON, POLYLINE, RECTANGLE 등) 개수 가져오기
     */
    public int getGraphicCount() {
        return graphics.size();
    }

    /**
     * Text Object 개수 가져오기
     */
    public int getTextCount() {
        return texts.size();
    }

    /**
     * 전체 Graphic/Text Object 개수 가져오기
     */
    public int getTotalObjectCount() {
        return graphics.size() + texts.size();
    }

    /**
     * 모든 Graphic 및 Text Object 지우기
     */
    public void clear() {
        // Referenced images and frame numbers are left in place.
        graphics.clear();
        texts.clear();
    }

    /**
     * 특정 타입의 Graphic Object 찾기
     */
    public List<GraphicObject> getGraphicsByType(String graphicType) {
        // Returns a new list the caller may modify. A null graphicType throws NullPointerException
        // once any graphic exists; graphics with a null type never match.
        List<GraphicObject> filtered = new ArrayList<>();
        for (GraphicObject graphic : graphics) {
            if (graphicType.equals(graphic.getGraphicType())) {
                filtered.add(graphic);
            }
        }
        return filtered;
    }

    /**
     * Annotation이 비어있는지 확인 (graphics와 texts가 모두 없음)
     */
    public boolean isEmpty() {
        // Referenced images do not count, so an annotation holding only references is still empty.
        return graphics.isEmpty() && texts.isEmpty();
    }

    @Override
    public String toString() {
        return String.format("GraphicAnnotation{layer='%s', graphics=%d, texts=%d, refs=%d}",
                layerName, graphics.size(), texts.size(), referencedImages.size());
    }
}
