package elbelor.rpt;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * MassBaseModel의 [] 부분의 값 채우기 오브젝트.
 * <br>[] 부분의 값을 inline에서 처리할 수 있도록 UI에서 적용하여 폭 조정, 편집에 따라 값을 실제 적용.
 *
 *
 */
public class EditableLabel extends TextField {

    private final double RIGHT_MARGIN = 15.0;
    protected MassBaseModel curModel = null;

    /**
     * 생성자.
     *
     * @param x 시작 x 좌표
     * @param y 시작 y 좌표
     */
    public EditableLabel(double x, double y) {
        relocate(x, y);
        getStyleClass().add("editable-label");
        setPrefWidth(RIGHT_MARGIN);
        // A new TextField has empty text, so the field starts hidden and RIGHT_MARGIN (15) wide.
        setVisible(!getText().isEmpty());
        setEditable(true);

        // mouse clicked 이벤트 처리해서, 텍스트가 있으면 editable true로 변경함.
        setOnMouseClicked((MouseEvent mouseEvent) -> {
            // A single primary click turns editing on only when there is text. It then consumes
            // the click and puts the caret at the end.
            if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                if (mouseEvent.getClickCount() == 1) {
                    final boolean bEditable = this.isEditable();
                    if (!bEditable) {
                        this.setEditable(!getText().isEmpty());
                        final boolean bEditable2 = this.isEditable();
                        if (bEditable != bEditable2) {
                            // editable 이 true로 변경됨.
                            mouseEvent.consume();
                            final int value = getText().length();
                            positionCaret(value);
                        }
                    }
                }
            }
        });

        // 입력된 텍스트에 대해서, 사이즈 조정 처리. 
        this.textProperty().addListener((ObservableValue<? extends String> observable, String oldTextString, String newTextString) -> {
            // Any text change shows the field again and sets its width to the measured text plus
            // 15; text measuring 40 gives 55.
            setVisible(true);

            final Text theText = new Text(newTextString);
            theText.setFont(getFont());
            final double width = theText.getBoundsInLocal().getWidth();
            setPrefWidth(width + RIGHT_MARGIN);
            Platform.runLater(() -> {
                layout();

                // Only a change from empty to whitespace grabs focus and selects all.
                if (oldTextString.isEmpty() && newTextString.isBlank()) {
                    requestFocus();
                    selectAll();
                }
            });
        });

        addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                // ENTER is stopped in the filter so it never reaches a default button. Dropping
                // focus afterwards ends input.
                e.consume();  // default button 동작을 막음
                Platform.runLater(() -> {
                    setFocused(false); // 포커스 해제하면서 입력완료처리
                });
            }
        });
        
        Platform.runLater(this::requestFocus);
    }

    public MassBaseModel getCurModel() {
        return curModel;
    }

    public void setCurModel(MassBaseModel curModel) {
        this.curModel = curModel;
    }
}
