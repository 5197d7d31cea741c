package ui;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class PasswordDialog extends Dialog<String> {

	private PasswordField passwordField;

	/**
	 * Returns the typed text only for OK; Cancel or closing yields a null result.
	 */
	public PasswordDialog() {
		// Set the dialog title and header
		setTitle("Enter password");
		setHeaderText("Please enter a password for this connection:");

		// Set the button types
		ButtonType loginButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		getDialogPane().getButtonTypes().addAll(loginButtonType, ButtonType.CANCEL);

		// Create the password field
		passwordField = new PasswordField();
		passwordField.setPromptText("Password");

		// Create a layout for the dialog content
		HBox content = new HBox();
		content.getChildren().add(passwordField);

		content.setPadding(new Insets(20));
		HBox.setHgrow(passwordField, Priority.ALWAYS);

		getDialogPane().setContent(content);
		// Focus is requested on a later pulse, because before the dialog is shown the field cannot
		// take focus.
		Platform.runLater(() -> passwordField.requestFocus());

		// Convert the result when the OK button is clicked
		setResultConverter(dialogButton -> {
			if (dialogButton == loginButtonType) {
				return passwordField.getText();
			} else {
				return null;
			}
		});
	}

	public PasswordField getPasswordField() {
		return passwordField;
	}
}
