/*
 * Text table cell that shows String items and, when built with freeze true, stays horizontally
 * pinned while the table scrolls sideways. freezeCell runs later on the FX thread and finds the
 * horizontal scroll bar and the column header. It caches each in the table's or column's
 * properties so other cells of the same table reuse them. It then shifts the cell by the scroll
 * value and moves header, cell and any CommentTableRow selected-row content by the same offset on
 * every scroll change.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedTableCell<T, S> extends TableCell<T, S>{

    protected Logger log = LoggerFactory.getLogger(getClass());

    private static final String HBAR_CACHE_KEY = "elbelor.rpt.LockedTableCell.hbar";
    private static final String HEADER_CACHE_KEY = "elbelor.rpt.LockedTableCell.header";

    // Held by the cell so the scroll bar only keeps a weak reference to it.
    private ChangeListener<Number> scrollListener;

	public LockedTableCell(boolean freeze){
        
		if (freeze) {
            freezeCell();
        }
    }

	@Override
    public void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);

        // Reused cells must drop old content: an empty slot or null item clears both text and
        // graphic, and only String items are written as text.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
        }
        else {
			if (item instanceof String) {
				setText((String) item);
			}

        }
    }



	private void freezeCell() {
        Platform.runLater(() -> {
            try {
                TableView<T> tv = getTableView();
                TableColumn<T, S> col = getTableColumn();
                // A new cell has no table or column yet; if either is still null when this runs,
                // the cell stays unfrozen and nothing retries.
                if (tv == null || col == null) return;

                ScrollBar scrollBar = (ScrollBar) tv.getProperties().get(HBAR_CACHE_KEY);
                // Each cached node is reused only while it is still in a scene, otherwise it is
                // queried again and re-cached; the header lookup also needs the column id to match
                // the header node's id.
                if (scrollBar == null || scrollBar.getScene() == null) {
                    scrollBar = (ScrollBar) tv.queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
                    if (scrollBar == null) return;
                    tv.getProperties().put(HBAR_CACHE_KEY, scrollBar);
                }

                Region header = (Region) col.getProperties().get(HEADER_CACHE_KEY);
                if (header == null || header.getScene() == null) {
                    header = (Region) tv.lookup("#" + col.getId());
                    if (header == null) return;
                    col.getProperties().put(HEADER_CACHE_KEY, header);
                }

                double offset = scrollBar.getValue();
                // At scroll value 80 the cell moves right 80 pixels and stays put on screen, while
                // toFront keeps it above cells passing beneath.
                CelltoFront(offset);

                final Region headerFinal = header;
                scrollListener = (ob, o, n) -> {
                    double off = n.doubleValue();
                    headerFinal.setTranslateX(off);
                    headerFinal.toFront();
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
