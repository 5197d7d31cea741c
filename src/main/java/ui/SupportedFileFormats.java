/*
 * Opens a fixed-size modal window listing the file formats returned by
 * Utils.getSupportedFileFormats in a six-column table. Each column reads a FileFormat property by
 * name through PropertyValueFactory. The three Boolean columns use a cell factory that shows the
 * ok.png image for true and nothing for false, null or empty cells. Each start call builds a new
 * stage and table owned by the given stage; any exception while building is printed and, when
 * Main.logger is set, logged as severe.
 */
package ui;

import application.Main;

import com.fasterxml.jackson.databind.ObjectMapper;

import data.FileFormat;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import utilities.Utils;

/**
 *  
 * Defines and loads supported file formats
 *
 */
public class SupportedFileFormats {

    /**
     * Reassigned by every start call, so it refers to the most recently opened window.
     */
    private Stage supportedFileFormatsStage;
    
    private TableView<FileFormat> tableVwSupportedFileFormats;

    private TableColumn<FileFormat, String> vendorCol;
    private TableColumn<FileFormat, String> extensionCol;
    private TableColumn<FileFormat, String> compressionCol;
    private TableColumn<FileFormat, Boolean> brightfieldCol;
    private TableColumn<FileFormat, Boolean> fluoCol;
    private TableColumn<FileFormat, Boolean> zstackCol;
    
    ObjectMapper objectMapper = new ObjectMapper();

    public void start(Stage stage) {
        try {
        	VBox vRoot = new VBox();
            Scene supportedFileFormats = new Scene(vRoot, 800, 400);
            
            supportedFileFormatsStage = new Stage();
            supportedFileFormatsStage.setTitle("Supported file formats");
            supportedFileFormatsStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/main/resources/pma_transfer_transparent.png")));
            
            supportedFileFormatsStage.setScene(supportedFileFormats);
           
            supportedFileFormats.getStylesheets().add("/main/resources/CSS/application.css");
            // Modality and owner are set before show, as JavaFX requires; WINDOW_MODAL blocks
            // input to the owner while this window is open.
            supportedFileFormatsStage.initModality(Modality.WINDOW_MODAL);
            supportedFileFormatsStage.initOwner(stage);

            vRoot.requestFocus();
            supportedFileFormatsStage.setResizable(false);

            tableVwSupportedFileFormats = new TableView<>();
            
            // Vendor column
                        
            vendorCol = new TableColumn<>("vendor");
            // The six width fractions add up to 0.98, so at the 800-pixel scene width the columns
            // take 224, 120, 224, 88, 64 and 64 pixels, which is 784 in total, leaving 16 pixels.
            vendorCol.prefWidthProperty().bind(tableVwSupportedFileFormats.widthProperty().multiply(0.28));
            vendorCol.setCellValueFactory(new PropertyValueFactory<>("vendor"));
            
            // Extension column
            
            extensionCol = new TableColumn<>("extension");
            extensionCol.prefWidthProperty().bind(tableVwSupportedFileFormats.widthProperty().multiply(0.15));
            extensionCol.setCellValueFactory(new PropertyValueFactory<>("extension"));
            
            // Compression column
            
            compressionCol = new TableColumn<>("compression");
            compressionCol.prefWidthProperty().bind(tableVwSupportedFileFormats.widthProperty().multiply(0.28));
            compressionCol.setCellValueFactory(new PropertyValueFactory<>("compression"));
            
            // Brighfield column
            
            brightfieldCol = new TableColumn<>("brighfield");
            brightfieldCol.prefWidthProperty().bind(tableVwSupportedFileFormats.widthProperty().multiply(0.11));
            // The string is looked up as a property or getter on FileFormat; if no accessor
            // matches it, PropertyValueFactory yields null and the cell shows no image.
            brightfieldCol.setCellValueFactory(new PropertyValueFactory<>("brighfield"));
            // Cells are reused as rows scroll, so updateItem must call super and clear the graphic
            // for empty, null and false items. Otherwise a recycled cell would keep a stale ok
            // image.
            brightfieldCol.setCellFactory(column -> new TableCell<FileFormat, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || (item == null) || !item) {
                        setGraphic(null);
                    } 
                    else {
                        // A new Image is read from the classpath each time a cell displays a true
                        // value.
                        setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/main/resources/ok.png"))));
                    }
                }
            });
            
            // Fluo column
            
            fluoCol = new TableColumn<>("fluo");
            fluoCol.prefWidthProperty().bind(tableVwSupportedFileFormats.widthProperty().multiply(0.08));
            fluoCol.setCellValueFactory(new PropertyValueFactory<>("fluo"));
            // Uses the same true-only image rule as the brightfield column.
            fluoCol.setCellFactory(column -> new TableCell<FileFormat, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || (item == null) || !item) {
                        setGraphic(null);
                    } 
                    else {
                        setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/main/resources/ok.png"))));
                    }
                }
            });
            
            // Zstack column
            
            zstackCol = new TableColumn<>("zstack");
            zstackCol.prefWidthProperty().bind(tableVwSupportedFileFormats.widthProperty().multiply(0.08));
            zstackCol.setCellValueFactory(new PropertyValueFactory<>("zstack"));
            // Uses the same true-only image rule as the other two Boolean columns.
            zstackCol.setCellFactory(column -> new TableCell<FileFormat, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || (item == null) || !item) {
                        setGraphic(null);
                    } 
                    else {
                        setGraphic(new ImageView(new Image(this.getClass().getResourceAsStream("/main/resources/ok.png"))));
                    }
                }
            });
           
            tableVwSupportedFileFormats.getColumns().addAll(vendorCol, extensionCol, compressionCol, brightfieldCol, fluoCol, zstackCol);

            // Add to container of file formats
            
            vRoot.getChildren().add(tableVwSupportedFileFormats);
            
            // Load supported file formats
            
            ObservableList<FileFormat> data = FXCollections.observableArrayList();
            // The rows are copied into a new observable list, so later changes to the list
            // returned by Utils do not reach the table.
            data.addAll(Utils.getSupportedFileFormats());
            
            tableVwSupportedFileFormats.getItems().clear();
            tableVwSupportedFileFormats.refresh();
            // Replaces the table's item list with the filled one; the table then shows the formats
            // in the order Utils returned them.
            tableVwSupportedFileFormats.setItems(data);
            
            supportedFileFormatsStage.show();

            // The handler is attached after show; a released Escape key anywhere in the window
            // closes it.
            supportedFileFormatsStage.addEventHandler(KeyEvent.KEY_RELEASED, keyEvent -> {
                if(KeyCode.ESCAPE == keyEvent.getCode()) {
                    supportedFileFormatsStage.close();
                }
            });
        }
        catch(Exception ex) {
            // Any failure above, including a missing icon or stylesheet resource, ends up here,
            // and the window may not be shown.
            ex.printStackTrace();

            if(Main.logger != null) {
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                Main.logger.severe(sw.toString());
            }
        }
    }
}
