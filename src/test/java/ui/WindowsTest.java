/*
 * Tests the program's JavaFX windows against a real slide server and the local session. One
 * class-wide setup starts JavaFX and a SlideServer rooted in the static temp folder, signs in a
 * server session and a local session, and shows an owner stage that every window is started from.
 * Each test opens a window on the FX thread through TestSupport.onFx, finds it by title with
 * window(), and reads its rows and cells with table() and cells(). After each test every window
 * except the owner is hidden, so title lookups in the next test can't match a window left over
 * from this one.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestSupport.onFx;
import static support.TestSupport.slide;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pathomation.Core;

import data.HorizontalTableViewData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import slideserver.SlideServer;
import support.TestSupport;

class WindowsTest {

	/**
	 * Static, so one folder serves every test: files left by one test stay for the next, which is
	 * why each test writes into its own subfolder (inspect, checked, changed).
	 */
	@TempDir
	static Path served;
	/**
	 * A fresh folder per test for the local slides.
	 */
	@TempDir
	Path local;
	static SlideServer server;
	static String serverSession;
	static String localSession;
	static Stage owner;

	@BeforeAll
	static void start() throws Exception {
		// Must run before any Stage is built below.
		TestSupport.startFx();
		server = new SlideServer(0, served, "user", "secret");
		// The same user and password the server was built with; Core.connect gives null on a
		// refused sign-in, which would break every server call below.
		serverSession = Core.connect(server.getUrl(), "user", "secret");
		// With no arguments this opens the local session and gives the same id on every later
		// call.
		localSession = Core.connect();
		owner = onFx(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(new Label("owner"), 200, 100));
			stage.show();
			return stage;
		});
	}

	@AfterAll
	static void stop() {
		// Stops the server started in start().
		server.stop();
	}

	@AfterEach
	void closeWindows() throws Exception {
		onFx(() -> {
			// Window.getWindows() is live and hiding a window removes it from that list, so it is
			// copied first; streaming over the live list while hiding would change it
			// mid-iteration.
			new ArrayList<>(Window.getWindows()).stream().filter(window -> window != owner).forEach(Window::hide);
			return null;
		});
	}

	/** The showing window whose title starts with title, or null. */
	static Stage window(String title) throws Exception {
		// A prefix match lets "Thumbnail integrity check" find "Thumbnail integrity check for
		// [same.png]", and the null result is what assertNull checks when no window should open.
		return onFx(() -> Window.getWindows().stream().filter(window -> window instanceof Stage && window.isShowing()
				&& ((Stage) window).getTitle() != null && ((Stage) window).getTitle().startsWith(title)).map(window -> (Stage) window).findFirst().orElse(null));
	}

	/** The laid out cells of the window's tables. */
	static List<TableCell<?, ?>> cells(Stage stage) throws Exception {
		return onFx(() -> {
			// Cells only exist once CSS and layout have run, so without these two calls a freshly
			// shown window can yield no cells.
			stage.getScene().getRoot().applyCss();
			stage.getScene().getRoot().layout();
			return stage.getScene().getRoot().lookupAll(".table-cell").stream().map(node -> (TableCell<?, ?>) node).collect(Collectors.toList());
		});
	}

	@SuppressWarnings("unchecked")
	static <T> TableView<T> table(Stage stage) throws Exception {
		// The first table in the window; the caller chooses the row type, as in
		// table(...).getItems() of HorizontalTableViewData.
		return onFx(() -> (TableView<T>) stage.getScene().getRoot().lookup(".table-view"));
	}

	@Test
	void supportedFormatsWindowListsEveryFormatWithACheckMarkWhereAFlagIsTrue() throws Exception {
		onFx(() -> { new SupportedFileFormats().start(owner); return null; });
		Stage stage = window("Supported file formats");
		// The number of top-level entries in the bundled formats file, which must equal the
		// table's row count.
		int formats = new ObjectMapper().readTree(getClass().getResourceAsStream("/main/resources/file_formats.json")).size();

		assertEquals(formats, table(stage).getItems().size());
		List<TableCell<?, ?>> flags = cells(stage).stream().filter(cell -> cell.getItem() instanceof Boolean).collect(Collectors.toList());
		// At least one false flag is required, so the loop below tests both directions of the
		// check-mark rule.
		assertTrue(flags.stream().anyMatch(cell -> cell.getItem().equals(false)));
		for (TableCell<?, ?> cell : flags)
			assertEquals(cell.getItem().equals(true), cell.getGraphic() instanceof ImageView, cell.getTableColumn().getText());
	}

	@Test
	void passwordDialogGivesTheTypedTextOnOkAndNothingOnCancel() throws Exception {
		assertEquals("s3cret", answer("OK"));
		assertNull(answer("Cancel"));
	}

	static String answer(String button) throws Exception {
		return onFx(() -> {
			PasswordDialog dialog = new PasswordDialog();
			// show() rather than showAndWait(), which would block the FX thread this lambda runs
			// on.
			dialog.show();
			dialog.getPasswordField().setText("s3cret");
			// Buttons are found by their text, so "OK" and "Cancel" must match the dialog's button
			// types exactly.
			for (ButtonType type : dialog.getDialogPane().getButtonTypes())
				if (type.getText().equals(button))
					((Button) dialog.getDialogPane().lookupButton(type)).fire();
			return dialog.getResult();
		});
	}

	@Test
	void toggleSwitchShowsItsImagesAndFlipsOnAClickOfEitherHalf() throws Exception {
		onFx(() -> {
			CustomToggleSwitch toggleSwitch = new CustomToggleSwitch();
			for (Labeled half : List.of(toggleSwitch.getButton(), toggleSwitch.getLabel()))
				assertFalse(((ImageView) half.getGraphic()).getImage().isError());
			// One fire turning the switch on shows that it starts off.
			toggleSwitch.getButton().fire();
			assertTrue(toggleSwitch.switchOnProperty().get());
			// Click count 1, no modifier or button-down flags, and stillSincePress true, so the
			// label receives an ordinary single click.
			toggleSwitch.getLabel().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
					false, false, false, false, false, false, false, false, false, true, null));
			assertFalse(toggleSwitch.switchOnProperty().get());
			return null;
		});
	}

	@Test
	void inspectSlideShowsTheSizeOfALocalAndAServerSlide() throws Exception {
		File localSlide = slide(local, "local.png", 1200, 700);
		Files.createDirectories(served.resolve("inspect"));
		slide(served.resolve("inspect"), "remote.png", 640, 480);

		onFx(() -> { new InspectSlide(true, localSession, localSlide.getPath()).start(owner); return null; });
		// Row 0 is not checked; rows 1 and 2 carry width and height, the width shown with a
		// thousands separator (1200 as "1,200 pixels").
		List<HorizontalTableViewData> rows = WindowsTest.<HorizontalTableViewData>table(window("Slide information for local.png")).getItems();
		assertEquals("1,200 pixels", rows.get(1).getValue());
		assertEquals("700 pixels", rows.get(2).getValue());

		// A server slide is named by its path under the served root, "inspect/remote.png".
		onFx(() -> { new InspectSlide(false, serverSession, "inspect/remote.png").start(owner); return null; });
		rows = WindowsTest.<HorizontalTableViewData>table(window("Slide information for remote.png")).getItems();
		assertEquals("640 pixels", rows.get(1).getValue());
		assertEquals("480 pixels", rows.get(2).getValue());

		onFx(() -> { new InspectSlide(false, serverSession, "inspect/none.png").start(owner); return null; });
		// A missing slide opens an alert, whose scene root is its DialogPane; its content must
		// name the requested path.
		DialogPane alert = (DialogPane) window("Slide information for none.png").getScene().getRoot();
		assertTrue(alert.getContentText().contains("inspect/none.png"));
	}

	@Test
	void integrityCheckOfAnIdenticalUploadShowsNoWindowUnlessForced() throws Exception {
		File original = slide(local, "same.png", 300, 200);
		Files.createDirectories(served.resolve("checked"));
		// A byte-for-byte copy, so the local and server fingerprints are equal.
		Files.copy(original.toPath(), served.resolve("checked/same.png"));

		// The six-argument form must open no window when the fingerprints match; the extra true
		// below forces the window open anyway.
		onFx(() -> { new ThumbnailIntegrityCheck(original.getPath(), "checked/same.png", localSession, serverSession, "Upload", "00:00:01").start(owner); return null; });
		assertNull(window("Thumbnail integrity check"));

		onFx(() -> { new ThumbnailIntegrityCheck(original.getPath(), "checked/same.png", localSession, serverSession, "Upload", "00:00:01", true).start(owner); return null; });
		Stage stage = window("Thumbnail integrity check for [same.png]");
		assertNotNull(stage);
		String fingerprint = Core.getFingerPrint(original.getPath(), localSession);
		// Both the local and the server cell hold the same fingerprint, and neither is drawn in
		// red.
		assertEquals(2, cells(stage).stream().filter(cell -> fingerprint.equals(cell.getText()) && !Color.RED.equals(cell.getTextFill())).count());
	}

	@Test
	void integrityCheckOfADifferentFileShowsItsWindowWithTheFingerprintsInRed() throws Exception {
		File original = slide(local, "original.png", 300, 200);
		Files.createDirectories(served.resolve("changed"));
		// A separate image of the same size, so the fingerprints differ even though the dimensions
		// match.
		slide(served.resolve("changed"), "other.png", 300, 200);

		onFx(() -> { new ThumbnailIntegrityCheck(original.getPath(), "changed/other.png", localSession, serverSession, "Upload", "00:00:01").start(owner); return null; });
		Stage stage = window("Thumbnail integrity check for [original.png]");
		assertNotNull(stage);
		List<String> fingerprints = List.of(Core.getFingerPrint(original.getPath(), localSession), Core.getFingerPrint("changed/other.png", serverSession));
		// Both fingerprints must appear, each in red.
		assertEquals(2, cells(stage).stream().filter(cell -> cell.getText() != null && fingerprints.contains(cell.getText()) && Color.RED.equals(cell.getTextFill())).count());
	}
}
