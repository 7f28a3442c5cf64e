/*
 * A ListView cell for OverlayItem values that draws separator items (name "-----") as horizontal
 * lines, with the item's strkey as a centred label when it is not blank, and shows any other item
 * as its name. Dragging a non-separator cell starts a COPY drag whose string carries the item's
 * name and JSON, with a snapshot of the cell as the drag image. isDraggable gates the drag
 * handler, and updateItem rebuilds the cell content on every refresh.
 */
package elbelor.ol;

import com.google.gson.Gson;

import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Text;

import elbelor.fx.ThemeColors;
import elbelor.util.core.JsonUtil;

/**
 * OverlayListCell : Overlay Editor ListView item의 편집을 지원하는 클래스
 */
public class OverlayListCell extends ListCell<OverlayItem> {
	public OverlayListCell() {
        super();
        getStyleClass().add("OverlayListCell");

        // The drag starts only after isDraggable passes, so empty cells and separators never put
        // anything on the dragboard.
        setOnDragDetected(event -> {
        	if(!isDraggable())
        		return;
        	Dragboard dragboard = this.startDragAndDrop(TransferMode.COPY);

            // Drag 중 표시될 아이콘을 만들고, Overlay Item의 Json String을 보냄
            ClipboardContent content = new ClipboardContent();

            Gson gson = JsonUtil.createGson();
            String strData = gson.toJson(this.getItem().toJson());
            // The payload is the "OverlayItem" prefix, the item name and the item's JSON, joined
            // by '@'.
            content.putString("OverlayItem@" + this.getItem().name + "@" + strData);
            dragboard.setContent(content);
           

            WritableImage img = this.snapshot(null, null);
            dragboard.setDragView(img);
            // Half the snapshot size centres the image on the cursor; a 200x24 cell gives offsets
            // of 100 and 12.
            dragboard.setDragViewOffsetX(img.getWidth()/2d);
            dragboard.setDragViewOffsetY(img.getHeight()/2d);

            event.consume();
        });
    }
	
    public boolean isDraggable() {
    	// getItem is null for an empty cell, so nothing can be dragged from it.
    	OverlayItem item = this.getItem();
    	if(item == null)
    		return false;
    	// 현재 item이 Separator("-----")일 때는 Drag를 하지 않는다. 
    	if(item.name.compareToIgnoreCase("-----")==0)
    		return false;
    	return true;
    }

    @Override
    public void updateItem(final OverlayItem item, final boolean empty) {
        super.updateItem(item, empty);

		// Cells are reused, so an empty cell must clear both the graphic and the text left from
		// its previous item.
		if (empty) {
			// Empty item
			this.setGraphic(null);
			this.setText(null);
		} else {
			if (item.name.compareToIgnoreCase("-----") == 0) {
				this.setText(null);
	    		Bounds bounds = this.getBoundsInLocal();
				HBox hbox = new HBox();
				hbox.setSpacing(5.0);

				hbox.setAlignment(Pos.CENTER_LEFT);

				// A blank strkey gives one full-width line; otherwise the label sits between a
				// short left line and a long right line.
				if (item.strkey.isBlank()) {
					Line lineSeperate = new Line();
					lineSeperate.setStartX(bounds.getMinX());
					lineSeperate.setStartY(0.0);
					// The line ends 20 px short of the list width, but never before x=10; a width
					// of 300 gives 280, and a width of 25 gives 10.
					lineSeperate.setEndX(Math.max(10.0, this.getListView().getWidth() - 20.0));
					lineSeperate.setEndY(0.0);
					lineSeperate.setStrokeWidth(2.0);
					lineSeperate.setStrokeLineCap(StrokeLineCap.ROUND);
					lineSeperate.setStroke(ThemeColors.of(ThemeColors.Role.SUB_TEXT, Color.BLACK));
					hbox.getChildren().addAll(lineSeperate);
				} else {
					Label label = new Label(item.strkey);
					label.setAlignment(Pos.CENTER);

					Line lineSeperateLeft = new Line();
					lineSeperateLeft.setStartX(bounds.getMinX());
					lineSeperateLeft.setStartY(0.0);
					lineSeperateLeft.setEndX(10.0);
					lineSeperateLeft.setEndY(0.0);
					lineSeperateLeft.setStrokeWidth(2.0);
					lineSeperateLeft.setStrokeLineCap(StrokeLineCap.ROUND);
					lineSeperateLeft.setStroke(ThemeColors.of(ThemeColors.Role.SUB_TEXT, Color.BLACK));

					// This Text node uses the label's font, so its width can be read before
					// layout.
					Text labelText = new Text(item.strkey);
					labelText.setFont(label.getFont());

					Line lineSeperateRight = new Line();
					// The right line starts after the left line, the label text and both spacings.
					// With 40 px of text and spacing 5, that is minX, plus the left line width,
					// plus 50.
					lineSeperateRight.setStartX(bounds.getMinX() + lineSeperateLeft.getBoundsInLocal().getWidth()
							+ labelText.getLayoutBounds().getWidth() + (hbox.getSpacing() * 2.0));
					lineSeperateRight.setStartY(0.0);
					lineSeperateRight.setEndX(
							Math.max(10.0, this.getListView().getWidth() - lineSeperateRight.getStartX() - 40.0));
					lineSeperateRight.setEndY(0.0);
					lineSeperateRight.setStrokeWidth(2.0);
					lineSeperateRight.setStrokeLineCap(StrokeLineCap.ROUND);
					lineSeperateRight.setStroke(ThemeColors.of(ThemeColors.Role.SUB_TEXT, Color.BLACK));

					hbox.getChildren().addAll(lineSeperateLeft, label, lineSeperateRight);
				}

				this.setGraphic(hbox);
			} else {
				// Clearing the graphic stops a reused separator cell from still showing its lines.
				this.setGraphic(null);
				this.setText(item.name);
			} // if(item.name.compareToIgnoreCase("-----")==0)
        }// if (empty) else

    }///updateItem(...


}///class OverlayListCell
