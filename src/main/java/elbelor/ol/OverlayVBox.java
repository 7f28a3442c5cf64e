/*
 * A JavaFX vertical box that accepts dragged overlay items, turns their JSON payload into
 * OverlayItem objects and shows each one as a read-only text field sized to its label. A drop
 * carrying "OverlayItem@<key>@<json>" goes through AddOverlayItem, which builds the item at
 * holderPos and adds its field. The drop handler then appends the item to the shared OverlayText
 * list for the current modality and raises needUpdate. setOverlayText must be called first with a
 * non-blank modality, otherwise drops add fields but never touch the overlay list.
 */
package elbelor.ol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverlayVBox extends VBox {

    protected Logger log = LoggerFactory.getLogger(this.getClass());

    protected String modality;

    OverlayText ovvelayText;

    Pos holderPos = Pos.CENTER;

    /**
     * Holds the field that currently has focus; the focus listeners in newItem set it, and clear
     * it only if the field losing focus is still the one stored.
     */
    ObjectProperty<TextField> selected = new SimpleObjectProperty<>(null);

    /**
     * Set to true whenever the overlay list changes; nothing here resets it to false.
     */
    BooleanProperty needUpdate = new SimpleBooleanProperty(false);

    public OverlayVBox() {
        getStyleClass().add("OverlayPreviewHolder");
        getOpacity();


        // Only COPY is offered, and only for acceptable drags, but the event is consumed in every
        // case.
        setOnDragOver(event -> {
            if (isAcceptable(event))
                event.acceptTransferModes(TransferMode.COPY);
            event.consume();
        });

        // Toggles the drag-over pseudo-class so CSS can highlight the box while an acceptable drag
        // hovers over it.
        setOnDragEntered(event -> {
            if (isAcceptable(event))
                pseudoClassStateChanged(DRAG_OVER, true);
        });

        setOnDragExited(event -> {
            if (isAcceptable(event))
                pseudoClassStateChanged(DRAG_OVER, false);
        });

        // Drag data format: "OverlayItem@<key>@<json>"
        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            if (db.hasString()) {
                // Splitting on "@" means JSON that contains an "@" yields more than three parts
                // and fails the length check below; "OverlayItem@Name@{...}" gives exactly three.
                String[] strData = event.getDragboard().getString().split("@");
                if (strData.length == 3 && strData[0].compareTo(new String("OverlayItem")) == 0 && !strData[1].isBlank()) {
                    OverlayItem newitem = AddOverlayItem(strData[1], strData[2]);
                    if (newitem != null && ovvelayText != null && modality != null && !modality.isBlank()) {
                        ovvelayText.getOverlays(modality).add(newitem);
                        needUpdate.set(true);
                    }
                    // Reported as success once the header matches, even when parsing produced no
                    // item.
                    success = true;
                }
            }
            event.setDropCompleted(success);
            event.consume();
        });

        setOnDragDone(event -> {
            event.consume();
        });
    }

    private boolean isAcceptable(DragEvent event) {
        // Drags that start from this box itself are refused.
        return (event.getGestureSource() != this && event.getDragboard().hasString()
                && event.getDragboard().getString().startsWith(new String("OverlayItem@")));
    }

    private static final PseudoClass DRAG_OVER = PseudoClass.getPseudoClass("drag-over");

    public void setOverlayText(OverlayText ovvelayText, String modality) {
        this.ovvelayText = ovvelayText;
        this.modality = modality;
    }

    public void setHolderPos(Pos holderPos) {
        this.holderPos = holderPos;
    }

    public ObjectProperty<TextField> getSelected() {
        return selected;
    }

    /**
     * Only asks for focus; the selected property is then updated by the focus listener, not here.
     */
    public void setSelected(TextField selected) {
        if (selected != null)
            selected.requestFocus();
    }

    public OverlayItem AddOverlayItem(String key, String strData)  {
        OverlayItem overlayItem = null;
        // A blank payload leaves overlayItem null, so newItem builds a default item for the field
        // while null is returned to the caller.
        if(!strData.isBlank()) {
            overlayItem = new OverlayItem();
            JsonObject jsonobject = null;
            try {
                // A valid JSON value that is not an object fails this cast and lands in the catch,
                // so no field is added.
                jsonobject = (JsonObject) JsonParser.parseString(strData);
                if(overlayItem.fromJson(jsonobject))
                    overlayItem.position = holderPos;
                else
                    overlayItem = null;
            } catch (Exception e) {
                log.trace("strData is not JSON format: {}", e.getMessage());
                overlayItem = null;
                return null;
            }
        }

        // Keys other than "Text" and "DICOM Tag" first ask OverlayText to delete this item for the
        // modality; the drop handler then adds it again.
        if(key.compareTo(new String("Text")) != 0 && key.compareTo(new String("DICOM Tag")) != 0 && ovvelayText != null && modality != null && !modality.isBlank()) {
            if (ovvelayText.deleteOverlay(modality, overlayItem))
                needUpdate.set(true);
        }
        getChildren().add(newItem(key, overlayItem));
        return overlayItem;
    }

    /**
     * Labels the field by item type and returns false for a null item or an unhandled type.
     */
    public boolean SetOverlayItem(OverlayItem item, boolean bSelect) {
        if(item == null)
            return false;
        TextField tf = null;
        switch (item.type) {
            case Key:
                tf = newItem(item.strkey, item);
                break;
            case Tag:
                tf = newItem(item.name, item);
                break;
            case Text:
                tf = newItem("Text", item);
                break;
            default:
                return false;
        }
        if(tf != null) {
            getChildren().add(tf);
            if(bSelect)
                tf.requestFocus();
        }
        return true;
    }

    /**
     * Measures text width on a fresh Text node. newItem passes maxWidth 0, so d becomes 0 and
     * wrapping is turned off. The result is therefore the rounded-up natural width of the text.
     */
    protected double computeTextWidth(Font font, String text, double maxWidth) {
        Text helper = new Text();
        double DEFAULT_WRAPPING_WIDTH = helper.getWrappingWidth();
        double DEFAULT_LINE_SPACING = helper.getLineSpacing();
        String DEFAULT_TEXT = helper.getText();
        helper.getBoundsType();
        helper.setText(text);
        helper.setFont(font);
        helper.setWrappingWidth(0.0D);
        helper.setLineSpacing(0.0D);
        double d = Math.min(helper.prefWidth(-1.0D), maxWidth);
        helper.setWrappingWidth((int) Math.ceil(d));
        d = Math.ceil(helper.getLayoutBounds().getWidth());
        helper.setWrappingWidth(DEFAULT_WRAPPING_WIDTH);
        helper.setLineSpacing(DEFAULT_LINE_SPACING);
        helper.setText(DEFAULT_TEXT);
        return d;
    }

    protected TextField newItem(String key, OverlayItem item) {
        TextField tf = new TextField(key);
        tf.getStyleClass().add("overlaypreviewitem");
        tf.setEditable(false);
        // Adds 10 pixels of padding: a label 52.3 wide rounds up to 53 and gives a preferred width
        // of 63.
        tf.setPrefWidth(computeTextWidth(tf.getFont(), tf.getText(), 0.0D) + 10);

        // Resizes the field whenever its text changes.
        tf.textProperty().addListener((obs, oldVal, newVal) -> {
            tf.setPrefWidth(computeTextWidth(tf.getFont(), tf.getText(), 0.0D) + 10);
        });

        tf.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                selected.set(tf);
            } else if (selected.get() == tf) {
                selected.set(null);
            }
        });
        // Without a parsed item, a default one is built from the key so every field carries an
        // OverlayItem as user data.
        if(item == null) {
            if(key.compareTo(new String("Text")) == 0)
                item = new OverlayItem("Text", OverlayText.OverlayType.Text, "", "", "", holderPos);
            else if(key.compareTo(new String("DICOM Tag")) == 0)
                item = new OverlayItem("DICOM Tag", OverlayText.OverlayType.Tag, "", "", "", holderPos);
            else
                item = new OverlayItem(key, OverlayText.OverlayType.Key, key, "", "", holderPos);
        }
        tf.setUserData(item);

        // Each new field asks for focus, which lets it become the selected one.
        setSelected(tf);

        return tf;
    }
}
