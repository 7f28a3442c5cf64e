/*
 * Extends the table row skin so that a row can carry one extra node, supplied by the row's
 * getSelectedRowContent, drawn below its cells. Height queries add that node's height to the
 * normal row height. Each layout pass swaps the node into the child list when the row hands out a
 * different one, then places it near the bottom of the row. shownContent records which node is
 * currently a child, so the old one can be removed when it is replaced.
 */
package elbelor.rpt;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.skin.TableRowSkin;
import javafx.scene.layout.Pane;

/**
 * CommentTableRowSkin;<br> 
 * 선택된 CommentTableRow의 Comment 부분의 높이를 계산하여 덮어 씌우는 skin
 * @see TableRowSkin
 * @param <T>
 *
 */
public class CommentTableRowSkin<T> extends TableRowSkin<T> {

    /**
     * 전체 높이
     */
    protected final int WHOLE_HEIGHT = 0;
    /**
     * 상단 여백
     */
    protected final int PADDING_TOP = 0;
    /**
     * 주석 높이
     */
    protected final int COMMENT_HEIGHT = 20;
    /**
     * 아래쪽 여백
     */
    protected final int COMMENT_BOTTOM_GAP = 8;
    /**
     * 좌측 경계 길이
     */
    protected final int COMMENT_LEFT_GAP = 75;
    protected CommentTableRow<T> row;
    /**
     * The content node that was last added as a child, compared on each layout to detect that the
     * row now supplies a different node.
     */
    private Node shownContent;

    /**
     * Comment 부분의 높이를 계산하여 덮어씌우여 새롭게 셀을 그리는 skin을 생성한다.
     *
     * @param row
     */
    public CommentTableRowSkin(CommentTableRow<T> row) {
        super(row);
        this.row = row;
        row.setPadding(new Insets(0.0, 0.0, 2.0, 0.0));
        if (row.getSelectedRowContent() != null) {
            // The node is added only when present; layoutChildren adds any content that the row
            // supplies later.
            getChildren().add(row.getSelectedRowContent());
        }
        shownContent = row.getSelectedRowContent();
    }

    /**
     * Returns the text of a Label or an EditableLabel and null for any other node, so callers can
     * tell a node without text from one whose text is empty.
     */
    protected static String contentText(Node n) {
        if (n instanceof Label) {
            return ((Label) n).getText();
        } else if (n instanceof EditableLabel) {
            return ((EditableLabel) n).getText();
        }
        return null;
    }

    /**
     * The extra height is 0 when the content is absent, unmanaged, or a label whose text is empty,
     * and the fixed COMMENT_HEIGHT for any Pane. Otherwise it is the node's own max or pref height
     * at this width, which includes nodes for which contentText returns null.
     */
    private double addedContentHeight(double width, boolean useMax) {
        Node n = row.getSelectedRowContent();
        if (n == null || !n.isManaged()) {
            return 0;
        }
        if (n instanceof Pane) {
            return COMMENT_HEIGHT;
        }
        String t = contentText(n);
        if (t != null && t.isEmpty()) {
            return 0;
        }
        return useMax ? n.maxHeight(width) : n.prefHeight(width);
    }

    @Override
    protected double computeMaxHeight(double width, double topInset, double rightInset, double bottomInset,
            double leftInset) {
        // The row's max height grows by the content's max height, so the row may stretch to fit
        // it.
        return super.computeMaxHeight(width, topInset, rightInset, bottomInset, leftInset) + addedContentHeight(width, true);
    }

    @Override
    protected double computeMinHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // Re-applies the constructor's 2-pixel bottom padding before deferring to the base
        // minimum; no content height is added to the minimum.
        row.setPadding(new Insets(0.0, 0.0, 2.0, 0.0));
        return super.computeMinHeight(width, topInset, rightInset, bottomInset, leftInset);
    }

    @Override
    protected double computePrefHeight(double width, double topInset, double rightInset, double bottomInset, double leftInset) {
        // For example, a base pref height of 24 with a Pane as content gives 24 + 20 = 44.
        return super.computePrefHeight(width, topInset, rightInset, bottomInset, leftInset) + addedContentHeight(width, false);
    }

    /**
     * rowHeight leaves out the content, so the content's top sits COMMENT_BOTTOM_GAP above the
     * base row's bottom. With y = 0 and rowHeight = 24, the content is placed at (75, 16) with
     * width w - 75 and height 20.
     */
    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        //Row height without the appended content
        double rowHeight = super.computePrefHeight(w, snappedTopInset(), snappedRightInset(), snappedBottomInset(), snappedLeftInset());
        super.layoutChildren(x, y, w, h);

        Node content = row.getSelectedRowContent();
        // The previous node is removed only when the row now supplies a different node or none, so
        // the same node is not removed and re-added on every pass.
        if (shownContent != null && shownContent != content) {
            getChildren().remove(shownContent);
        }
        // The contains check also re-adds the current content whenever the base layout has left it
        // out of the child list.
        if (content != null && !getChildren().contains(content)) {
            getChildren().add(content);
        }
        shownContent = content;

        //Position the appended cell
        if (row.getSelectedRowContent() != null)
            row.getSelectedRowContent().resizeRelocate(COMMENT_LEFT_GAP, y + rowHeight - COMMENT_BOTTOM_GAP, w - COMMENT_LEFT_GAP, COMMENT_HEIGHT);
    }
}
