/*
 * Builds and, when needed, shows a side-by-side window that compares a slide before and after a
 * transfer. The left column describes the slide at origin and the right the transferred copy, each
 * with a thumbnail and a label/value table listing zoom-level count, fingerprint, size and folder.
 * The constructor only stores its arguments, and start does all the work: it checks that Core and
 * the relevant session still respond, queries Core for both slides and compares the fingerprints.
 * The window is shown only on a mismatch or when forced, and any failure along the way ends in an
 * error alert instead.
 */
package ui;

import application.Main;

import com.pathomation.Core;

import data.HorizontalTableViewData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import utilities.Utils;

/**
 * Holds the inputs of one comparison; start should be called once per instance, since it creates a
 * new stage and overwrites the table and column fields.
 */
public class ThumbnailIntegrityCheck {

	private Stage thumbnailIntegrityCheckStage;
	private TableView<HorizontalTableViewData> tableVwSlideAtOrigin;
	private TableView<HorizontalTableViewData> tableVwTransferredSlide;
	private TableColumn<HorizontalTableViewData, String> firstColLeft;
	private TableColumn<HorizontalTableViewData, String> secondColLeft;
	private TableColumn<HorizontalTableViewData, String> firstColRight;
	private TableColumn<HorizontalTableViewData, String> secondColRight;
	/**
	 * Slide paths on each side, passed to every Core call together with the matching session ID
	 * below.
	 */
	private String slideAtOrigin;
	private String transferredSlide;
	private String sessionIDAtOrigin;
	private String sessionIDAtTargetSite;
	/**
	 * Set inside start before the cell factories run, and read by the fingerprint cells when they
	 * render to decide on red text.
	 */
	private boolean fingerprintMatches = false;
	/**
	 * Compared against "Upload" and "Download"; any other value takes the same branches as a
	 * download wherever only "Upload" is tested.
	 */
	private String operation;
	/**
	 * Shown as given in the last row of the right-hand table, without parsing.
	 */
	private String duration;
	private Boolean forceIntegrityCheck = false;

	public ThumbnailIntegrityCheck(String slideAtOrigin, String transferredSlide, String sessionIDAtOrigin, String sessionIDAtTargetSite, String operation, String duration, Boolean... forceIntegrity) {
		// Only the first vararg is used; calling without it leaves the check unforced, so the
		// window appears only on a fingerprint mismatch.
		this.forceIntegrityCheck = forceIntegrity.length > 0 ? forceIntegrity[0] : false;
		this.slideAtOrigin = slideAtOrigin;
		this.transferredSlide = transferredSlide;
		this.sessionIDAtOrigin = sessionIDAtOrigin;
		this.sessionIDAtTargetSite = sessionIDAtTargetSite;
		this.operation = operation;
		this.duration = duration;
	}

	public void start(Stage primaryStage) {
		// instantiate the thumbnail integrity of a slide stage
		try {
			// thumbnail integrity layout default GridPane
			GridPane thumbnailIntegrityCheckGridPane = new GridPane();

			// best fit column constraints for a 2 column 50% thumbnailIntegrityCheckGridPane layout
			ColumnConstraints colConstraints0 = new ColumnConstraints();
			colConstraints0.setPercentWidth(50);
			ColumnConstraints colConstraints1 = new ColumnConstraints();
			colConstraints1.setPercentWidth(50);
			thumbnailIntegrityCheckGridPane.getColumnConstraints().addAll(colConstraints0, colConstraints1);
			// Fixed 430 by 430 scene; together with the 50% column constraints, each slide gets
			// half the width.
			Scene thumbnailIntegrityCheckScene = new Scene (thumbnailIntegrityCheckGridPane, 430, 430);
			thumbnailIntegrityCheckScene.getStylesheets().add("/main/resources/CSS/thumbnail_integrity_check.css");

			thumbnailIntegrityCheckStage = new Stage();
			thumbnailIntegrityCheckStage.setTitle("Thumbnail integrity check for [" + new File(slideAtOrigin).getName()+"]");
			thumbnailIntegrityCheckStage.getIcons().add(new Image(getClass().getResourceAsStream("/main/resources/pma_transfer_transparent.png")));
			thumbnailIntegrityCheckStage.setScene(thumbnailIntegrityCheckScene);
			thumbnailIntegrityCheckStage.initModality(Modality.NONE);
			// The window is owned by the caller's stage but non-modal, so the main window stays
			// usable while it is open.
			thumbnailIntegrityCheckStage.initOwner(primaryStage);
			thumbnailIntegrityCheckGridPane.requestFocus();
			thumbnailIntegrityCheckStage.setResizable(false);
			// One alert is prepared up front and reused by whichever precondition below fails;
			// each failure returns before any table or thumbnail is built.
			Alert a = new Alert(AlertType.ERROR);
			a.setHeaderText("Action forbidden");
			// The dialog's window is cast to Stage so the icon and title can be set on it.
			Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
			stage.getIcons().add(new Image(getClass().getResourceAsStream("/main/resources/pma_transfer.png")));
			stage.setTitle("PMA.transfer v2.2.4");
			// A null from Core.isLite() is treated as the local service having stopped, as the
			// alert text states.
			if (Core.isLite() == null) {
				a.setContentText("PMA.start is no longer running. Integrity check failed!");
				a.showAndWait();
				return;
			} else {
				// Only the remote end of the transfer is pinged: the target session for an upload,
				// the origin session otherwise.
				if (operation.equals("Upload")) {
					if (!Core.ping(sessionIDAtTargetSite)) {
						a.setContentText("You disconnected from the remote server you uploaded the slide to, no longer possible to run an integrity check!");
						a.showAndWait();
						return;
					}
				} else {
					if (!Core.ping(sessionIDAtOrigin)) {
						a.setContentText("You disconnected from the remote server you downloaded the slide from, no longer possible to run an integrity check!");
						a.showAndWait();
						return;
					}
				}
			}
			// create a new table view with a label column and a value column
			tableVwSlideAtOrigin = new TableView<HorizontalTableViewData>();

			// styleClass for noheader
			tableVwSlideAtOrigin.getStyleClass().add("noheader");

			// define left table columns
			firstColLeft = new TableColumn<HorizontalTableViewData, String>("");
			// The label column takes 0.55 of the table width and the value column twice the width,
			// so long values such as fingerprints get most of the room.
			firstColLeft.prefWidthProperty().bind(tableVwSlideAtOrigin.widthProperty().multiply(0.55));
			firstColLeft.setCellValueFactory(new PropertyValueFactory<>("label"));
			firstColLeft.getStyleClass().add("first-column");
			secondColLeft = new TableColumn<HorizontalTableViewData, String>("");
			secondColLeft.prefWidthProperty().bind(tableVwSlideAtOrigin.widthProperty().multiply(2));
			secondColLeft.setCellValueFactory(new PropertyValueFactory<>("value"));

			//add columns to table view
			tableVwSlideAtOrigin.getColumns().addAll(firstColLeft,secondColLeft);

			ObservableList<HorizontalTableViewData> slideAtOriginRows = FXCollections.observableArrayList();
			// Row order matters: index 0 is the zoom-level count, 1 the fingerprint, 2 the size
			// and 3 the folder. Later code reads rows 1 and 2 by index.
			int numberOfZoomlevelsAtOrigin = Core.getZoomLevelsList(slideAtOrigin, sessionIDAtOrigin).size(); 
			slideAtOriginRows.add(new HorizontalTableViewData("# of ZoomLevels", String.valueOf(numberOfZoomlevelsAtOrigin)));
			String fingerprintAtOrigin = "";
			// Fingerprint at origin
			try {
				fingerprintAtOrigin = Core.getFingerPrint(slideAtOrigin, sessionIDAtOrigin);
				if (fingerprintAtOrigin == null) {
					// A null fingerprint becomes "<not supported>" only on the local side of an
					// upload, when Core reports lite mode and the fourth dot-separated part of the
					// version string is longer than four characters. In every other case it
					// becomes an empty string.
					if (operation.equals("Upload") && Core.isLite() && (Core.getVersionInfo().split("\\.")[3].length() > 4)) {
						fingerprintAtOrigin = "<not supported>";
					} else {
						fingerprintAtOrigin = "";
					}
				}
			} catch (Exception e) {
				fingerprintAtOrigin = "";
				e.printStackTrace();
				if (Main.logger != null) {
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					Main.logger.severe(errors.toString());
				} 
			}
			slideAtOriginRows.add(new HorizontalTableViewData("Fingerprint", fingerprintAtOrigin));
			String slideAtOriginFileSize = "";
			Map<String, Object> slidesInfoAtOrigin = Core.getSlideInfo(slideAtOrigin, sessionIDAtOrigin);
			// A missing "PhysicalSize" entry or a non-numeric value throws here, which skips to
			// the outer catch and its failure alert.
			long valueAtOrigin = Long.parseLong(slidesInfoAtOrigin.get("PhysicalSize").toString());
			slideAtOriginFileSize = Objects.toString(Main.df.format(valueAtOrigin), "");
			slideAtOriginRows.add(new HorizontalTableViewData("Slide size", slideAtOriginFileSize));
			// Row 2 is the size row; " bytes" is appended only when the formatted size is
			// non-empty.
			if (!slideAtOriginRows.get(2).getValue().equals("")) {
				slideAtOriginRows.get(2).setValue(slideAtOriginRows.get(2).getValue().concat(" bytes"));
			}
			String sourceSlide = null;
			if (operation.equals("Upload")) {
				// Slashes are replaced with Utils.sep before the parent folder is taken.
				sourceSlide = slideAtOrigin.replace("/", Utils.sep);
			} else {
				sourceSlide = slideAtOrigin;
			}
			// Paths.get(...).getParent() is null for a bare file name, so a slide path without a
			// folder ends in the outer catch.
			String sourceFolder = Paths.get(sourceSlide).getParent().toString();
			slideAtOriginRows.add(new HorizontalTableViewData("Source folder", sourceFolder));
			tableVwSlideAtOrigin.getItems().clear();
			tableVwSlideAtOrigin.refresh();
			tableVwSlideAtOrigin.setItems(slideAtOriginRows);

			// imgView and table
			// add to gridPane row 0 col 0
			VBox originSlideBox = new VBox() {{
				getChildren().add(new Label("Slide at origin:"));
				// The thumbnail returned by Core is cast to BufferedImage and converted for
				// JavaFX, then scaled to fit a 200 by 200 box.
				getChildren().add(new ImageView (SwingFXUtils.toFXImage((BufferedImage) Core.getThumbnailImage(slideAtOrigin, sessionIDAtOrigin) , null)) {{
					setFitHeight(200);
					setFitWidth(200);
				}} );
				getChildren().add(tableVwSlideAtOrigin);
				setSpacing(10);
				setPadding(new Insets(10, 10, 10, 10));
			}};
			thumbnailIntegrityCheckGridPane.add(originSlideBox, 0, 0, 1, 1);

			// create a new table view with a label column and a value column
			tableVwTransferredSlide = new TableView<HorizontalTableViewData>();

			// styleClass for noheader
			tableVwTransferredSlide.getStyleClass().add("noheader");

			// define right table columns
			firstColRight = new TableColumn<HorizontalTableViewData, String>("");
			firstColRight.prefWidthProperty().bind(tableVwTransferredSlide.widthProperty().multiply(0.55));
			firstColRight.setCellValueFactory(new PropertyValueFactory<>("label"));
			firstColRight.getStyleClass().add("first-column");
			secondColRight = new TableColumn<HorizontalTableViewData, String>("");
			secondColRight.prefWidthProperty().bind(tableVwTransferredSlide.widthProperty().multiply(2));
			secondColRight.setCellValueFactory(new PropertyValueFactory<>("value"));

			//add columns to table view
			tableVwTransferredSlide.getColumns().addAll(firstColRight, secondColRight);

			ObservableList<HorizontalTableViewData> transferredSlideRows = FXCollections.observableArrayList();
			// The right-hand table repeats the left-hand steps for the transferred slide and
			// session. Row indices 0 to 3 mean the same, and a fifth row holds the duration.
			int numberOfZoomlevelsAtTargetSite = Core.getZoomLevelsList(transferredSlide, sessionIDAtTargetSite).size(); 
			transferredSlideRows.add(new HorizontalTableViewData("# of ZoomLevels", String.valueOf(numberOfZoomlevelsAtTargetSite)));
			String fingerprintAtTarget = "";
			// Fingerprint slide at the target site
			try {
				fingerprintAtTarget = Core.getFingerPrint(transferredSlide, sessionIDAtTargetSite);
				if (fingerprintAtTarget == null) {
					if (operation.equals("Download") && Core.isLite() && (Core.getVersionInfo().split("\\.")[3].length() > 4)) {
						fingerprintAtTarget = "<not supported>";
					} else {
						fingerprintAtTarget = "";
					}
				}
			} catch (Exception e) {
				fingerprintAtTarget = "";
				e.printStackTrace();
				if (Main.logger != null) {
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					Main.logger.severe(errors.toString());
				} 
			}
			transferredSlideRows.add(new HorizontalTableViewData("Fingerprint", fingerprintAtTarget));
			String transferredSlideFileSize = "";
			Map<String, Object> slidesInfoAtTargetSite = Core.getSlideInfo(transferredSlide, sessionIDAtTargetSite);
			long valueAtTargetSite = Long.parseLong(slidesInfoAtTargetSite.get("PhysicalSize").toString());
			transferredSlideFileSize = Objects.toString(Main.df.format(valueAtTargetSite), "");
			transferredSlideRows.add(new HorizontalTableViewData("Slide size", transferredSlideFileSize));
			if (!transferredSlideRows.get(2).getValue().equals("")) {
				transferredSlideRows.get(2).setValue(transferredSlideRows.get(2).getValue().concat(" bytes"));
			}
			String targetSlide = null;
			// Mirrors the upload case on the left: for a download the transferred path has its
			// slashes swapped to Utils.sep before its parent is taken.
			if (operation.equals("Download")) {
				targetSlide = transferredSlide.replace("/", Utils.sep);
			} else {
				targetSlide = transferredSlide;
			}
			String targetFolder = Paths.get(targetSlide).getParent().toString();
			transferredSlideRows.add(new HorizontalTableViewData("Target folder", targetFolder));
			transferredSlideRows.add(new HorizontalTableViewData("Transfer duration", duration));
			tableVwTransferredSlide.getItems().clear();
			tableVwTransferredSlide.refresh();
			tableVwTransferredSlide.setItems(transferredSlideRows);
			
			for (HorizontalTableViewData h : transferredSlideRows) {
				System.out.println(h.getValue() + "    h.getValue()********************************");
			}

			// imgView and table
			// add to gridPane row 0 col 1
			VBox targetSlideBox = new VBox() {{
				getChildren().add(new Label("Transferred slide:"));
				getChildren().add(new ImageView (SwingFXUtils.toFXImage((BufferedImage) Core.getThumbnailImage(transferredSlide, sessionIDAtTargetSite), null)) {{
					setFitHeight(200);
					setFitWidth(200);
				}} );
				getChildren().add(tableVwTransferredSlide);
				setSpacing(10);
				setPadding(new Insets(10, 10, 10, 10));
			}};
			thumbnailIntegrityCheckGridPane.add(targetSlideBox, 1, 0, 1, 1);

			
			// Row 1 of each table holds the fingerprint; equal strings set the shared flag that
			// the cell renderers below read.
			if (tableVwSlideAtOrigin.getItems().get(1).getValue().equals(tableVwTransferredSlide.getItems().get(1).getValue())) {
				fingerprintMatches = true; 
			}
			// When the fingerprints match and the check is not forced, the stage is built but
			// never shown.
			if ((!fingerprintMatches) || (forceIntegrityCheck)) {
				thumbnailIntegrityCheckStage.show();
			}
			// make the fingerprint cell red when the fingerprints differ
			secondColLeft.setCellFactory(cell -> new TableCell<HorizontalTableViewData, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					// Empty cells are cleared; otherwise the cell shows the item's string.
					setText(empty ? "" : getItem().toString());
					// Red is applied only in row 1, the fingerprint row, and only while
					// fingerprintMatches is false; every other row is set to black.
					if (getTableRow().getIndex() == 1) {
						if (!fingerprintMatches) {
							setTextFill(Color.RED);
						} 
					} else {
						setTextFill(Color.BLACK);
					}
				}
			});
			// make the fingerprint cell red when the fingerprints differ
			secondColRight.setCellFactory(cell -> new TableCell<HorizontalTableViewData, String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					setText(empty ? "" : getItem().toString());
					if (getTableRow().getIndex() == 1) {
						if (!fingerprintMatches) {
							setTextFill(Color.RED);
						} 
					} else {
						setTextFill(Color.BLACK);
					}
				}
			});
			//escape key closes the thumbnail integrity check stage
			thumbnailIntegrityCheckStage.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
				if (KeyCode.ESCAPE == event.getCode()) {
					thumbnailIntegrityCheckStage.close();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (Main.logger != null) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Main.logger.severe(errors.toString());
			} 
			Alert a = new Alert(AlertType.ERROR);
			a.setHeaderText("Integrity check failure");
			// "uploaded" is used only for the "Upload" operation; every other value reads as
			// "downloaded".
			a.setContentText("Something went wrong during the integrity check for " + (operation.equals("Upload") ? "uploaded" : "downloaded") + " slide " + new File(slideAtOrigin).getName() + ". Please have a look on the log files or contact the support team");
			Stage stage = (Stage) a.getDialogPane().getScene().getWindow();
			stage.getIcons().add(new Image(getClass().getResourceAsStream("/main/resources/pma_transfer.png")));
			stage.setTitle("PMA.transfer v2.2.4");
			a.showAndWait();
		}
	}
}
