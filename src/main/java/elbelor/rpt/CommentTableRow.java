/*
 * A TableRow that carries one extra JavaFX Node in an observable property and supplies
 * CommentTableRowSkin as its default skin, passing itself so the skin can reach that property.
 */
package elbelor.rpt;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;

public class CommentTableRow<T> extends TableRow<T> {
    /**
     * Final and created once; setters replace only its value, so listeners bound to it stay
     * attached.
     */
    private final ObjectProperty<Node> selectedRowContent = new SimpleObjectProperty<>();

    public CommentTableRow(Node selectedRowContent) {
        setSelectedRowContent(selectedRowContent);
    }

    /**
     * Starts with no extra content.
     */
    public CommentTableRow() {
        this(null);
    }

    public final ObjectProperty<Node> selectedRowContentProperty() {
        return this.selectedRowContent;
    }

    public final Node getSelectedRowContent() {
        return selectedRowContentProperty().get();
    }

    public final void setSelectedRowContent(Node selectedRowContent) {
        selectedRowContentProperty().set(selectedRowContent);
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        // Called by JavaFX when no skin has been set.
        return new CommentTableRowSkin<>(this);
    }
}
