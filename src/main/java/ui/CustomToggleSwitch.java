/*
 * Builds a two-part switch inside an HBox, with a button on the left and a label on the right,
 * each sized to half the box's width. A click on either one flips a single boolean property that
 * callers observe through switchOnProperty. The constructor runs init, which sets the texts, adds
 * the children, wires both click handlers, then applies fixed styling and the size bindings. The
 * mode string is read and written only through getMode and setMode; the click handlers change only
 * the property.
 */
package ui;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

/**
 * Defines the custom toggle switch between PMA.core and My Pathomation
 *
 */
public class CustomToggleSwitch extends HBox {

	// Define fields
	private final Label label = new Label();
	private final Button button = new Button();
	private String mode = "PMA.core Mode";
	/**
	 * Starts false; each click inverts it, so two clicks bring it back to false.
	 */
	private SimpleBooleanProperty switchedOn = new SimpleBooleanProperty(false);

	// Property methods
	public SimpleBooleanProperty switchOnProperty() {
		// Returns the live property object, so listeners that callers attach see every flip made
		// by the click handlers.
		return switchedOn;
	}

	/**
	 * Initializes the toggle button 
	 */
	private void init() {
		label.setText("My Pathomation");
		button.setText("PMA.core");
		mode = "PMA.core Mode";

		// The button is added first so that, with CENTER_LEFT alignment, it sits on the left half.
		getChildren().addAll(button, label);

		button.setOnAction((ActionEvent event) -> {
			switchedOn.set(!switchedOn.get());
		});

		// A Label has no action event, so a mouse-click handler makes it toggle the same property
		// as the button.
		label.setOnMouseClicked((MouseEvent event) -> {
			switchedOn.set(!switchedOn.get());
		});

		setStyle();
		// Runs after setStyle, so the halves are computed from the 260-pixel width set there: each
		// child gets a preferred width of 130 and a height of 18.
		bindProperties();
	}

	private void setStyle() {
		setWidth(260);
		setMaxWidth(260);
		setHeight(18);
		setPrefHeight(18);
		setMaxHeight(18);

		label.setAlignment(Pos.CENTER);
		label.setStyle("-fx-opacity: 0.5;");
		// Both graphics are read from the classpath during construction, so building the switch
		// depends on these image resources being present.
		label.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/main/resources/deactivated.png"))));

		setStyle("-fx-border-style: solid outside; -fx-border-width: 2;"
				+ " -fx-border-radius: 10; -fx-border-color:skyblue; -fx-background-color: white; -fx-background-radius: 10;"
				);

		button.setStyle("-fx-background-radius: 10 0 0 10;"
				+ "-fx-background-color: skyblue; -fx-text-fill:#4169E1;"
				+ "-fx-font-weight: bold;"
				);

		button.setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/main/resources/activated.png"))));

		setAlignment(Pos.CENTER_LEFT);
	}

	private void bindProperties() {
		label.prefWidthProperty().bind(widthProperty().divide(2));
		label.prefHeightProperty().bind(heightProperty());

		button.prefWidthProperty().bind(widthProperty().divide(2));
		button.prefHeightProperty().bind(heightProperty());
		// Caps the button at the box's maximum height of 18 so it cannot grow taller than the
		// bordered box.
		button.maxHeightProperty().bind(maxHeightProperty());
	}

	public CustomToggleSwitch() {
		init();
	}

	/**
	 * @return the label
	 */
	public Label getLabel() {
		return label;
	}

	/**
	 * @return the button
	 */
	public Button getButton() {
		return button;
	}

	/**
	 * @return the mode
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}
}
