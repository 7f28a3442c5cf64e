/*
 * A check-box table cell that, when created with freeze set, stays pinned while the table scrolls
 * horizontally. Once the cell is in place, it reads the table's horizontal scroll bar and the
 * header node whose id matches the column id. On every change of the scroll value, it shifts the
 * header, this cell and the row's appended comment content by the scroll offset and brings them to
 * the front.
 */
package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockedCheckBoxTableCell<T, S> extends CheckBoxTableCell<T, S> {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Strong reference to the listener. The scroll bar holds it only through a WeakChangeListener,
     * so without this field the listener could be collected and pinning would stop.
     */
    private ChangeListener<Number> scrollListener;

    public LockedCheckBoxTableCell(Callback<Integer, ObservableValue<Boolean>> call, boolean freeze) {
        super(call);
        if (freeze) {
            freezeCell();
        }
    }

    /**
     * cell 을 가로 스크롤시 Locking 시키기
     */
    private void freezeCell() {
        // Deferred so that the table, column and scroll bar are looked up after the cell has been
        // placed. Any failure, such as a missing scroll bar, is logged at trace level, and the
        // cell is then simply not pinned.
        Platform.runLater(() -> {
            try {
                ScrollBar scrollBar = (ScrollBar) getTableView().queryAccessibleAttribute(AccessibleAttribute.HORIZONTAL_SCROLLBAR);
                Region headerNode = (Region) getTableView().lookup("#" + getTableColumn().getId());
                // 현재 스크롤 위치를 즉시 반영
                double offset = scrollBar.getValue();
                // Applies the current offset at once so that a cell created after scrolling starts
                // aligned; the header moves only on later changes.
                CelltoFront(offset);
                scrollListener = (ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
                    double doubleValue = newValue.doubleValue();
                    headerNode.setTranslateX(doubleValue);
                    headerNode.toFront();
                    CelltoFront(doubleValue);
                };
                scrollBar.valueProperty().addListener(new WeakChangeListener<>(scrollListener));
            } catch (Exception e) {
                log.trace("[Report] freezeCell 실패: {}", e.getMessage());
            }
        });
    }

    /**
     * Translating by the scroll offset cancels out the horizontal scroll, and toFront keeps the
     * pinned nodes above the cells that slide beneath them.
     */
    private void CelltoFront(double offset) {
        setTranslateX(offset);
        toFront();
        TableRow<?> row = getTableRow();
        if (row instanceof CommentTableRow) {
            Node node = ((CommentTableRow) getTableRow()).getSelectedRowContent();
            if (node != null) {
                node.setTranslateX(offset);
                node.toFront();

            }
        }
    }

}
