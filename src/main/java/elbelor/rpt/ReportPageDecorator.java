/*
 * Decorates each finished PDF page as an OpenPDF page-event handler. It can draw a header table
 * with a logo, institution details and a report title, an optional page border, an optional
 * signature watermark of image plus coloured text, and a footer table. The footer ends with "Page
 * N of" followed by a shared template that receives the total page count when the document closes.
 * That template is created in onOpenDocument, placed in every footer by onEndPage and filled in
 * onCloseDocument, so the open event must run before any page ends. The certification state and
 * the watermark flag are read at each page end, and every font is made by passing a JavaFX font
 * through the supplied converter.
 */
package elbelor.rpt;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.Date;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Enums.DigitalCertification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Report 페이지에 header/footer/전자서명 워터마크를 그리는 PDF 페이지 이벤트 핸들러.
 */
public class ReportPageDecorator extends PdfPageEventHelper {
    private static final Logger log = LoggerFactory.getLogger(ReportPageDecorator.class);

    /**
     * Never null after construction, because a missing style is replaced with a default
     * ReportStyle, so the rendering code reads it without checks.
     */
    private final ReportStyle reportStyle;
    /**
     * Called for every header, footer and template font on every page, so it must be non-null
     * before the first page ends.
     */
    private final Function<javafx.scene.text.Font, com.lowagie.text.Font> fontConverter;

    /** 페이지 테두리 표시 여부 */
    public BooleanProperty showBound = new SimpleBooleanProperty(false);
    /** 전자서명 워터마크 표시 여부 */
    public BooleanProperty showWatermark = new SimpleBooleanProperty(false);

    /** footer 좌측 텍스트 */
    private String header;
    /**
     * Shown both in the footer certification cell and as watermark text when the state is
     * verified.
     */
    private String certifiedText = "This document is digitally signed.";
    private String doctoredText = "Verify digital signature failed.";
    /**
     * Left null until first needed, then loaded lazily by getWatermarkCertified unless a setter
     * supplied an image.
     */
    private Image watermarkCertified = null;
    private Image watermarkDoctored = null;
    /**
     * Pure green; it colours the verified footer text and the verified watermark text alike.
     */
    private Color colorCertified = new Color(0, 255, 0);
    private Color colorDoctored = new Color(255, 0, 0);

    /**
     * With the default uncertified state, neither a watermark nor footer certification content is
     * drawn, because only verified and doctored produce output.
     */
    private DigitalCertification certification = DigitalCertification.uncertified;
    /**
     * Shared by all pages: each footer shows it as an image, and its content is written once at
     * close.
     */
    private PdfTemplate totalPageTemplate;

    public ReportPageDecorator(ReportStyle reportStyle,
                               Function<javafx.scene.text.Font, com.lowagie.text.Font> fontConverter) {
        this.reportStyle = reportStyle != null ? reportStyle : new ReportStyle();
        this.fontConverter = fontConverter;
        // Starts from the style's footer header text; setHeader may replace it, and a non-empty
        // disclaimer still wins in the footer.
        this.header = this.reportStyle.getFooterHeaderText();
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setCertifiedText(String certifiedText) {
        this.certifiedText = certifiedText;
    }

    public void setCertifiedWatermark(Image img) {
        watermarkCertified = img;
    }

    private Image getWatermarkCertified() {
        // A JavaFX Image built from a plain path is resolved as a classpath resource, so the
        // bundled image loads only on first use.
        if (watermarkCertified == null)
            watermarkCertified = new Image("/img/signature.png");
        return watermarkCertified;
    }

    private Image getWatermarkDoctored() {
        if (watermarkDoctored == null)
            watermarkDoctored = new Image("/img/signature_invalid.png");
        return watermarkDoctored;
    }

    public void setDoctoredText(String doctoredText) {
        this.doctoredText = doctoredText;
    }

    public void setDoctoredWatermark(Image img) {
        watermarkDoctored = img;
    }

    public void setCertification(DigitalCertification certification) {
        this.certification = certification;
    }

    public boolean isShowWatermark() {
        // Read on every page end, so changing the property between pages affects only later pages.
        return showWatermark.get();
    }

    @Override
    public void onOpenDocument(PdfWriter writer, Document document) {
        // The template is 30pt wide and one footer tall, enough room for the total-page digits
        // written at close.
        totalPageTemplate = writer.getDirectContent().createTemplate(30f, reportStyle.getFooterHeight());
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // The header is drawn before anything else, independent of whether the footer is visible.
        renderHeader(writer, document);

        int borderGap = reportStyle.getPdfBorderGap();
        int footerHeight = reportStyle.getFooterHeight();

        PdfContentByte canvas = writer.getDirectContent();

        // 페이지 테두리(선택): 페이지 전체에 rectangle
        Rectangle rectPage = document.getPageSize();
        // Works on a copy so the document's page size is not changed. Example: an A4 page of
        // 595x842 with borderGap 10 gives a rectangle from 10 to 585 across and 10 to 832 up,
        // width 575.
        Rectangle rect = new Rectangle(rectPage);
        rect.normalize();
        rect.setLeft(rect.getLeft() + borderGap);
        rect.setRight(rect.getRight() - borderGap);
        rect.setTop(rect.getTop() - borderGap);
        rect.setBottom(rect.getBottom() + borderGap);
        rect.normalize();
        rect.setBorder(Rectangle.LEFT | Rectangle.RIGHT | Rectangle.TOP | Rectangle.BOTTOM);
        rect.setBorderWidth(1.0f);
        rect.setBorderColor(Color.black);
        rect.setUseVariableBorders(true);
        // The border is drawn only on request, but rect is still computed because the footer width
        // is derived from it.
        if (showBound.get())
            canvas.rectangle(rect);

        // 전자서명 워터마크
        if (isShowWatermark()) {
            // Any state other than verified or doctored draws no watermark even when the flag is
            // on.
            if (certification == DigitalCertification.verified)
                renderCertificationWatermark(writer, document, certifiedText, getWatermarkCertified(), colorCertified);
            else if (certification == DigitalCertification.doctored)
                renderCertificationWatermark(writer, document, doctoredText, getWatermarkDoctored(), colorDoctored);
        }

        // Header, border and watermark are already on the page, so hiding the footer drops only
        // the table below.
        if (!reportStyle.isFooterVisible())
            return;

        // Footer Table
        PdfPTable table = new PdfPTable(reportStyle.getFooterTableWidths().length);
        try {
            table.setWidths(reportStyle.getFooterTableWidths());
            // With the A4 example, 575 - 20 = 555pt wide; placed at x = 20 it ends at 575,
            // borderGap inside the border's right edge.
            table.setTotalWidth(rect.getWidth() - borderGap * 2);
            table.setLockedWidth(true);
            // Cells added from a Phrase copy the default cell's current settings, so this height
            // and the top border apply only to those cells.
            table.getDefaultCell().setFixedHeight(footerHeight);
            table.getDefaultCell().setBorder(Rectangle.TOP);

            com.lowagie.text.Font fontNormal = fontConverter.apply(
                    javafx.scene.text.Font.font(reportStyle.getFontFamily(),
                            FontWeight.NORMAL, reportStyle.getFooterFontSize()));
            // The converted font is changed in place to force black text.
            fontNormal.setColor(Color.black);

            // footer 첫번째 셀: 디클레이머 (우선) 또는 헤더 텍스트
            String footerLeftText = header;
            // A non-empty disclaimer replaces the header text in the left cell; an empty string
            // counts as absent.
            if (reportStyle.getDisclaimer() != null && !reportStyle.getDisclaimer().isEmpty())
                footerLeftText = reportStyle.getDisclaimer();

            table.addCell(new Phrase(footerLeftText, fontNormal));
            // Alignment is changed only after the left cell is added, so that cell keeps the
            // default alignment while later cells are centred.
            table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            table.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

            // 페이지 center 영역: 워터마크 표시되는 경우는 비워두거나 certification cell
            if (isShowWatermark()) {
                table.addCell(new Phrase("", fontNormal));
                table.addCell(new Phrase("", fontNormal));
            } else {
                renderCertificationInTable(table);
            }

            // Reset to right because renderCertificationInTable leaves the default cell
            // left-aligned.
            table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            table.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

            if (reportStyle.isPageNumberVisible()) {
                // %tF prints the current date as year-month-day, followed by two spaces; the total
                // count comes from the template in the next cell.
                String pageText = reportStyle.isPrintDateVisible()
                        ? String.format("%tF  Page %d of", new Date(), document.getPageNumber())
                        : String.format("Page %d of", document.getPageNumber());
                table.addCell(new Phrase(pageText, fontNormal));
                // The same template object sits in every page's footer, so the single number
                // written in onCloseDocument appears on all pages.
                PdfPCell cell2 = new PdfPCell(com.lowagie.text.Image.getInstance(totalPageTemplate));
                // A cell built with new PdfPCell does not take the default cell's settings, so its
                // top border is set by hand.
                cell2.setBorder(Rectangle.TOP);
                table.addCell(cell2);
            } else {
                // Blank cells keep the row at five cells when page numbers are hidden.
                table.addCell(new Phrase("", fontNormal));
                PdfPCell cell2 = new PdfPCell(new Phrase(""));
                cell2.setBorder(Rectangle.TOP);
                table.addCell(cell2);
            }

            // Rows 0 to -1 means all rows; the table's top edge is at footerHeight + borderGap.
            // With footerHeight 30 and borderGap 10 it spans y 40 down to 10, resting on the
            // border's bottom edge.
            table.writeSelectedRows(0, -1,
                    borderGap * 2, footerHeight + borderGap, writer.getDirectContent());
        } catch (DocumentException de) {
            // A width-count mismatch in setWidths lands here; that page is left without a footer
            // and rendering continues.
            log.debug("[Report] 페이지 끝 footer 렌더 실패: {}", de.getMessage());
        }
    }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // At close the writer's page number is one past the last page, so 12 pages give 13 - 1 =
        // 12. The text sits 4.5pt above the template's bottom edge.
        ColumnText.showTextAligned(totalPageTemplate, Element.ALIGN_LEFT,
            new Phrase(String.valueOf(writer.getPageNumber() - 1),
                fontConverter.apply(javafx.scene.text.Font.font(reportStyle.getFontFamily(),
                    FontWeight.NORMAL, reportStyle.getFooterFontSize()))),
                0f, 4.5f, 0);
    }

    // ─── Header 렌더링 ───────────────────────────────────

    /**
     * PDF 페이지 상단에 헤더 영역을 렌더링한다.
     * 로고 이미지 + 병원명/주소/전화번호 + 보고서 타이틀을 표시한다.
     */
    protected void renderHeader(PdfWriter writer, Document document) {
        // 헤더 표시 설정 확인
        if (!reportStyle.isHeaderVisible()) {
            // A hidden header draws nothing, even if logo or text values are set.
            return;
        }

        String hospitalName = reportStyle.getHospitalName();
        String hospitalAddress = reportStyle.getHospitalAddress();
        String hospitalPhone = reportStyle.getHospitalPhone();
        String reportTitle = reportStyle.getReportTitle();
        String logoBase64 = reportStyle.getLogoBase64();

        // 로고, 병원정보, 보고서타이틀이 모두 없으면 헤더 미표시
        boolean hasLogo = (logoBase64 != null && !logoBase64.isEmpty());
        boolean hasName = (hospitalName != null && !hospitalName.isEmpty());
        boolean hasAddress = (hospitalAddress != null && !hospitalAddress.isEmpty());
        boolean hasPhone = (hospitalPhone != null && !hospitalPhone.isEmpty());
        boolean hasTitle = (reportTitle != null && !reportTitle.isEmpty());

        // With every field empty or null there is nothing to show, so no empty bordered table is
        // drawn.
        if (!hasLogo && !hasName && !hasAddress && !hasPhone && !hasTitle) {
            return;
        }

        try {
            int borderGap = reportStyle.getPdfBorderGap();
            Rectangle pageSize = document.getPageSize();
            // The table's top edge is placed borderGap below the page top, and the table grows
            // downward from there.
            float headerY = pageSize.getTop() - borderGap;

        // 폰트 설정
            com.lowagie.text.Font fontName = fontConverter.apply(javafx.scene.text.Font.font(reportStyle.getFontFamily(),
                    FontWeight.BOLD, reportStyle.getFooterFontSize() + 2f));
            // The name is bold and 2pt larger than the footer size, the title bold and 1pt larger,
            // and details normal in dark grey.
            fontName.setColor(Color.black);

            com.lowagie.text.Font fontDetail = fontConverter.apply(javafx.scene.text.Font.font(reportStyle.getFontFamily(),
                    FontWeight.NORMAL, reportStyle.getFooterFontSize()));
            fontDetail.setColor(Color.DARK_GRAY);

            com.lowagie.text.Font fontTitle = fontConverter.apply(javafx.scene.text.Font.font(reportStyle.getFontFamily(),
                    FontWeight.BOLD, reportStyle.getFooterFontSize() + 1f));
            fontTitle.setColor(Color.black);

            // 헤더 테이블 생성
            PdfPTable table;
            if (hasLogo) {
                table = new PdfPTable(3);
                // The relative widths give the logo 15%, the details 55% and the title 30%;
                // without a logo the details take 70%.
                table.setWidths(new int[]{15, 55, 30});
            } else {
                table = new PdfPTable(2);
                table.setWidths(new int[]{70, 30});
            }
            // Width is the page minus four gaps and x starts at two gaps, leaving equal side
            // margins. A 595pt page with gap 10 spans 20 to 575.
            table.setTotalWidth(pageSize.getWidth() - borderGap * 4);
            table.setLockedWidth(true);

        // 로고 셀 (Base64 → com.lowagie.text.Image)
            if (hasLogo) {
                try {
                    // A malformed Base64 string or unreadable image bytes throw here and fall
                    // through to the empty-cell branch.
                    byte[] logoBytes = Base64.getDecoder().decode(logoBase64);
                    com.lowagie.text.Image logo = com.lowagie.text.Image.getInstance(logoBytes);
                    // 로고 크기 제한 (높이 최대 30pt)
                    float maxLogoHeight = 30f;
                    if (logo.getHeight() > maxLogoHeight) {
                        // scalePercent takes a percentage. A 60pt-tall logo gives 30 / 60 * 100 =
                        // 50%, which is 30pt; logos 30pt or shorter keep their size.
                        float scale = (maxLogoHeight / logo.getHeight()) * 100f;
                        logo.scalePercent(scale);
                    }
                    PdfPCell logoCell = new PdfPCell(logo);
                    logoCell.setBorder(Rectangle.BOTTOM);
                    logoCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                    logoCell.setPaddingBottom(4f);
                    table.addCell(logoCell);
                } catch (Exception e) {
                    log.debug("[Report] 헤더 로고 렌더링 실패: {}", e.getMessage());
                    // An empty cell stands in for the logo so the info and title still fall into
                    // their own columns.
                    PdfPCell emptyCell = new PdfPCell(new Phrase(""));
                    emptyCell.setBorder(Rectangle.BOTTOM);
                    table.addCell(emptyCell);
                }
            }

            // 기관정보 셀 (병원명 / 주소 / 전화번호)
            Phrase infoPhrase = new Phrase();
            if (hasName) {
                infoPhrase.add(new Chunk(hospitalName, fontName));
            }
            if (hasAddress || hasPhone) {
                StringBuilder detail = new StringBuilder();
                if (hasAddress) detail.append(hospitalAddress);
                // Two spaces separate address and phone only when both exist.
                if (hasAddress && hasPhone) detail.append("  ");
                if (hasPhone) detail.append(hospitalPhone);
                // The line break is added only after a name, so details without a name start on
                // the first line.
                if (hasName) infoPhrase.add(Chunk.NEWLINE);
                infoPhrase.add(new Chunk(detail.toString(), fontDetail));
            }
            // Added even when empty so the title stays in the last column.
            PdfPCell infoCell = new PdfPCell(infoPhrase);
            infoCell.setBorder(Rectangle.BOTTOM);
            infoCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            infoCell.setPaddingBottom(4f);
            table.addCell(infoCell);

        // 보고서 타이틀 셀
            PdfPCell titleCell = new PdfPCell(new Phrase(hasTitle ? reportTitle : "", fontTitle));
            titleCell.setBorder(Rectangle.BOTTOM);
            titleCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            titleCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
            titleCell.setPaddingBottom(4f);
            table.addCell(titleCell);

            table.writeSelectedRows(0, -1,
                    borderGap * 2, headerY, writer.getDirectContent());
        } catch (Exception e) {
            // Any header failure is logged and the page continues without a header.
            log.warn("[Report] 헤더 렌더링 실패", e);
        }
    }

    // ─── 전자서명 Footer 렌더링 ─────────────────────────

    protected void renderCertificationInTable(PdfPTable table) {
        // Each branch adds exactly two cells, which keeps the footer row at five cells.
        com.lowagie.text.Font emptyFont = fontConverter.apply(javafx.scene.text.Font.font(reportStyle.getFontFamily(),
                FontWeight.NORMAL, reportStyle.getFooterFontSize()));
        if (certification == DigitalCertification.verified) {
            // The icon is loaded and converted from a JavaFX image to a BufferedImage on every
            // call, that is once per page.
            BufferedImage certifiedIconImage = SwingFXUtils.fromFXImage(new Image("/ico/green.png"), null);
            try {
                com.lowagie.text.Image certifiedIcon = com.lowagie.text.Image.getInstance(certifiedIconImage, null, false);
                // Added through the default cell, so it takes that cell's fixed height, top border
                // and centred alignment.
                table.addCell(certifiedIcon);
            } catch (Exception e) {
                log.warn("[Report] footer 이미지 로딩 실패", e);
                table.addCell(new Phrase("", emptyFont));
            }
            // The left alignment stays on the table's default cell after this call returns;
            // onEndPage sets it back to right.
            table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            table.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

            com.lowagie.text.Font fontCertified = fontConverter.apply(javafx.scene.text.Font.font(
                    reportStyle.getFontFamily(), FontWeight.NORMAL, reportStyle.getFooterFontSize()));
            fontCertified.setColor(colorCertified);
            table.addCell(new Phrase(certifiedText, fontCertified));
        } else if (certification == DigitalCertification.doctored) {
            BufferedImage doctoredIconImage = SwingFXUtils.fromFXImage(new Image("/ico/red.png"), null);
            try {
                com.lowagie.text.Image doctoredIcon = com.lowagie.text.Image.getInstance(doctoredIconImage, null, false);
                table.addCell(doctoredIcon);
            } catch (Exception e) {
                log.warn("[Report] footer 이미지 로딩 실패", e);
                table.addCell(new Phrase("", emptyFont));
            }
            table.getDefaultCell().setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            table.getDefaultCell().setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

            com.lowagie.text.Font fontDoctored = fontConverter.apply(javafx.scene.text.Font.font(
                    reportStyle.getFontFamily(), FontWeight.NORMAL, reportStyle.getFooterFontSize()));
            fontDoctored.setColor(colorDoctored);
            table.addCell(new Phrase(doctoredText, fontDoctored));
        } else {
            // Uncertified gives two blank cells in place of icon and text.
            table.addCell(new Phrase("", emptyFont));
            table.addCell(new Phrase("", emptyFont));
        }
    }

    // ─── 워터마크/서명 이미지 ────────────────────────────

    protected void renderCertificationWatermark(PdfWriter writer, Document document,
                                               String text, Image img, Color textColor) {
        try {
            // One graphics state carries the opacity for both the image and the text.
            float opacity = reportStyle.getWatermarkOpacity();
            int wmGap = reportStyle.getWatermarkGap();

            PdfGState gs1 = new PdfGState();
            gs1.setFillOpacity(opacity);
            PdfContentByte over = writer.getDirectContent();

            Rectangle pageSize = document.getPageSize();
            double w = img.getWidth();
            // The image's pixel width is subtracted from the page's right side. On a page from 0
            // to 595, an image 100 wide and a gap of 20 give xImg = 475 and xText = 325, the point
            // the text is centred on, 150pt left of the image.
            float xText = (float) (pageSize.getLeft() + pageSize.getRight() - w - wmGap - 150f);
            float xImg = (float) (pageSize.getLeft() + pageSize.getRight() - w - wmGap);
            // Image bottom and text baseline share the same height, wmGap above the page bottom.
            float yCmn = wmGap;

            BufferedImage certifiedIconImage = SwingFXUtils.fromFXImage(img, null);
            com.lowagie.text.Image certifiedIcon = com.lowagie.text.Image.getInstance(certifiedIconImage, null, false);

            certifiedIcon.setAbsolutePosition(xImg, yCmn);

            // Saving and restoring around each drawing keeps the opacity from leaking into content
            // drawn later on the page.
            over.saveState();
            over.setGState(gs1);
            over.addImage(certifiedIcon);
            over.restoreState();

            // The watermark text uses Helvetica with CP1252 encoding, not the report's font
            // family.
            BaseFont wmBaseFont = BaseFont.createFont(
                    "Helvetica", BaseFont.CP1252, true);
            over.saveState();
            over.setGState(gs1);
            over.beginText();
            // The fill colour is set inside the text object after saveState, then set back to
            // black before endText.
            over.setColorFill(textColor);
            over.setFontAndSize(wmBaseFont, 20);
            over.showTextAligned(Element.ALIGN_CENTER, text, xText, yCmn, 0);
            over.setColorFill(Color.black);
            over.endText();
            over.restoreState();
        } catch (Exception e) {
            // Any failure is logged and the page is written without the watermark.
            log.warn("[Report] 전자서명 워터마크 렌더 실패", e);
        }
    }
}
