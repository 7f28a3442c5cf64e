/*
 * Builds JavaFX ListView cell factories. Each method returns a Callback that makes a new anonymous
 * ListCell per call, and that cell's updateItem turns the current item into text, style, id,
 * tooltip or a graphic through functions the caller supplies. Every updateItem calls
 * super.updateItem first, then resets what that cell sets when the row is empty or the item is
 * null, because ListView reuses cells for different rows. The cells that hold controls create them
 * once per cell and report edits through a callback that reads getItem() when the event fires. The
 * ComboBox and plain-string variants reuse textCell and textGraphicCell.
 */
package elbelor.util.ui;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

/**
 * Factory methods for common ListView cell configurations.
 */
public final class CellFactoryUtils {

  private CellFactoryUtils() {
    // Throwing here, rather than only hiding the constructor, also stops instantiation through
    // reflection.
    throw new UnsupportedOperationException("Utility class");
  }

  // ========== Text-based Cells ==========
  /** Creates a cell that displays text. */
  public static <T> Callback<ListView<T>, ListCell<T>> textCell(Function<T, String> textExtractor) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // A null item is handled like an empty row, so a list entry of null shows a blank row and
        // is never passed to the extractor.
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(textExtractor.apply(item));
        }
      }
    };
  }

  /** Creates a cell with text and style. */
  public static <T> Callback<ListView<T>, ListCell<T>> styledTextCell(
      Function<T, String> textExtractor, Function<T, String> styleExtractor) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
          // The inline style is reset to an empty string so a reused cell does not keep the
          // previous item's style.
          setStyle("");
        } else {
          setText(textExtractor.apply(item));
          setStyle(styleExtractor.apply(item));
        }
      }
    };
  }

  /** Creates a cell with text, style, and ID. */
  public static <T> Callback<ListView<T>, ListCell<T>> styledTextCellWithId(
      Function<T, String> textExtractor, Function<T, String> styleExtractor,
      Function<T, String> idExtractor) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
          setStyle("");
          // The id is cleared as well, so CSS id selectors stop matching a row once it becomes
          // empty.
          setId(null);
        } else {
          setText(textExtractor.apply(item));
          setStyle(styleExtractor.apply(item));
          setId(idExtractor.apply(item));
        }
      }
    };
  }

  // ========== CheckBox Cells ==========
  /**
   * Creates a cell with a checkbox.
   */
  public static <T> Callback<ListView<T>, ListCell<T>> checkBoxCell(
      Function<T, Boolean> selectedExtractor, BiConsumer<T, Boolean> onSelectionChange) {
    return listView -> new ListCell<>() {
      private final CheckBox checkBox = new CheckBox();

      {
        // The item is read when the click happens, not when the cell is built, so after reuse the
        // callback receives the item the cell currently shows.
        checkBox.setOnAction(e -> {
          T item = getItem();
          if (item != null) {
            onSelectionChange.accept(item, checkBox.isSelected());
          }
        });
      }

      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          // Setting the state in code does not fire the action handler, so refreshing a row does
          // not call onSelectionChange.
          checkBox.setSelected(selectedExtractor.apply(item));
          // The label comes from toString() and is set on the cell itself, while the checkbox
          // carries no text.
          setText(item.toString());
          setGraphic(checkBox);
        }
      }
    };
  }

  /** Creates a cell with text and a checkbox. */
  public static <T> Callback<ListView<T>, ListCell<T>> checkBoxTextCell(Function<T, String> textExtractor,
      Function<T, Boolean> selectedExtractor, BiConsumer<T, Boolean> onSelectionChange) {
    return listView -> new ListCell<>() {
      private final CheckBox checkBox = new CheckBox();

      {
        checkBox.setOnAction(e -> {
          T item = getItem();
          if (item != null) {
            onSelectionChange.accept(item, checkBox.isSelected());
          }
        });
      }

      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          checkBox.setSelected(selectedExtractor.apply(item));
          // The text goes on the checkbox rather than the cell, so clicking the label also toggles
          // the box.
          checkBox.setText(textExtractor.apply(item));
          setGraphic(checkBox);
        }
      }
    };
  }

  // ========== Graphic Cells ==========
  /** Creates a cell with a graphic node. */
  public static <T> Callback<ListView<T>, ListCell<T>> graphicCell(Function<T, Node> graphicFactory) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          // graphicFactory runs on every update, so each refresh installs the node it returns at
          // that moment.
          setGraphic(graphicFactory.apply(item));
        }
      }
    };
  }

  /** Creates a cell with text and graphic. */
  public static <T> Callback<ListView<T>, ListCell<T>> textGraphicCell(Function<T, String> textExtractor,
      Function<T, Node> graphicFactory) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(textExtractor.apply(item));
          setGraphic(graphicFactory.apply(item));
        }
      }
    };
  }

  // ========== TextArea Cells ==========
  /**
   * Creates a cell with an editable multi-line text area.
   */
  public static <T> Callback<ListView<T>, ListCell<T>> editableTextAreaCell(
      Function<T, String> textExtractor, BiConsumer<T, String> onTextChange, double widthRatio) {
    return listView -> new ListCell<>() {
      private final TextArea textArea = new TextArea();
      private final HBox hbox = new HBox();

      {
        textArea.setWrapText(true);
        // Edits are pushed only when the area loses focus (newVal false), not on each keystroke,
        // and getItem() at that moment decides which item receives the text.
        textArea.focusedProperty().addListener((obs, oldVal, newVal) -> {
          if (!newVal) {
            T item = getItem();
            if (item != null) {
              onTextChange.accept(item, textArea.getText());
            }
          }
        });

        hbox.setSpacing(10);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.getChildren().add(textArea);
      }

      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          // Only the graphic is detached; the area keeps its old text until the next non-empty
          // update overwrites it.
          setGraphic(null);
        } else {
          textArea.setText(textExtractor.apply(item));
          // The width is taken from the list once per update, e.g. a ratio of 0.8 on a 500 px list
          // gives 400 px, and it does not follow later resizes until the cell updates again.
          textArea.setPrefWidth(getListView().getWidth() * widthRatio);

          // Adjust row count based on text
          String[] lines = textArea.getText().split("\\n");
          // "a\nb\nc" gives 3 rows; "\n" splits to an empty array, so Math.max keeps at least 1
          // row; trailing empty lines are dropped by split and add no rows.
          textArea.setPrefRowCount(Math.max(1, lines.length));

          setGraphic(hbox);
        }
      }
    };
  }

  // ========== Index-based Cells ==========
  /** Creates a cell that displays index and text. */
  public static <T> Callback<ListView<T>, ListCell<T>> indexedTextCell(Function<T, String> textExtractor) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          // getIndex() is zero-based, so the first row reads "1. " followed by the extracted text.
          setText((getIndex() + 1) + ". " + textExtractor.apply(item));
        }
      }
    };
  }

  // ========== Interactive Cells ==========
  /**
   * Creates a cell that responds to double-click.
   */
  public static <T> Callback<ListView<T>, ListCell<T>> clickableTextCell(Function<T, String> textExtractor,
      Consumer<T> onDoubleClick) {
    return listView -> new ListCell<>() {
      {
        setOnMouseClicked(event -> {
          // Any mouse button counts here, and the null check keeps double-clicks on empty rows
          // below the last item from firing.
          if (event.getClickCount() == 2 && getItem() != null) {
            onDoubleClick.accept(getItem());
          }
        });
      }

      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
        } else {
          setText(textExtractor.apply(item));
        }
      }
    };
  }

  /** Creates a cell with a tooltip. */
  public static <T> Callback<ListView<T>, ListCell<T>> tooltipTextCell(Function<T, String> textExtractor,
      Function<T, String> tooltipExtractor) {
    return listView -> new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          setGraphic(null);
          setTooltip(null);
        } else {
          setText(textExtractor.apply(item));
          String tooltipText = tooltipExtractor.apply(item);
          // A null or empty string leaves the cell without a tooltip; otherwise a new Tooltip is
          // built on each update.
          if (tooltipText != null && !tooltipText.isEmpty()) {
            setTooltip(new Tooltip(tooltipText));
          } else {
            setTooltip(null);
          }
        }
      }
    };
  }

  // ========== ComboBox Cells ==========
  /** Creates a cell factory for ComboBox cell rendering. */
  public static <T> Callback<ListView<T>, ListCell<T>> comboBoxTextCell(Function<T, String> textExtractor) {
    // The ComboBox variants return exactly the same factories as textCell and textGraphicCell.
    return textCell(textExtractor);
  }

  /** Creates a cell factory for ComboBox with icon/graphic. */
  public static <T> Callback<ListView<T>, ListCell<T>> comboBoxGraphicCell(Function<T, String> textExtractor,
      Function<T, Node> graphicFactory) {
    return textGraphicCell(textExtractor, graphicFactory);
  }

  // ========== Simple Callbacks ==========
  /** Creates a simple cell that just displays strings. */
  public static Callback<ListView<String>, ListCell<String>> stringCell() {
    // The identity function shows each string unchanged.
    return textCell(s -> s);
  }

  /** Creates a cell that displays strings with text wrapping. */
  public static Callback<ListView<String>, ListCell<String>> wrappingStringCell(double maxWidth) {
    return listView -> new ListCell<>() {
      private final Text text = new Text();

      {
        // A Text node is used as the graphic because its fixed wrapping width splits long strings
        // over several lines.
        text.setWrappingWidth(maxWidth);
      }

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          // The Text node keeps its last string but is detached, so nothing is shown for empty
          // rows.
          setGraphic(null);
        } else {
          text.setText(item);
          setGraphic(text);
        }
      }
    };
  }
}
