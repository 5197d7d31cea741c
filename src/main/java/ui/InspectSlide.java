/*
 * Shows a modal window with details of one slide. start builds a two-column grid and fills a
 * label/value table from loadImageInfo. It places the slide's thumbnail beside the table, together
 * with either a barcode image or a notice. loadImageInfo queries Core with the slide reference and
 * session ID given to the constructor, formats numbers through Main.df, and returns an ImageInfo,
 * or null when Core has no slide info. On null, start shows an error alert instead of the window;
 * any exception is printed and, when Main.logger is set, logged as severe with its stack trace.
 */
package ui;

import application.Main;

import com.pathomation.Core;

import data.HorizontalTableViewData;
import data.ImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import utilities.Utils;

public class InspectSlide {

	private Stage inspectSlideStage;

	/**
	 * Chooses both where the window opens relative to its owner and whether loadImageInfo rewrites
	 * slashes in the file name.
	 */
	private Boolean isLocal;
	private String sessionID;
	private String slideRef;

	private TableView<HorizontalTableViewData> tableVwInspectSlide;
	private TableColumn<HorizontalTableViewData, String> firstCol;
	private TableColumn<HorizontalTableViewData, String> secondCol;

	public InspectSlide(Boolean isLocal, String sessionID, String slideRef) {
		this.isLocal = isLocal;
		this.sessionID = sessionID;
		this.slideRef = slideRef;
	}

	public void start(Stage stage) {
		try {
			GridPane pane = new GridPane();
			ColumnConstraints column1 = new ColumnConstraints();
			// The table column grows with the window from at least 245 pixels, while the image
			// column is capped at 170, which fits the 430-pixel minimum window.
			column1.setMinWidth(245);
			column1.setHgrow(Priority.ALWAYS);
			ColumnConstraints column2 = new ColumnConstraints();
			column2.setMaxWidth(170);
			pane.getColumnConstraints().addAll(column1, column2);

			Scene inspectSlide = new Scene(pane, 430, 430);
			inspectSlide.getStylesheets().add("/main/resources/CSS/inspect_slide.css");
			inspectSlideStage = new Stage();

			try {
				// The title uses only the file-name part of the slide reference; if building that
				// name throws, a generic title is used instead.
				File fImageFile = new File(Utils.convertPathForUnixSystems(slideRef));
				inspectSlideStage.setTitle("Slide information for " + fImageFile.getName());
			} 
			catch (Exception ex) {
				inspectSlideStage.setTitle("Slide information");
			}

			inspectSlideStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/main/resources/pma_transfer_transparent.png")));
			inspectSlideStage.setScene(inspectSlide);
			inspectSlideStage.setMinHeight(430);
			inspectSlideStage.setMinWidth(430);
			// Modality and owner must be set before the stage is shown, because JavaFX rejects
			// these calls on a showing stage.
			inspectSlideStage.initModality(Modality.WINDOW_MODAL);
			inspectSlideStage.initOwner(stage);

			// Local slides open 90 pixels right of the owner's left edge, others 690 pixels right;
			// both open 200 pixels below its top.
			if (isLocal) {
				inspectSlideStage.setX(stage.getX() + 90);
				inspectSlideStage.setY(stage.getY() + 200);
			} 
			else {
				inspectSlideStage.setX(stage.getX() + 690);
				inspectSlideStage.setY(stage.getY() + 200);
			}

			pane.requestFocus();
			inspectSlideStage.setResizable(true);
			tableVwInspectSlide = new TableView<>();
			tableVwInspectSlide.getStyleClass().add("noheader");

			// First column
			firstCol = new TableColumn<>("");
			// The preferred width of 55% of the table width is clamped to 140–150; for example, a
			// 400-pixel table gives 220, shown as 150.
			firstCol.prefWidthProperty().bind(tableVwInspectSlide.widthProperty().multiply(0.55));
			firstCol.setMaxWidth(150);
			firstCol.setMinWidth(140);
			firstCol.setCellValueFactory(new PropertyValueFactory<>("label"));
			firstCol.getStyleClass().add("first-column");

			// Second column
			secondCol = new TableColumn<>("");
			// At 1.5 times the table width, the value column is wider than the table itself; the
			// unconstrained resize policy set below keeps it from being squeezed to fit.
			secondCol.prefWidthProperty().bind(tableVwInspectSlide.widthProperty().multiply(1.5));
			secondCol.setCellValueFactory(new PropertyValueFactory<>("value"));
			tableVwInspectSlide.getColumns().addAll(firstCol, secondCol);

			ObservableList<HorizontalTableViewData> data = FXCollections.observableArrayList();
			
			// Load Image info
			ImageInfo result = loadImageInfo(isLocal);
			// A slide without info is reported in an alert instead of the window.
			if (result == null) {
				// When loadImageInfo returns null, the stage built above is never shown; only this
				// alert, owned by the caller's stage, appears.
				Alert alert = new Alert(AlertType.ERROR, "No slide information is available for " + slideRef);
				alert.setTitle(inspectSlideStage.getTitle());
				alert.initOwner(stage);
				alert.show();
				return;
			}

			data.add(new HorizontalTableViewData("File Name", result.getFileName()));
			data.add(new HorizontalTableViewData("Width", result.getWidth() + " pixels"));
			data.add(new HorizontalTableViewData("Height", result.getHeight() + " pixels"));
			data.add(new HorizontalTableViewData("Max Zoom Level", result.getMaxZoomLevel()));
			data.add(new HorizontalTableViewData("Micrometes per pixel X", result.getMicrometesPerPixelX()));
			data.add(new HorizontalTableViewData("Micrometes per pixel Y", result.getMicrometesPerPixelY()));
			data.add(new HorizontalTableViewData("Physical size", result.getPhysicalSize()));
			data.add(new HorizontalTableViewData("Tile size", result.getTileSize()));
			data.add(new HorizontalTableViewData("Finger print", result.getFingerPrint()));
			data.add(new HorizontalTableViewData("Barcode text", result.getBarcodeText()));
			data.add(new HorizontalTableViewData("Layers", result.getLayers()));
			data.add(new HorizontalTableViewData("Channels", result.getChannels()));
			data.add(new HorizontalTableViewData("File format", result.getFileFormat()));
			
			// Physical size is shown in bytes
			if (!data.get(6).getValue().equals("")) {
				data.get(6).setValue(data.get(6).getValue().concat(" bytes"));
			}
			
			tableVwInspectSlide.getItems().clear();
			tableVwInspectSlide.refresh();
			tableVwInspectSlide.setItems(data);
			tableVwInspectSlide.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

			// Add to GridPane
			HBox tableHbox = new HBox() {
				{
					getChildren().add(tableVwInspectSlide);
					setPadding(new Insets(10, 0, 0, 0));
				}
			};

			pane.add(tableHbox, 0, 0, 1, 1);
			HBox.setHgrow(tableVwInspectSlide, Priority.ALWAYS);

			VBox vBox = new VBox() {
				{
					// The thumbnail from Core is cast to BufferedImage for conversion to a JavaFX
					// image; its display height is limited to 215 only when it is taller. For
					// example, a 300-pixel-high thumbnail is shown 215 high, while a 150-pixel one
					// is left as is.
					getChildren().add(new ImageView(SwingFXUtils.toFXImage((BufferedImage) result.getThumbnail(), null)) {
						{
							setMargin(this, new Insets(10, 10, 10, 10));
							if (((BufferedImage) result.getThumbnail()).getHeight() > 215) {
								setFitHeight(215);
							}
						}
					});

					// The barcode image is shown only when the associated image types include
					// "Barcode"; a null list or one without that entry shows the text notice
					// instead.
					if(result.getAssociatedImageTypes() != null && result.getAssociatedImageTypes().contains("Barcode")) {
						getChildren().add(new ImageView(SwingFXUtils.toFXImage((BufferedImage) result.getBarcodeImage(), null)) {
							{
								setMargin(this, new Insets(10, 10, 10, 10));
								setFitWidth(150);
								setFitHeight(120);
							}
						});
					}
					else {
						getChildren().add(new Label("No barcode available for this slide") {
							{
								setMargin(this, new Insets(10, 10, 10, 10));
								setWrapText(true);
							}
						});
					}
				}
			};

			pane.add(vBox, 1, 0, 1, 1);
			inspectSlideStage.show();
			// The Escape handler is attached to the stage, so a released Escape key anywhere in
			// the window closes it.
			inspectSlideStage.addEventHandler(KeyEvent.KEY_RELEASED, keyEvent -> {
				if(KeyCode.ESCAPE == keyEvent.getCode()) {
					inspectSlideStage.close();
				}
			});
		}
		catch(Exception ex) {
			ex.printStackTrace();

			if(Main.logger != null) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Main.logger.severe(sw.toString());
			}
		}
	}

	/**
	 * Loads slide details
	 * @param isLocal whether the slide is local, in which case the file name uses the system separator
	 * @return the slide details, or null if no slide info is available
	 */
	public ImageInfo loadImageInfo(boolean isLocal) {
		// Core returning null here is the only case that yields null; start treats it as a slide
		// without information.
		Map<String, Object> slideDetails = Core.getSlideInfo(slideRef, sessionID);
		
		if(slideDetails == null) {
			return null;
		}
		
		ImageInfo result = new ImageInfo();

		if(isLocal) {
			// Local references have forward slashes replaced by the platform separator held in
			// Utils.sep.
			result.setFileName(slideRef.replace("/", Utils.sep));
		} 
		else {
			result.setFileName(slideRef);
		}

		// Width, height, physical size and tile size are parsed as long and grouped by Main.df. A
		// missing key or a non-numeric value throws here, and the exception reaches start's catch
		// block, so no window or alert appears.
		result.setWidth(Objects.toString(Main.df.format(Long.parseLong(slideDetails.get("Width").toString())), ""));
		result.setHeight(Objects.toString(Main.df.format(Long.parseLong(slideDetails.get("Height").toString())), ""));
		result.setMaxZoomLevel(String.valueOf(Core.getMaxZoomLevel(slideRef, sessionID)));
		result.setMicrometesPerPixelX(Objects.toString(slideDetails.get("MicrometresPerPixelX").toString(), ""));
		result.setMicrometesPerPixelY(Objects.toString(slideDetails.get("MicrometresPerPixelY").toString(), ""));
		result.setPhysicalSize(Objects.toString(Main.df.format(Long.parseLong(slideDetails.get("PhysicalSize").toString())), ""));
		result.setTileSize(Objects.toString(Main.df.format(Long.parseLong(slideDetails.get("TileSize").toString())), ""));
		result.setFingerPrint(Objects.toString(Core.getFingerPrint(slideRef, sessionID), ""));
		result.setBarcodeImage(Core.getBarcodeImage(slideRef, sessionID));
		result.setBarcodeText(Objects.toString(Core.getBarcodeText(slideRef, sessionID), ""));
		result.setThumbnail(Core.getThumbnailImage(slideRef, sessionID, 0, 150));
		result.setChannels(String.valueOf(Core.getNumberOfChannels(slideRef, sessionID)));
		result.setLayers(String.valueOf(Core.getNumberOfLayers(slideRef, sessionID)));
		// The file format comes from a second getSlideInfo call rather than reusing slideDetails.
		result.setFileFormat(Objects.toString(Utils.getSpecificFileFormat(Core.getSlideInfo(slideRef, sessionID)), ""));
		result.setAssociatedImageTypes(Core.getAssociatedImageTypes(slideRef, sessionID));

		return result;
	}
}
