/*
 * Draws one LoadedReport in a list or combo box as a coloured badge plus a line of text. The
 * report type is derived from the cell's general flag and the report's version, signature and pem
 * values. That type chooses the badge look and supplies the tooltip. The text shows the date and
 * writer, or marks an unsaved temporary report.
 */
package elbelor.rpt;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;

import elbelor.cmn.Enums;
import elbelor.mod.StudyModel;

/**
 * 판독문 콤보박스 셀 렌더러
 * 뱃지 + 판독일자/판독의 표시
 */
public class ReportComboCell extends ListCell<LoadedReport> {
    
    /**
     * Passed to ReportType.of; the no-argument constructor uses false.
     */
    private final boolean general;

	public ReportComboCell() {
		this(false);
	}

    public ReportComboCell(boolean general) {
        this.general = general;
    }

    @Override
    protected void updateItem(LoadedReport item, boolean empty) {
        // ListCell needs its own state updated before the cell's content is changed.
        super.updateItem(item, empty);
        if (item != null && !empty) {
            Enums.ReportType type = Enums.ReportType.of(general, item.getVersion(), item.getSignature(), item.getPem());
            Label badge = StudyModel.createBadge(type.getBadgeText(), type.getBadgeColor(), type.isBadgeOutline());
            setGraphic(badge);
            setTooltip(new Tooltip(type.toString()));
            
            // Null fields become "" so the formatted text never shows "null".
            String strReportDate = item.getReportDate() != null ? item.getReportDate() : "";
            String strReportWriter = item.getReportWriter() != null ? item.getReportWriter() : "";
            String strStatus = item.getStatus() != null ? item.getStatus() : "";
            // Matched without regard to case; the writer is left out, giving e.g. "2024-01-02
            // (unsaved)".
            if(strStatus.equalsIgnoreCase("temporary and unsaved")) {
                setText(String.format("%s (unsaved)", strReportDate));
            } else {
                // trim drops the joining space when the date or writer is empty.
                setText(String.format("%s %s", strReportDate, strReportWriter).trim());
            }
        } else {
            // Cells are reused, so an empty cell must clear the badge, text and tooltip from its
            // previous report.
            setGraphic(null);
            setText(null);
            setTooltip(null);
        }
    }
}
