/*
 * Holds the parsed contents of a DICOM presentation state in memory: identifying UIDs and labels,
 * patient and study references, graphic layers, annotations, referenced images keyed by series
 * UID, and the displayed area. Callers fill it through the setters and add methods, then read it
 * back through getters, lookups and counts. The list and map getters hand out read-only views over
 * the same collections, so later additions show through them. Annotations are tied to layers only
 * by matching layer name strings. The graphic and text totals are summed from the annotations on
 * every call.
 */
package elbelor.dicom.pr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表示 DICOM 演示状态（Presentation State）对象
 */
public class PresentationState {

    // DICOM 基本信息
    private String sopInstanceUID;
    private String sopClassUID;
    private String contentLabel;
    private String contentDescription;
    private String creationDate;
    private String creationTime;
    private String contentCreatorName;

    // 患者信息
    private String patientId;
    private String patientName;

    // 引用的研究/系列信息
    private String studyInstanceUID;
    private String seriesInstanceUID;

    // 图形层列表
    private final List<GraphicLayer> layers = new ArrayList<>();

    // 图形标注列表
    private final List<GraphicAnnotation> annotations = new ArrayList<>();

    // 引用的图像 SOP Instance UIDs
    private final Map<String, List<String>> referencedImages = new HashMap<>();

    // 显示区域（displayed area）
    private int[] displayedAreaTLHC;    // Top Left Hand Corner
    private int[] displayedAreaBRHC;    // Bottom Right Hand Corner
    private String presentationSizeMode; // SCALE TO FIT, TRUE SIZE, MAGNIFY

    /**
     * 构造函数
     */
    public PresentationState() {
    }

    // ==================== 基本信息访问 ====================

    public String getSopInstanceUID() {
        return sopInstanceUID;
    }

    public void setSopInstanceUID(String sopInstanceUID) {
        this.sopInstanceUID = sopInstanceUID;
    }

    public String getSopClassUID() {
        return sopClassUID;
    }

    public void setSopClassUID(String sopClassUID) {
        this.sopClassUID = sopClassUID;
    }

    public String getContentLabel() {
        return contentLabel;
    }

    public void setContentLabel(String contentLabel) {
        this.contentLabel = contentLabel;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public String getContentCreatorName() {
        return contentCreatorName;
    }

    public void setContentCreatorName(String contentCreatorName) {
        this.contentCreatorName = contentCreatorName;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getStudyInstanceUID() {
        return studyInstanceUID;
    }

    public void setStudyInstanceUID(String studyInstanceUID) {
        this.studyInstanceUID = studyInstanceUID;
    }

    public String getSeriesInstanceUID() {
        return seriesInstanceUID;
    }

    public void setSeriesInstanceUID(String seriesInstanceUID) {
        this.seriesInstanceUID = seriesInstanceUID;
    }

    // ==================== 图形层管理 ====================

    /**
     * 添加图形层
     *
     * @param layer 图形层
     */
    public void addLayer(GraphicLayer layer) {
        if (layer != null) {
            layers.add(layer);
        }
    }

    /**
     * 获取所有图形层
     *
     * @return 图形层列表（不可变）
     */
    public List<GraphicLayer> getLayers() {
        // Read-only view over the live list, not a copy: callers cannot modify it, but they do see
        // layers added later.
        return Collections.unmodifiableList(layers);
    }

    /**
     * 根据名称获取图形层
     *
     * @param name 层名称
     * @return 图形层，未找到返回 null
     */
    public GraphicLayer getLayerByName(String name) {
        // Linear scan that returns the first layer whose name matches, so with duplicate names the
        // earliest one wins. name must be non-null because equals is called on it, while a layer
        // with a null name simply never matches.
        for (GraphicLayer layer : layers) {
            if (name.equals(layer.getName())) {
                return layer;
            }
        }
        return null;
    }

    /**
     * 获取图形层数量
     *
     * @return 层数量
     */
    public int getLayerCount() {
        return layers.size();
    }

    // ==================== 图形标注管理 ====================

    /**
     * 添加图形标注
     *
     * @param annotation 图形标注
     */
    public void addAnnotation(GraphicAnnotation annotation) {
        if (annotation != null) {
            annotations.add(annotation);
        }
    }

    /**
     * 获取所有图形标注
     *
     * @return 标注列表（不可变）
     */
    public List<GraphicAnnotation> getAnnotations() {
        return Collections.unmodifiableList(annotations);
    }

    /**
     * 根据层名称获取标注
     *
     * @param layerName 层名称
     * @return 该层的所有标注
     */
    public List<GraphicAnnotation> getAnnotationsByLayer(String layerName) {
        // Builds a fresh list on each call and keeps annotation order. layerName must be non-null
        // for the same reason as in getLayerByName. No match yields an empty list, never null.
        List<GraphicAnnotation> result = new ArrayList<>();
        for (GraphicAnnotation ann : annotations) {
            if (layerName.equals(ann.getLayerName())) {
                result.add(ann);
            }
        }
        return result;
    }

    /**
     * 获取标注数量
     *
     * @return 标注数量
     */
    public int getAnnotationCount() {
        return annotations.size();
    }

    /**
     * 获取总图形数量
     *
     * @return 所有标注中图形的总数
     */
    public int getTotalGraphicCount() {
        // Recomputed on every call by summing each annotation's graphic count; for example,
        // annotations holding 2 and 3 graphics give 5.
        int count = 0;
        for (GraphicAnnotation ann : annotations) {
            count += ann.getGraphicCount();
        }
        return count;
    }

    /**
     * 获取总文本数量
     *
     * @return 所有标注中文本的总数
     */
    public int getTotalTextCount() {
        // Same summation as getTotalGraphicCount, but over text counts.
        int count = 0;
        for (GraphicAnnotation ann : annotations) {
            count += ann.getTextCount();
        }
        return count;
    }

    // ==================== 引用图像管理 ====================

    /**
     * 添加引用的图像
     *
     * @param seriesUID 序列 UID
     * @param sopInstanceUID 图像 SOP Instance UID
     */
    public void addReferencedImage(String seriesUID, String sopInstanceUID) {
        // computeIfAbsent creates a series list on first use, so two images under series A and one
        // under B give two keys and a total of three. UIDs are not checked for null or empty here.
        referencedImages.computeIfAbsent(seriesUID, k -> new ArrayList<>()).add(sopInstanceUID);
    }

    /**
     * 获取所有引用的图像
     *
     * @return 序列 UID -> 图像 UID 列表的映射（不可变）
     */
    public Map<String, List<String>> getReferencedImages() {
        // The wrapper covers only the map, so the value lists it returns are the internal lists
        // themselves.
        return Collections.unmodifiableMap(referencedImages);
    }

    /**
     * 根据序列 UID 获取引用的图像
     *
     * @param seriesUID 序列 UID
     * @return 图像 UID 列表
     */
    public List<String> getReferencedImagesBySeriesUID(String seriesUID) {
        List<String> images = referencedImages.get(seriesUID);
        // An unknown series yields an empty immutable list rather than null.
        return images != null ? Collections.unmodifiableList(images) : Collections.emptyList();
    }

    /**
     * 获取引用的序列数量
     *
     * @return 序列数量
     */
    public int getReferencedSeriesCount() {
        // Counts series keys, not images.
        return referencedImages.size();
    }

    /**
     * 获取总引用图像数量
     *
     * @return 所有序列中图像的总数
     */
    public int getTotalReferencedImageCount() {
        int count = 0;
        for (List<String> images : referencedImages.values()) {
            count += images.size();
        }
        return count;
    }

    // ==================== 显示区域管理 ====================

    public int[] getDisplayedAreaTLHC() {
        return displayedAreaTLHC;
    }

    public void setDisplayedAreaTLHC(int[] displayedAreaTLHC) {
        this.displayedAreaTLHC = displayedAreaTLHC;
    }

    public int[] getDisplayedAreaBRHC() {
        return displayedAreaBRHC;
    }

    public void setDisplayedAreaBRHC(int[] displayedAreaBRHC) {
        this.displayedAreaBRHC = displayedAreaBRHC;
    }

    public String getPresentationSizeMode() {
        return presentationSizeMode;
    }

    public void setPresentationSizeMode(String presentationSizeMode) {
        this.presentationSizeMode = presentationSizeMode;
    }

    // ==================== 实用方法 ====================

    /**
     * 检查是否为灰度演示状态
     *
     * @return 如果是 GrayscaleSoftcopyPS 返回 true
     */
    public boolean isGrayscaleSoftcopyPS() {
        // Compares against a fixed SOP class UID string; equals is called on the literal, so a
        // null sopClassUID gives false instead of throwing.
        return "1.2.840.10008.5.1.4.1.1.11.1".equals(sopClassUID);
    }

    /**
     * 检查是否为彩色演示状态
     *
     * @return 如果是 ColorSoftcopyPS 返回 true
     */
    public boolean isColorSoftcopyPS() {
        // Same check as isGrayscaleSoftcopyPS, against the other fixed UID.
        return "1.2.840.10008.5.1.4.1.1.11.2".equals(sopClassUID);
    }

    /**
     * 检查是否为空（没有标注）
     *
     * @return 如果没有标注返回 true
     */
    public boolean isEmpty() {
        // Looks only at annotations; layers and referenced images do not affect the result.
        return annotations.isEmpty();
    }

    /**
     * 检查是否引用了指定的图像
     *
     * @param sopInstanceUID 图像 SOP Instance UID
     * @return 如果引用了该图像返回 true
     */
    public boolean referencesImage(String sopInstanceUID) {
        // This check comes before the empty-map rule, so a null or empty UID is false even when
        // the state counts as referencing every image.
        if (sopInstanceUID == null || sopInstanceUID.isEmpty()) {
            return false;
        }

        // 没有指定引用图像时，视为引用所有图像
        if (referencedImages.isEmpty()) {
            return true;
        }

        // 检查是否在引用列表中
        for (List<String> images : referencedImages.values()) {
            if (images.contains(sopInstanceUID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取所有引用图像的 UID
     *
     * @return 所有图像 UID 的列表
     */
    public List<String> getAllReferencedImageUIDs() {
        // Flattens the series lists into one new list in map iteration order, which HashMap does
        // not fix; duplicates stay.
        List<String> allUIDs = new ArrayList<>();
        for (List<String> images : referencedImages.values()) {
            allUIDs.addAll(images);
        }
        return allUIDs;
    }

    @Override
    public String toString() {
        // Only the last 12 characters of the UID are shown. A 30-character UID starts the
        // substring at index 18, and a shorter UID is shown whole because Math.max clamps the
        // start at 0. The graphic, text and reference counts are recomputed here.
        return String.format(
            "PresentationState{uid='%s', label='%s', layers=%d, annotations=%d, graphics=%d, texts=%d, refs=%d}",
            sopInstanceUID != null ? sopInstanceUID.substring(Math.max(0, sopInstanceUID.length() - 12)) : "null",
            contentLabel,
            layers.size(),
            annotations.size(),
            getTotalGraphicCount(),
            getTotalTextCount(),
            getTotalReferencedImageCount()
        );
    }
}
