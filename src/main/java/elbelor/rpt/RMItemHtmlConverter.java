/*
 * Turns an RMItem tree into one HTML fragment by recursive dispatch. convertToHtml drops null,
 * hidden and deleted items, then routes on itemType to a per-type converter. Most converters hand
 * their children back to convertToHtml, so nesting follows the tree; the table converters lay
 * children out as label/value cells instead. Every image goes through encodeImageToBase64, which
 * first downscales via resizeForReport, so pictures are embedded as data URIs rather than linked.
 * The two constructor flags are read by the CONTEXT and CONTAINER paths, and both converters keep
 * no other state between calls.
 */
package elbelor.rpt;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.geometry.Pos;

import javax.imageio.ImageIO;

import elbelor.cmn.DicomImage;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMItem 트리를 HTML로 순회 변환한다.
 */
public class RMItemHtmlConverter {

    private static final Logger log = LoggerFactory.getLogger(RMItemHtmlConverter.class);

    /**
     * Pixels per indent level; an item whose totalIndent() is 3 gets margin-left:15px, and an
     * indent of 0 emits no margin at all.
     */
    private static final int INDENT_PX = 5;
    private static final int BLANK_HEIGHT_PX = 10;
    /**
     * Used as max-width for a lone CONTEXT image and for IMAGE and BREASTIMAGE items; images
     * inside the two-column grid use width:100% instead.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 272;

    /**
     * Passed only to isValid in the CONTEXT and CONTAINER paths; LABEL ignores it and always drops
     * empty text.
     */
    private final boolean showEmptyString;
    /**
     * Only gates images attached to CONTEXT items; IMAGE and BREASTIMAGE items render their images
     * whatever this is set to.
     */
    private final boolean showImages;

    public RMItemHtmlConverter(boolean showEmptyString, boolean showImages) {
        this.showEmptyString = showEmptyString;
        this.showImages = showImages;
    }

    public RMItemHtmlConverter(boolean showEmptyString) {
        // Images are shown by default when only the empty-string flag is given.
        this(showEmptyString, true);
    }

    /**
     * 단일 RMItem 및 그 하위 트리를 HTML 문자열로 변환한다.
     */
    public String convertToHtml(RMItem item) {
        // Returning "" here suppresses a hidden or deleted item's whole subtree, because children
        // are reached only through their parent's converter.
        if (item == null) return "";
        if (!item.visible.get()) return "";
        if (item.isDeleted()) return "";

        RMItem.Type type = item.itemType.get();

        // Each converter that visits children calls back into this method, so recursion depth
        // equals tree depth and every child gets the same null, visibility and deletion checks.
        switch (type) {
            case LABEL:
                return convertLabel(item);

            case CONTEXT:
                return convertContext(item);

            case CONTAINER:
                return convertContainer(item);

            case TABLE_COL4:
                return convertTableCol4(item);

            case COLUMN_2:
                return convertColumn2(item);

            case IMAGE:
                return convertImage(item);

            case BREASTIMAGE:
                return convertBreastImage(item);

            case BLANK:
                return convertBlank(item);

            // An unhandled type yields nothing, and its children are skipped with it.
            default:
                log.debug("[Report] 알 수 없는 RMItem 타입: {}", type);
                return "";
        }
    }

    /**
     * LABEL 항목을 HTML로 변환한다.
     * 자식 항목은 별도의 {@code <p>}로 렌더링된다.
     */
    private String convertLabel(RMItem item) {
        String text = item.getText();
        // This returns before children are visited, so a LABEL with empty text also hides
        // everything beneath it.
        if (text.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        int indentPx = item.totalIndent() * INDENT_PX;

        sb.append("<p class=\"label\" style=\"font-weight:bold;");
        if (indentPx > 0) {
            sb.append("margin-left:").append(indentPx).append("px;");
        }
        appendAlignStyle(sb, item);
        sb.append("\">");
        // Escaping keeps characters such as < or & in report text from being read as markup.
        sb.append(StringEscapeUtils.escapeHtml4(text));
        sb.append("</p>\n");

        if (item.hasChild()) {
            for (RMItem child : item.children) {
                sb.append(convertToHtml(child));
            }
        }

        return sb.toString();
    }

    /**
     * CONTEXT 항목을 HTML로 변환한다.
     * LABEL과 달리 bold를 적용하지 않으며, 이미지가 있으면 텍스트 위에 렌더링한다.
     */
    private String convertContext(RMItem item) {
        if (!item.isValid(showEmptyString)) return "";

        StringBuilder sb = new StringBuilder();

        List<DicomImage> images = item.getImages();
        // Images are placed before the paragraph, so they appear above the item's text.
        if (showImages && images != null && !images.isEmpty()) {
            sb.append(renderImagesAsHtml(images));
        }

        String text = item.getText();
        // Unlike LABEL, empty text only skips the paragraph; images and children still render.
        if (!text.isEmpty()) {
            int indentPx = item.totalIndent() * INDENT_PX;
            sb.append("<p style=\"");
            if (indentPx > 0) {
                sb.append("margin-left:").append(indentPx).append("px;");
            }
            appendAlignStyle(sb, item);
            sb.append("\">");
            sb.append(StringEscapeUtils.escapeHtml4(text));
            sb.append("</p>\n");
        }

        if (item.hasChild()) {
            for (RMItem child : item.children) {
                sb.append(convertToHtml(child));
            }
        }

        return sb.toString();
    }

    /**
     * RMItem에 포함된 이미지 리스트를 HTML {@code <img>} 태그로 렌더링한다.
     * 이미지가 1장이면 단일 {@code <img>}, 2장 이상이면 2열 table 그리드로 배치한다.
     */
    private String renderImagesAsHtml(List<DicomImage> images) {
        // Failed encodes are dropped before layout, so the grid is sized by successful images:
        // three inputs with one null BufferedImage give two URIs and a single grid row.
        List<String> dataUris = new ArrayList<>();
        for (DicomImage img : images) {
            String dataUri = encodeImageToBase64(img.getBufferedImage());
            if (!dataUri.isEmpty()) dataUris.add(dataUri);
        }
        if (dataUris.isEmpty()) {
            log.debug("[Report] renderImagesAsHtml: 인코딩된 이미지 없음 (입력 {}장)", images.size());
            return "";
        }

        log.debug("[Report] renderImagesAsHtml: {}장 이미지 렌더링 (입력 {}장)", dataUris.size(), images.size());

        StringBuilder sb = new StringBuilder();
        if (dataUris.size() == 1) {
            sb.append("<img src=\"").append(dataUris.get(0))
              .append("\" style=\"display:block;max-width:").append(DEFAULT_IMAGE_WIDTH)
              .append("px;margin:4px 0;\"/>\n");
        } else {
            // 2열 table 그리드. 셀 폭 50% 고정.
            sb.append("<table style=\"width:100%;border-collapse:collapse;table-layout:fixed;\">\n");
            // Steps two URIs per row; five URIs give rows at i=0, 2 and 4, and the last row takes
            // the else branch below.
            for (int i = 0; i < dataUris.size(); i += 2) {
                sb.append("<tr>\n");

                sb.append("<td style=\"width:50%;padding:2px;vertical-align:top;\">");
                sb.append("<img src=\"").append(dataUris.get(i))
                  .append("\" style=\"display:block;width:100%;max-width:none;margin:0;\"/>");
                sb.append("</td>\n");

                if (i + 1 < dataUris.size()) {
                    sb.append("<td style=\"width:50%;padding:2px;vertical-align:top;\">");
                    sb.append("<img src=\"").append(dataUris.get(i + 1))
                      .append("\" style=\"display:block;width:100%;max-width:none;margin:0;\"/>");
                    sb.append("</td>\n");
                } else {
                    // A placeholder cell keeps the final row at two columns so the fixed 50%
                    // layout does not stretch the odd image.
                    sb.append("<td></td>\n");
                }

                sb.append("</tr>\n");
            }
            sb.append("</table>\n");
        }
        return sb.toString();
    }

    private String convertContainer(RMItem item) {
        // A container with no children emits nothing at all rather than an empty div.
        if (!item.isValid(showEmptyString, true) || !item.hasChild()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"container\">\n");
        for (RMItem child : item.children) {
            sb.append(convertToHtml(child));
        }
        sb.append("</div>\n");
        return sb.toString();
    }

    /**
     * TABLE_COL4 항목을 4열 HTML table로 변환한다.
     * 각 행은 [라벨][값][라벨][값] 구조이며, 자식이 4의 배수가 아니어도 주어진 만큼만 렌더링한다.
     * 이미지 및 CONTEXT 자식은 셀 내부에 렌더링한다.
     */
    private String convertTableCol4(RMItem item) {
        if (!item.hasChild()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"col4\" style=\"width:100%;border-collapse:collapse;\">\n");

        List<RMItem> children = item.children;
        int idx = 0;
        // idx advances independently of col, so children fill cells left to right across rows; six
        // children give one full row, then children 4 and 5 in columns 0 and 1 followed by two
        // blank cells.
        while (idx < children.size()) {
            sb.append("<tr>\n");
            for (int col = 0; col < 4; col++) {
                if (idx < children.size()) {
                    RMItem child = children.get(idx);
                    // A hidden child still consumes its cell as a blank, so the label/value
                    // positions of the children after it do not shift.
                    if (!child.visible.get()) {
                        sb.append("  <td style=\"padding:2px 4px;\"></td>\n");
                        idx++;
                        continue;
                    }

                    String cellContent;
                    RMItem.Type childType = child.itemType.get();
                    // These types go through convertToHtml, so their own checks apply and they
                    // render as markup; any other type contributes only its escaped text, and its
                    // children are not rendered in the cell.
                    if (childType == RMItem.Type.IMAGE || childType == RMItem.Type.BREASTIMAGE
                            || childType == RMItem.Type.CONTEXT) {
                        cellContent = convertToHtml(child);
                    } else {
                        cellContent = StringEscapeUtils.escapeHtml4(child.getText());
                    }

                    // 라벨 셀(0,2열)은 bold, 값 셀(1,3열)은 일반
                    boolean isLabel = (col % 2 == 0);
                    // Bold is chosen by column position, not by the child's type, so whatever
                    // lands in column 0 or 2 is styled as a label.
                    String style = isLabel
                            ? "font-weight:bold;white-space:nowrap;padding:2px 4px;"
                            : "padding:2px 4px;";

                    sb.append("  <td style=\"").append(style).append("\">")
                      .append(cellContent)
                      .append("</td>\n");
                    idx++;
                } else {
                    // 열 부족 시 빈 셀
                    sb.append("  <td style=\"padding:2px 4px;\"></td>\n");
                }
            }
            sb.append("</tr>\n");
        }

        sb.append("</table>\n");
        return sb.toString();
    }

    /**
     * COLUMN_2 항목을 2열 HTML table로 변환한다.
     * 각 행은 [라벨][값] 구조이며, 자식이 2의 배수가 아니어도 주어진 만큼만 렌더링한다.
     */
    private String convertColumn2(RMItem item) {
        if (!item.hasChild()) return "";

        StringBuilder sb = new StringBuilder();
        sb.append("<table class=\"col2\" style=\"width:100%;border-collapse:collapse;\">\n");

        List<RMItem> children = item.children;
        int idx = 0;
        // Same filling rule as the four-column table, two cells per row; three children give a
        // full row and then one child beside a blank cell.
        while (idx < children.size()) {
            sb.append("<tr>\n");
            for (int col = 0; col < 2; col++) {
                if (idx < children.size()) {
                    RMItem child = children.get(idx);
                    if (!child.visible.get()) {
                        sb.append("  <td style=\"padding:2px 4px;\"></td>\n");
                        idx++;
                        continue;
                    }

                    String cellContent;
                    RMItem.Type childType = child.itemType.get();
                    if (childType == RMItem.Type.IMAGE || childType == RMItem.Type.BREASTIMAGE
                            || childType == RMItem.Type.CONTEXT) {
                        cellContent = convertToHtml(child);
                    } else {
                        cellContent = StringEscapeUtils.escapeHtml4(child.getText());
                    }

                    // Only the first cell of each row is treated as the label.
                    boolean isLabel = (col == 0);
                    String style = isLabel
                            ? "font-weight:bold;padding:2px 4px;"
                            : "padding:2px 4px;";

                    sb.append("  <td style=\"").append(style).append("\">")
                      .append(cellContent)
                      .append("</td>\n");
                    idx++;
                } else {
                    sb.append("  <td style=\"padding:2px 4px;\"></td>\n");
                }
            }
            sb.append("</tr>\n");
        }

        sb.append("</table>\n");
        return sb.toString();
    }

    private String convertImage(RMItem item) {
        List<DicomImage> images = item.getImages();
        // Each image becomes a separate img tag with no wrapper element, so consecutive images can
        // sit side by side in the flow.
        if (images == null || images.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (DicomImage img : images) {
            String dataUri = encodeImageToBase64(img.getBufferedImage());
            if (!dataUri.isEmpty()) {
                int indentPx = item.totalIndent() * INDENT_PX;
                sb.append("<img src=\"").append(dataUri)
                  .append("\" style=\"max-width:").append(DEFAULT_IMAGE_WIDTH).append("px;");
                if (indentPx > 0) {
                    sb.append("margin-left:").append(indentPx).append("px;");
                }
                sb.append("\"/>\n");
            }
        }
        return sb.toString();
    }

    /**
     * Same as convertImage but tagged with the breast-image class and never indented.
     */
    private String convertBreastImage(RMItem item) {
        List<DicomImage> images = item.getImages();
        if (images == null || images.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (DicomImage img : images) {
            String dataUri = encodeImageToBase64(img.getBufferedImage());
            if (!dataUri.isEmpty()) {
                sb.append("<img src=\"").append(dataUri)
                  .append("\" class=\"breast-image\" style=\"max-width:").append(DEFAULT_IMAGE_WIDTH)
                  .append("px;\"/>\n");
            }
        }
        return sb.toString();
    }

    private String convertBlank(RMItem item) {
        StringBuilder sb = new StringBuilder();
        // The spacer is emitted even when the item has no children.
        sb.append("<div style=\"height:").append(BLANK_HEIGHT_PX).append("px;\"></div>\n");

        if (item.hasChild()) {
            for (RMItem child : item.children) {
                sb.append(convertToHtml(child));
            }
        }

        return sb.toString();
    }

    // ─────────────────────────────────────────────────────────────
    // 이미지 Base64 인코딩
    // ─────────────────────────────────────────────────────────────

    private static final int REPORT_IMAGE_MAX_DIM = 1024;

    /**
     * Report 저장용으로 이미지를 최대 1024px(긴 변 기준)로 다운스케일한다.
     * 원본 BufferedImage는 변경하지 않으며, 이 메서드는 인코딩 직전에만 호출된다.
     */
    private BufferedImage resizeForReport(BufferedImage original) {
        int w = original.getWidth();
        int h = original.getHeight();
        // Images whose sides are both at most 1024 are returned as is, keeping their original
        // pixel type.
        if (w <= REPORT_IMAGE_MAX_DIM && h <= REPORT_IMAGE_MAX_DIM) return original;

        // Taking the smaller ratio fits the longer side to 1024 and keeps the aspect ratio:
        // 2048x1536 gives min(0.5, 0.667)=0.5, so 1024x768; the int casts truncate any fraction.
        double scale = Math.min((double) REPORT_IMAGE_MAX_DIM / w, (double) REPORT_IMAGE_MAX_DIM / h);
        int newW = (int) (w * scale);
        int newH = (int) (h * scale);

        // The scaled copy is always opaque RGB, so any alpha channel of the source is dropped in
        // resized images.
        BufferedImage resized = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = resized.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(original, 0, 0, newW, newH, null);
        // Releases the graphics context; the drawing is already complete in the resized image.
        g.dispose();
        return resized;
    }

    private String encodeImageToBase64(BufferedImage image) {
        if (image == null) return "";
        // Scaling happens before both write attempts, so the JPEG and PNG outputs have the same
        // dimensions.
        BufferedImage resized = resizeForReport(image);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // JPEG 우선, writer가 없으면 PNG로 재시도
            if (ImageIO.write(resized, "jpg", baos)) {
                return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
            }
            // Clears any bytes left by the failed JPEG attempt so they cannot prefix the PNG data.
            baos.reset();
            if (ImageIO.write(resized, "png", baos)) {
                return "data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray());
            }
            log.warn("[Report] 이미지 인코딩 실패: JPEG/PNG writer 모두 없음");
            // An empty string is the failure signal; every caller checks isEmpty and skips the
            // image.
            return "";
        } catch (IOException e) {
            log.error("[Report] 이미지 Base64 인코딩 오류", e);
            return "";
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 유틸리티
    // ─────────────────────────────────────────────────────────────

    private void appendAlignStyle(StringBuilder sb, RMItem item) {
        // Only the three right-aligned positions and CENTER add a style; every other Pos value
        // takes the default branch and adds nothing.
        switch ((Pos) item.align.get()) {
            case CENTER_RIGHT:
            case BOTTOM_RIGHT:
            case TOP_RIGHT:
                sb.append("text-align:right;");
                break;
            case CENTER:
                sb.append("text-align:center;");
                break;
            default:
                // LEFT 정렬은 기본값이므로 별도 스타일 없음
                break;
        }
    }
}
