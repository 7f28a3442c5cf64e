/*
 * Builds a modal form for creating a user account, with required ID and password fields above a
 * separator and optional name, group and role fields below it. Edits to the ID field and both
 * password fields rerun checkValid, which shows the first problem found in the error label and
 * enables the OK button only when every check passes. Callers open the form through
 * showAndValidate and, on true, read the trimmed values through the getters.
 */
package elbelor.login;

import java.net.URL;
import java.util.AbstractMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import elbelor.cmn.I18nUtil;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mod.UserModel;
import elbelor.util.security.ValidationUtil;

public class NewUserDialog extends Dialog<ButtonType> {
	private final TextField userId;
	private final PasswordField password;
	private final PasswordField confirmPassword;
	private final TextField userName;
	private final TextField groupName;
	private final ComboBox<UserModel.Role> cbRole;
	private final Label errorLabel;
	/**
	 * Custom OK button type, kept so its button node can be looked up for enabling and so
	 * showAndValidate can tell it apart from Cancel.
	 */
	private final ButtonType loginButtonType;

	public NewUserDialog() {
		setTitle(I18nUtil.get("newuser.title"));
		setHeaderText(I18nUtil.get("newuser.header"));
		loginButtonType = new ButtonType(I18nUtil.get("newuser.ok"), ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);

		userId = new TextField();
		userId.setPromptText(I18nUtil.get("newuser.userId"));
		password = new PasswordField();
		password.setSkin(new MyFxVisiblePasswordFieldSkin(password, false));
		password.setPromptText(I18nUtil.get("newuser.password"));
		confirmPassword = new PasswordField();
		confirmPassword.setSkin(new MyFxVisiblePasswordFieldSkin(confirmPassword, false));
		confirmPassword.setPromptText(I18nUtil.get("newuser.confirmPassword"));
		Separator separator = new Separator();
		separator.setPadding(new Insets(0, 60, 0, 60));
		userName = new TextField();
		userName.setPromptText(I18nUtil.get("newuser.userName"));
		groupName = new TextField();
		groupName.setPromptText(I18nUtil.get("newuser.groupName"));
		cbRole = new ComboBox<>();
		cbRole.getItems().addAll(UserModel.Role.values());
		// Role defaults to doctor, so getUserRole returns a value even if the user never opens the
		// list.
		cbRole.getSelectionModel().select(UserModel.Role.doctor);

		errorLabel = new Label();
		errorLabel.setWrapText(true);
		errorLabel.setMaxWidth(Double.MAX_VALUE);
		// A fixed preferred height keeps room for a wrapped message whether or not one is
		// currently shown.
		errorLabel.setPrefHeight(50);
		errorLabel.setMaxHeight(Double.MAX_VALUE);
		errorLabel.setPadding(new Insets(5));
		errorLabel.getStyleClass().add("status-error");

		grid.add(new Label("* New User ID:"), 0, 0);
		grid.add(userId, 1, 0);
		grid.add(new Label("* Password:"), 0, 1);
		grid.add(password, 1, 1);
		grid.add(new Label("* Confirm Password:"), 0, 2);
		grid.add(confirmPassword, 1, 2);
		// The error label spans both columns, directly under the password rows it reports on.
		grid.add(errorLabel, 0, 3, 2, 1);
		grid.add(separator, 0, 4, 2, 1);
		grid.add(new Label("Name:"), 0, 5);
		grid.add(userName, 1, 5);
		grid.add(new Label("Group:"), 0, 6);
		grid.add(groupName, 1, 6);
		grid.add(new Label("Role:"), 0, 7);
		grid.add(cbRole, 1, 7);

		getDialogPane().setContent(grid);

		URL dialogCss = getClass().getResource("/dialogbox.css");
		if (dialogCss != null) {
			getDialogPane().getStylesheets().add(dialogCss.toExternalForm());
		}

		GridPane.setHgrow(userId, Priority.ALWAYS);
		GridPane.setHgrow(password, Priority.ALWAYS);
		GridPane.setHgrow(confirmPassword, Priority.ALWAYS);
		GridPane.setHgrow(errorLabel, Priority.ALWAYS);
		GridPane.setHgrow(separator, Priority.ALWAYS);
		GridPane.setHgrow(userName, Priority.ALWAYS);
		GridPane.setHgrow(groupName, Priority.ALWAYS);
		GridPane.setHgrow(cbRole, Priority.ALWAYS);

		Node loginButton = getDialogPane().lookupButton(loginButtonType);
		// Starts disabled because no listener has run yet; the empty form would fail the ID check
		// anyway.
		loginButton.setDisable(true);

		// Only these three fields are watched; name, group and role are never validated and cannot
		// change the button state.
		userId.textProperty().addListener((observable, oldValue, newValue) -> checkValid());
		password.textProperty().addListener((observable, oldValue, newValue) -> checkValid());
		confirmPassword.textProperty().addListener((observable, oldValue, newValue) -> checkValid());

		// Deferred to a later pulse of the FX thread, so the focus request runs after the
		// constructor has returned.
		Platform.runLater(userId::requestFocus);
	}

	public String getUserID() {
		return userId.getText().trim();
	}

	/**
	 * Trimmed, matching the text that checkValid validated and compared, so leading or trailing
	 * spaces typed by the user never reach the caller.
	 */
	public String getUserPassword() {
		return password.getText().trim();
	}

	public String getUserName() {
		return userName.getText().trim();
	}

	public String getUserGroup() {
		return groupName.getText().trim();
	}

	public UserModel.Role getUserRole() {
		return cbRole.getValue();
	}
	
	/**
	 * Resets to a valid state first, then applies checks in order: ID present, password present,
	 * password policy, confirmation match. Each failing check writes its message and disables the
	 * button, so only the first failure is shown. Example: a non-blank password that passes the
	 * policy but differs from the confirmation shows only the mismatch message.
	 */
	private void checkValid() {
		Node loginButton = getDialogPane().lookupButton(loginButtonType);
		errorLabel.setText(""); // 초기화                                    
		loginButton.setDisable(false);

		if (userId.getText().isBlank()) {
			errorLabel.setText(I18nUtil.get("newuser.error.enterId"));
			loginButton.setDisable(true);
			return;
		}
		if (password.getText().isBlank()) {
			errorLabel.setText(I18nUtil.get("newuser.error.enterPassword"));
			loginButton.setDisable(true);
			return;
		}

		// The policy check receives the trimmed text, as does the match check below.
		AbstractMap.SimpleEntry<Boolean, String> passwordValidationResult = ValidationUtil
				.validatePassword(password.getText().trim());
		// The key holds pass or fail; the value is a detail string inserted into the localized
		// message.
		if (!passwordValidationResult.getKey()) {
			errorLabel.setText(I18nUtil.get("newuser.error.passwordValidation", passwordValidationResult.getValue()));
			loginButton.setDisable(true);
			return;
		}

		// This is the last check, so it needs no return. Comparison is on trimmed text, so "abc "
		// and "abc" count as equal.
		if (!password.getText().trim().equals(confirmPassword.getText().trim())) {
			errorLabel.setText(I18nUtil.get("newuser.error.passwordMismatch"));
			loginButton.setDisable(true);
		}		
	}

	/**
	 * Blocks until the dialog closes; true only for the OK button, false for Cancel or a close
	 * with no result.
	 */
	public boolean showAndValidate() {
		Optional<ButtonType> result = showAndWait();

		if (result.isPresent()) {
			return result.get() == loginButtonType;
		}
		return false;
	}
}
