/*
 * Combo-box table cell that, when built with freeze true, stays horizontally pinned while the
 * table scrolls sideways. freezeCell runs later on the FX thread, shifts the cell by the current
 * horizontal scroll value, then listens for scroll changes. On each change the column header, the
 * cell and, inside a CommentTableRow, its selected-row content all move by the same offset and are
 * raised above neighbouring nodes.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedComboBoxTableCell<T, S> extends ComboBoxTableCell<T, S>{

    protected Logger log = LoggerFactory.getLogger(getClass());

    private ChangeListener<Number> scrollListener;
    
    public LockedComboBoxTableCell(boolean freeze, S... items){
        super(items);
        
		if (freeze) {
            freezeCell();
        }
    }

    private void freezeCell() {
    	// Deferred because a newly constructed cell is not yet attached to a table or column; any
    	// exception here is logged at trace and the cell simply stays unfrozen.
    	Platform.runLater(() -> {
            try {
                ScrollBar scrollBar = (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
                Region header = (Region) getTableView().lookup("#" + getTableColumn().getId());
                
                double offset = scrollBar.getValue(); // 스크롤바가 이동한 양

                // Translating by the scroll amount cancels the scroll: at value 120 the cell moves
                // right 120 pixels and keeps its on-screen position.
                CelltoFront(offset);
                
                scrollListener = (ob, o, n) -> {
                    double off = n.doubleValue(); // 스크롤바가 이동한 양
                    
                    header.setTranslateX(off);
                    header.toFront();
                    CelltoFront(off);
                };
                scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
            } catch (Exception e) {
            	log.trace("[Report] freezeCell 실패: {}", e.getMessage());
            }
        });
    }
    
    private void CelltoFront(double offset){
    	setTranslateX(offset);
        toFront();
        
        if (getTableRow() instanceof CommentTableRow) { // 현재 셀을 감싸고 잇는 row가 CommentTableRow타입이면
            Node contentNode = ((CommentTableRow) getTableRow()).getSelectedRowContent(); // CommentTableRow 가 selected 여부체크하기 위해
            if (contentNode != null) {
                contentNode.setTranslateX(offset);
                contentNode.toFront();
            }
        }
    }

}
