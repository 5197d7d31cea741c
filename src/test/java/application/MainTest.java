/*
 * Drives the real window end to end against a SlideServer created with port 0 that serves a
 * temporary folder. The test fills the fields through their ids, connects, and uploads a generated
 * PNG. It then downloads the same slide into a second folder. After each transfer it waits until
 * that row's status reads "Complete" and compares bytes with the original. All window work runs on
 * the JavaFX thread through onFx.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static support.TestSupport.await;
import static support.TestSupport.onFx;
import static support.TestSupport.slide;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import slideserver.SlideServer;
import support.TestSupport;
import transfer.FileTransfer;

class MainTest {

	@TempDir
	Path served;
	@TempDir
	Path local;
	@TempDir
	Path back;

	@Test
	void windowCarriesASlideUpToTheServerAndBack() throws Exception {
		TestSupport.startFx();
		SlideServer server = new SlideServer(0, served, "user", "secret");
		File slide = slide(local, "slide.png", 400, 300);
		Main main = new Main();
		Stage stage = onFx(() -> {
			Stage window = new Stage();
			main.start(window);
			return window;
		});
		try {
			onFx(() -> {
				text(stage, "serverAddress").setText(server.getUrl());
				text(stage, "userName").setText("user");
				text(stage, "password").setText("secret");
				((Button) stage.getScene().lookup("#connect")).fire();
				// Firing the field's action lists the folder, so select(0) picks slide.png, the
				// only file in it.
				openFolder(stage, local);
				((ListView<?>) stage.getScene().lookup("#localFiles")).getSelectionModel().select(0);
				((Button) stage.getScene().lookup("#upload")).fire();
				return null;
			});
			awaitStatus(stage, 0, "Complete");
			// The file lands under uploads because the server folder field defaults to "uploads".
			assertArrayEquals(Files.readAllBytes(slide.toPath()), Files.readAllBytes(served.resolve("uploads/slide.png")));

			onFx(() -> {
				text(stage, "serverSlide").setText("uploads/slide.png");
				// The download goes into a different folder so the comparison reads a freshly
				// written copy.
				openFolder(stage, back);
				((Button) stage.getScene().lookup("#download")).fire();
				return null;
			});
			// Row 1 is the download, since each transfer appends one row.
			awaitStatus(stage, 1, "Complete");
			assertArrayEquals(Files.readAllBytes(slide.toPath()), Files.readAllBytes(back.resolve("slide.png")));
		} finally {
			// Closes the window and both schedulers on the JavaFX thread, then the server, even
			// when an assertion failed.
			onFx(() -> {
				stage.close();
				main.stop();
				return null;
			});
			server.stop();
		}
	}

	static TextField text(Stage stage, String id) {
		return (TextField) stage.getScene().lookup("#" + id);
	}

	static void openFolder(Stage stage, Path folder) {
		text(stage, "localFolder").setText(folder.toString());
		text(stage, "localFolder").fireEvent(new ActionEvent());
	}

	static void awaitStatus(Stage stage, int row, String status) throws Exception {
		@SuppressWarnings("unchecked")
		TableView<FileTransfer> transfers = (TableView<FileTransfer>) stage.getScene().lookup("#transfers");
		// The size check comes first so the wait does not index a row that does not exist yet;
		// column 2 is Status.
		await("row " + row + " shows " + status, () -> onFx(() -> transfers.getItems().size() > row
				&& status.equals(transfers.getColumns().get(2).getCellObservableValue(row).getValue())));
	}
}
