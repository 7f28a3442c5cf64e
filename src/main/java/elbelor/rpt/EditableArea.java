/*
 * A Label that shows a report sentence with a first-line or hanging indent and, when marked
 * deleted, a grey struck-through rendering. While the label is editable, a primary-button click
 * looks up the item in the attached report maker, using this node's user data as the key. It then
 * opens a dialog with the original and modified text, sends the chosen result to
 * UpdateAdditionalText, and sets needUpdate. Each setter for the text, the indent or the deleted
 * flag rebuilds the displayed text from all three.
 */
package elbelor.rpt;

import java.util.Optional;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import elbelor.util.ui.JavaFXUtil;

public class EditableArea extends Label {

    // Pseudo-class for the editable state.
    private static final PseudoClass EDITABLE_PSEUDO_CLASS = PseudoClass.getPseudoClass("editable");
    /**
     * Source of the RMItem lookups and target of the updates; while it is null, clicks do nothing.
     */
    protected BaseReportMaker reportMaker = null;
    BooleanProperty editable = new SimpleBooleanProperty(false);
    /**
     * Unformatted source text; the label's own text is the indented, and possibly struck-through,
     * version derived from it.
     */
    SimpleStringProperty originaltext = new SimpleStringProperty("");
    /**
     * The default of -2 indents every line after the first by two spaces.
     */
    SimpleDoubleProperty firstlineIndent = new SimpleDoubleProperty(-2);  // 0 = 들여쓰기 없음, 양수면 앞에 공백 추가, 음수면 둘째 줄부터 들여쓰기
    /**
     * Remembered so that later text or indent changes keep the struck-through rendering.
     */
    private boolean deleted = false;

    /**
     * 기본 생성자
     *
     */
    public EditableArea() {
        getStyleClass().add("editable-area");
        // Mirrors the editable flag into the :editable pseudo-class so that CSS can style editable
        // areas.
        editable.addListener((InvalidationListener) e -> {
            pseudoClassStateChanged(EDITABLE_PSEUDO_CLASS, editable.get());
        });

        setWrapText(true);
        setOnMouseClicked((MouseEvent mouseEvent) -> {
            if (!isEditable()) {
                return;
            }

            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (reportMaker == null) {
                    return;
                }

                // The item key comes from userData, which must be set before an editable area with
                // a report maker is clicked.
                RMItem ri = reportMaker.Find(getUserData().toString());
                if (ri == null) {
                    return;
                }

                Dialog<String> dialog = new Dialog();
                dialog.setTitle("Edit report content");
                dialog.setResizable(true);

                DialogPane dialogPane = dialog.getDialogPane();
                dialogPane.setPrefSize(720.0, 440.0);

                // Captured once so that the third button's label and the result converter agree: a
                // deleted item offers a reset, any other item offers deletion.
                boolean wasDeleted = ri.isDeleted();
                ButtonType actionButtonType = new ButtonType(
                        wasDeleted ? "Reset to original" : "Delete sentence",
                        ButtonBar.ButtonData.OTHER
                );
                dialogPane.getButtonTypes().addAll(ButtonType.OK, actionButtonType, ButtonType.CANCEL);

                Label textOrigin = new Label("Original content");
                TextArea textAreaOrigin = new TextArea(ri.getOriginalText());
                textAreaOrigin.setPrefHeight(140);
                textAreaOrigin.setWrapText(true);
                textAreaOrigin.setEditable(false);
                
                // A deleted item opens with an empty edit box. Otherwise a blank additional_text
                // is pre-filled with the original text without its prefix (getText adds it).
                String original = ri.text.get().isEmpty() ? ri.empty.get() : ri.text.get();
                TextArea textArea = new TextArea(wasDeleted ? "" : ri.additional_text.get());
                
                HBox hbox = new HBox();
                Label textChanged = new Label("Modified Content");
                Button btnReset = new Button("Reset");
                btnReset.setOnAction((ActionEvent e) -> {
                    // Reset restores the item's text, or its empty fallback when that text is
                    // empty, not the previously edited additional text.
                    textArea.setText(original);
                });
                Region rgnSpacer = new Region();
                HBox.setHgrow(rgnSpacer, Priority.ALWAYS);
                hbox.getChildren().addAll(textChanged, rgnSpacer, btnReset);
                
                if (!wasDeleted && textArea.getText().isBlank()) {
                    textArea.setText(original);
                }

                textArea.setPrefHeight(160);
                textArea.setWrapText(true);
                // The caret is placed at the end so that typing appends to the pre-filled text.
                textArea.positionCaret(textArea.getText().length());
                
                VBox content = new VBox(10, textOrigin, textAreaOrigin, hbox, textArea);
                VBox.setVgrow(textAreaOrigin, Priority.SOMETIMES);
                VBox.setVgrow(textArea, Priority.ALWAYS );
                dialogPane.setContent(content);

                // Deferred so that focus is requested once the dialog is showing, since
                // showAndWait blocks until it closes.
                Platform.runLater(textArea::requestFocus);

                // OK with blank text yields the deleted-sentence marker string, and OK with other
                // text yields that text. The action button yields "" to reset a deleted item or
                // the marker to delete one. Cancel or closing yields null, so showAndWait returns
                // an empty Optional and nothing is updated.
                dialog.setResultConverter((ButtonType button) -> {
                    if (button == ButtonType.OK) {
                        String edited = textArea.getText();
                        if (edited != null && edited.isBlank()) {
                            return "\ue000__MPVIEW_SENTENCE_DELETED__";
                        }
                        return edited;
                    } else if (button == actionButtonType) {
                        return wasDeleted ? "" : "\ue000__MPVIEW_SENTENCE_DELETED__";
                    }
                    return null;
                });
                
                JavaFXUtil.setupAlertForCenteredDisplay_Dialog(dialog);
                Optional<String> optionalResult = dialog.showAndWait();
                optionalResult.ifPresent((String text) -> {
                    // Every returned string, including "" and the marker, is passed to the report
                    // maker under the same key, and needUpdate is then raised.
                    reportMaker.UpdateAdditionalText(getUserData().toString(), text);
                    reportMaker.needUpdate.set(true);
                });

                // Reached only after a handled primary click; the early returns leave the event
                // unconsumed.
                mouseEvent.consume();
            }
            
        });
    }

    /**
     * 생성자:2
     *
     * @param strText
     */
    public EditableArea(String strText) {
        this();
        // Renders at once, using the default indent.
        setOriginalText(strText);
    }

    public int getFirstlineIndent() {
        return (int) firstlineIndent.get();
    }

    public void setFirstlineIndent(int indent) {
        firstlineIndent.set(indent);
        // The strike-through is kept if the area is currently shown as deleted.
        setText(deleted ? strikeThrough(convertIndent()) : convertIndent());
    }

    public boolean isEditable() {
        return editable.get();
    }

    public void setEditable(boolean editable) {
        this.editable.set(editable);
    }

    public BaseReportMaker getReportMaker() {
        return reportMaker;
    }

    public void setReportMaker(BaseReportMaker reportMaker) {
        this.reportMaker = reportMaker;
    }

    public void setOriginalText(String strText) {
        originaltext.set(strText);
        setText(deleted ? strikeThrough(convertIndent()) : convertIndent());
    }

    /**
     * Switches between struck-through grey text and plain text; clearing the style removes any
     * other inline style on the label as well.
     */
    public void setDeletedDisplay(boolean deleted) {
        this.deleted = deleted;
        if (deleted) {
            setText(strikeThrough(convertIndent()));
            setStyle("-fx-text-fill: #a0a0a0;");
        } else {
            setText(convertIndent());
            setStyle("");
        }
    }

    /**
     * Appends U+0336, the combining long stroke overlay, after every character except CR and LF,
     * so line breaks stay intact. For example, "ab\nc" becomes a, U+0336, b, U+0336, \n, c,
     * U+0336. Null and empty input are returned unchanged.
     */
    public static String strikeThrough(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c);
            if (c == '\n' || c == '\r') {
                continue;
            }
            sb.append('\u0336');
        }
        return sb.toString();
    }

    /**
     * 주어진 문자열 들여쓰기 처리.
     *
     * @return
     */
    protected String convertIndent() {
        // For example, an indent of 3 with "x" gives "   x". An indent of -2 wraps the text and
        // indents each continuation line by two spaces. An indent of 0 returns the text unchanged.
        String ori = originaltext.get();
        if (getFirstlineIndent() > 0) {
            String strIndent = "";
            for (int n = 0; n < getFirstlineIndent(); n++) {
                strIndent += " ";
            }
            return strIndent + ori;
        } else if (getFirstlineIndent() < 0) {
            return convertFirstlineIndent(ori, Math.abs(getFirstlineIndent()));
        } else {
            return ori;
        }
    }

    /**
     * 주어진 문자열을 첫줄을 제외한 나머지 줄만 들여쓰기 처리
     *
     * @param strText 대상 문자열
     * @param indent 들여쓰기 칸수(공백기준)
     * @return
     */
    protected String convertFirstlineIndent(String strText, int indent) {
        // Splits the source into hard lines and re-joins them with the platform line separator. A
        // line that fits its width limit is kept whole, prefixed with the indent unless it is the
        // first line. A wider line is word-wrapped by measuring text in the label's font.
        final double WIDTH_CORRECTION_VALUE = 1.1;		// 계산된 width의 WIDTH_CORRECTION_VALUE 배를 계산값으로 처리
        double limitWidthFirst = getMaxWidth();		// label의 최대 width 값을 가져와서, 1라인의 최대 width값으로 처리하고,
        double limitWidthSecond = limitWidthFirst;			// 들여쓰기된 라인의 width값=(1라인width-공백 indent width) 값으로 처리함

        // A negative max width, such as the computed-size sentinel, is treated as unlimited, so no
        // line wraps.
        if (limitWidthFirst < 0) {
            limitWidthFirst = Double.MAX_VALUE;
        }

        // indent(공백) width 계산, 첫 라인과 그 다음 라인 시작위치를 위한 max width 값 계산
        String strIndent = "";
        for (int n = 0; n < Math.abs(indent); n++) {
            strIndent += " ";
        }
        Text theTextSpace = new Text(strIndent);
        theTextSpace.setFont(getFont());
        theTextSpace.maxWidth(limitWidthFirst);
        Bounds tb = theTextSpace.getBoundsInLocal();
        // Continuation lines get the max width minus the pixel width of the indent spaces, so
        // indented lines end no further right than the first line.
        limitWidthSecond = limitWidthFirst - tb.getWidth();			// 들여쓰기된 라인의 width값=(1라인width-공백 indent width) 값 

        // \R matches any line-break sequence, so CRLF, LF and CR input all split the same way.
        String[] lines = strText.split("\\R");
        StringJoiner sj = new StringJoiner(System.lineSeparator());
        for (int n = 0; n < lines.length; n++) {
            // 시작라인이 다르기 때문에 max max를 다르게 설정. 1라인은 원래 max값, 그 이후 라인은 들여쓰기된 문자열 길이가 변경된 max width값
            double limitWidth = ((n == 0) ? limitWidthFirst : limitWidthSecond);
            Text theText = new Text(lines[n]);
            theText.setFont(getFont());
            theText.maxWidth(limitWidth);
            Bounds tb1 = theText.getBoundsInLocal();
            double width = tb1.getWidth();
            if (width > limitWidth) {
                String[] words = lines[n].split(" ");
                // 기본적으로 2라인부터 들여쓰기를 처리하므로, 1라인일 경우에는 들여쓰기 처리를 하지 않는 정책으로 코딩처리...
                String tempString = "";		// first line 이면 공백

                int linec = 0;
                for (String word : words) {				// 단어별로 line width를 계산
                    // Only the first chunk of the first line uses the full width; every later
                    // chunk uses the reduced width.
                    limitWidth = ((n == 0 && linec == 0) ? limitWidthFirst : limitWidthSecond);
                    theText.maxWidth(limitWidth);
                    theText.setText(tempString + word + " ");
                    // Widths are inflated by 10% before the comparison. With a limit of 100 and
                    // 30-pixel words, three words measure 90, which scales to 99 and fits; a
                    // fourth gives 132 and starts a new line.
                    final double calcwidth = theText.getBoundsInLocal().getWidth() * WIDTH_CORRECTION_VALUE;
                    if (calcwidth > limitWidth) {
                        ++linec;

                        // 현재 word를 더하면 width값이 초과하므로, 계산값 tempString을 String 조합대상에 누적하고, 다음라인으로 word + " "를 처리
                        if (!tempString.isBlank()) {
                            // A blank chunk is skipped, so a first word that alone exceeds the
                            // limit produces no empty line and instead starts an indented line.
                            sj.add(tempString);
                        }
                        tempString = strIndent + word;
                        tempString += " ";
                    } else {	// 아직 초과하지 않았으므로, 다음 원소(word)를 더해서  width 계속 계산.
                        tempString += word;
                        tempString += " ";
                    }
                }			// end for	    	

                // Only the last chunk loses its trailing space; chunks flushed earlier keep it.
                if (tempString.endsWith(" ")) {
                    tempString = tempString.substring(0, tempString.length() - 1);
                }
                // 마지막 word 까지  처리한 후, 거기까지 선택된 문자열 조합처리
                if (!tempString.isBlank()) {
                    sj.add(tempString);
                }
            } else {
                // 아직 초과 없었으므로, 현재까지 기록
                if (n == 0) {
                    sj.add(lines[n]);
                } else {
                    sj.add(strIndent + lines[n]);
                }
            }
        }			// end for
        return sj.toString();
    }
}
