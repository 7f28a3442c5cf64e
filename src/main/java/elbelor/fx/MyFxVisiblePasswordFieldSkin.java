/*
 * A TextFieldSkin for PasswordField that adds a small eye button on the right to switch between
 * bullets and plain text. The mask flag is read by maskText(); writing the text back to itself
 * makes the field redraw through maskText after the flag changes. The button shows only while the
 * field has focus and holds text, and losing focus always restores masking.
 */
package elbelor.fx;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.PasswordField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * PasswordField 의 비밀번호 표시 스킨
 * 보이는/안보이게 별도버튼 추가 커스터마이징
 */
public class MyFxVisiblePasswordFieldSkin extends TextFieldSkin {

	private final Button actionButton = new Button("View");
	private final SVGPath actionIcon = new SVGPath();
	private boolean mask = true;

	public MyFxVisiblePasswordFieldSkin(PasswordField textField, boolean isDarkMode) {
		super(textField);
		// Recompute the displayed text now that the mask flag holds its initial value.
		textField.setText(textField.getText());

		actionButton.setId("actionButton");
		actionButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		// Min and max width are both 20, so the 5-pixel preferred width is overridden and the
		// button stays 20 wide.
		actionButton.setPrefSize(5, 5);
		actionButton.setMaxWidth(20);
		actionButton.setMinWidth(20);
		actionButton.setFocusTraversable(false);
		actionButton.setStyle("-fx-background-color: transparent");
		getChildren().add(actionButton);
		actionButton.setCursor(Cursor.HAND);
		actionButton.toFront();

		actionIcon.setContent(Icons.VIEWER.getContent());
		actionIcon.setScaleX(0.8);
		actionIcon.setScaleY(0.8);
		Color iconColor = isDarkMode ? Color.WHITE : Color.BLACK;
		actionIcon.setFill(iconColor);
		actionButton.setGraphic(actionIcon);
		// Hidden until the field is focused and non-empty, as enforced by the two listeners below.
		actionButton.setVisible(false);

		// Flips the mask and its icon, redraws the text, and moves the caret to the end so typing
		// continues after the last character.
		actionButton.setOnMouseClicked(event -> {
			if (mask) {
				actionIcon.setContent(Icons.VIEWER_OFF.getContent());
				mask = false;
			} else {
				actionIcon.setContent(Icons.VIEWER.getContent());
				mask = true;
			}
			textField.setText(textField.getText());
			textField.end();
		});

		textField.textProperty().addListener((observable, oldValue, newValue) -> {
			actionButton.setVisible(textField.isFocused() && newValue != null && !newValue.isEmpty());
		});

		textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
			actionButton.setVisible(newValue && textField.getLength() > 0);
			// On blur the field returns to masked mode with the matching icon, so plain text never
			// stays visible unattended.
			if (!newValue) {
				mask = true;
				actionIcon.setContent(Icons.VIEWER.getContent());
				textField.setText(textField.getText());
				textField.end();
			}
		});
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		super.layoutChildren(x, y, w, h);
		// Placed after the text layout over the whole area, right-aligned and vertically centred,
		// so the button overlays the text's right edge.
		layoutInArea(actionButton, x, y, w, h, 0, HPos.RIGHT, VPos.CENTER);
	}

	@Override
	protected String maskText(String txt) {
		if (getSkinnable() instanceof PasswordField && mask) {
			int n = txt.length();
			// One bullet per character keeps the shown length equal to the real one, so caret
			// positions still match.
			return "•".repeat(n);
		} else {
			return txt;
		}
	}
}
