/*
 * Builds the main window and turns its fields into transfers. connect signs in to the slide server
 * and hands that session to the upload and download helpers. upload and download each build two
 * tasks for a slide: a main task that the table row shows, and a file task that goes on their own
 * scheduler. The row's progress, status and speed cells read properties of the main task kept in
 * slideTasks, so track stores it before adding the row. When a file task ends, track copies its
 * message to the main task, records the time and, for a server transfer that succeeded, opens an
 * integrity check.
 */
package application;

import com.pathomation.Core;

import data.FileBrowsing;
import data.Site;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.ProgressBarTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.json.JSONObject;

import transfer.DownloadUtility;
import transfer.FileDownload;
import transfer.FileTransfer;
import transfer.FileUpload;
import transfer.PriorityJobScheduler;
import transfer.UploadModel;
import transfer.UploadUtility;
import ui.CustomToggleSwitch;
import ui.InspectSlide;
import ui.PasswordDialog;
import ui.SupportedFileFormats;
import ui.ThumbnailIntegrityCheck;
import utilities.Utils;

/**
 * The program's start: the main window, which moves slides between the local disk, the slide
 * server and cloud storage.
 */
public class Main extends Application {

	/** Writes the log file once the program has started; null before. */
	public static Logger logger;
	/** Sizes with ',' grouping, e.g. "1,234,567"; the transfer code strips the ',' to parse them. */
	public static final DecimalFormat df = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));

	/**
	 * The main window, kept so the dialogs and secondary windows opened later have an owner to
	 * start on.
	 */
	private Stage stage;
	/**
	 * Server session from connect; it stays null until a sign-in succeeds, and upload and download
	 * check that unless the switch selects cloud.
	 */
	private String sessionId;
	/**
	 * Session from Core.connect() with no arguments, opened in start; it serves the inspect-local
	 * button and is the local side of every integrity check.
	 */
	private String localSessionId;
	/**
	 * Uploads and downloads queue on separate schedulers, and track reopens whichever one ran the
	 * finished task.
	 */
	private final PriorityJobScheduler uploadScheduler = new PriorityJobScheduler(1, 10);
	private final PriorityJobScheduler downloadScheduler = new PriorityJobScheduler(1, 10, false);

	private final CustomToggleSwitch toggleSwitch = new CustomToggleSwitch();
	/**
	 * The ids set here and below are what lookups by "#id" find, as the tests do, so renaming one
	 * breaks those lookups.
	 */
	private final TextField serverAddress = field("serverAddress", "Server address", "http://localhost:8080/");
	private final TextField userName = field("userName", "User name", "");
	private final PasswordField password = new PasswordField();
	private final Label connectionStatus = new Label("Not connected");
	private final TextField localFolder = field("localFolder", "Local folder path", "");
	private final ListView<FileBrowsing> localFiles = new ListView<>();
	/**
	 * Read by upload each time as the target folder, and also handed to both helpers at connect
	 * time with whatever it held then.
	 */
	private final TextField serverFolder = field("serverFolder", "Folder uploads go to", "uploads");
	/**
	 * Path of a slide on the server, e.g. "uploads/slide.png", read by download and by the
	 * inspect-server button.
	 */
	private final TextField serverSlide = field("serverSlide", "folder/slide on the server", "");
	private final TableView<FileTransfer> transfers = new TableView<>();
	/** Each row's slide task: the main FileUpload or FileDownload. */
	private final Map<FileTransfer, Task<Void>> slideTasks = new HashMap<>();

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) throws IOException {
		stage = primaryStage;
		// The log appends to slide-transfer.log in the user's home directory (%h) and keeps
		// earlier runs; if FileHandler cannot open it, the IOException aborts start before any
		// window exists.
		logger = Logger.getLogger("slide-transfer");
		FileHandler logFile = new FileHandler("%h/slide-transfer.log", true);
		logFile.setFormatter(new SimpleFormatter());
		logger.addHandler(logFile);
		// Opened before the window is built, so local inspection and upload integrity checks have
		// a session from the first click.
		localSessionId = Core.connect();

		Label mode = new Label(toggleSwitch.getMode());
		// The mode text comes from the switch's label when it is on and from its button when it is
		// off, with " Mode" appended.
		toggleSwitch.switchOnProperty().addListener((property, wasOn, isOn) -> {
			toggleSwitch.setMode((isOn ? toggleSwitch.getLabel() : toggleSwitch.getButton()).getText() + " Mode");
			mode.setText(toggleSwitch.getMode());
		});
		password.setId("password");
		password.setPromptText("Password");
		localFiles.setId("localFiles");
		transfers.setId("transfers");
		// Pressing Enter in the folder field lists that folder, the same as choosing it through
		// the dialog.
		localFolder.setOnAction(event -> listLocalFolder());

		TableColumn<FileTransfer, String> nameColumn = new TableColumn<>("Slide");
		// Shows only the last part of the local path, e.g. /data/scans/slide.svs shows slide.svs.
		nameColumn.setCellValueFactory(row -> new ReadOnlyStringWrapper(new File(row.getValue().getFileNameLocal()).getName()));
		TableColumn<FileTransfer, Double> progressColumn = new TableColumn<>("Progress");
		// The cell looks up the row's main task in slideTasks and calls it directly, so every row
		// needs an entry there before the table shows it.
		progressColumn.setCellValueFactory(row -> slideTasks.get(row.getValue()).progressProperty().asObject());
		progressColumn.setCellFactory(ProgressBarTableCell.forTableColumn());
		TableColumn<FileTransfer, String> statusColumn = new TableColumn<>("Status");
		statusColumn.setPrefWidth(130);
		// The status is the main task's message, set to "Waiting..." when the row is made;
		// MainTest reads this column by index 2, so the column order matters.
		statusColumn.setCellValueFactory(row -> slideTasks.get(row.getValue()).messageProperty());
		TableColumn<FileTransfer, String> speedColumn = new TableColumn<>("Speed <-> time left");
		// Speed and time left travel in the task's title property, not its message.
		speedColumn.setCellValueFactory(row -> slideTasks.get(row.getValue()).titleProperty());
		speedColumn.setPrefWidth(220);
		transfers.getColumns().addAll(nameColumn, progressColumn, statusColumn, speedColumn);

		// Inspect local does nothing when no file is selected. Inspect server passes the typed
		// path as it is, even empty, with the current sessionId. Check integrity forces a check on
		// the selected row.
		VBox root = new VBox(10, new HBox(10, toggleSwitch, mode),
				new HBox(10, serverAddress, userName, password, button("connect", "Connect", this::connect), connectionStatus),
				new HBox(10, new Label("Local folder"), localFolder, button("chooseFolder", "Choose...", this::chooseFolder)),
				localFiles,
				new HBox(10, new Label("Server folder"), serverFolder, new Label("Server slide"), serverSlide),
				new HBox(10, button("upload", "Upload", this::upload), button("download", "Download", this::download),
						button("inspectLocal", "Inspect local slide", () -> Optional.ofNullable(localFiles.getSelectionModel().getSelectedItem())
								.ifPresent(entry -> new InspectSlide(true, localSessionId, entry.getPath()).start(stage))),
						button("inspectServer", "Inspect server slide", () -> new InspectSlide(false, sessionId, serverSlide.getText()).start(stage)),
						button("check", "Check integrity", () -> checkIntegrity(transfers.getSelectionModel().getSelectedItem(), true)),
						button("formats", "Supported formats", () -> new SupportedFileFormats().start(stage))),
				transfers);
		root.setPadding(new Insets(10));
		stage.setTitle("Slide transfer");
		stage.setScene(new Scene(root, 1000, 650));
		stage.show();
	}

	/** Closing the window closes both schedulers. */
	@Override
	public void stop() {
		uploadScheduler.closeScheduler();
		downloadScheduler.closeScheduler();
	}

	/**
	 * An empty password field opens PasswordDialog; cancelling it returns early and leaves any
	 * earlier session and helper settings unchanged.
	 */
	private void connect() {
		String typedPassword = password.getText();
		if (typedPassword.isEmpty()) {
			PasswordDialog passwordDialog = new PasswordDialog();
			passwordDialog.initOwner(stage);
			Optional<String> answer = passwordDialog.showAndWait();
			if (answer.isEmpty()) {
				return;
			}
			typedPassword = answer.get();
		}
		String host = serverAddress.getText();
		Site site = new Site(host, host, host.startsWith("https") ? "https" : "http", userName.getText(), typedPassword);
		String newSessionId = Core.connect(site.getHost(), site.getUser(), site.getPassword());
		// A null session means the server refused the sign-in; sessionId and the helpers keep
		// their previous values.
		if (newSessionId == null) {
			connectionStatus.setText("Sign-in to " + host + " refused");
			return;
		}
		sessionId = newSessionId;
		// Both helpers get the same host, session and credentials, plus the server folder as it
		// reads at this moment.
		UploadUtility.initializeStaticValues(site.getHost(), sessionId, site.getUser(), site.getPassword(), serverFolder.getText());
		DownloadUtility.initializeStaticValues(site.getHost(), sessionId, site.getUser(), site.getPassword(), serverFolder.getText());
		connectionStatus.setText("Connected to " + host);
	}

	private void chooseFolder() {
		// showDialog returns null on cancel, which leaves the field and the list untouched.
		File folder = new DirectoryChooser().showDialog(stage);
		if (folder != null) {
			localFolder.setText(folder.getPath());
			listLocalFolder();
		}
	}

	private void listLocalFolder() {
		localFiles.getItems().clear();
		// listFiles returns null when the path is not a readable folder, e.g. an empty or mistyped
		// field; the list then stays empty instead of throwing.
		File[] entries = new File(localFolder.getText()).listFiles();
		for (File entry : entries == null ? new File[0] : entries) {
			localFiles.getItems().add(new FileBrowsing(entry.getPath()));
		}
		// Passing null sorts by FileBrowsing's natural ordering.
		localFiles.getItems().sort(null);
	}

	/**
	 * Uploads the selected local slide to the server folder, or to cloud storage when the switch
	 * is on.
	 */
	private void upload() {
		FileBrowsing slide = localFiles.getSelectionModel().getSelectedItem();
		boolean cloud = toggleSwitch.switchOnProperty().get();
		// A folder entry or no selection is refused, and so is a server upload without a session.
		// With the switch off the message reads "Select a local slide and connect first".
		if (slide == null || !slide.isFile() || (!cloud && sessionId == null)) {
			connectionStatus.setText("Select a local slide" + (cloud ? "" : " and connect") + " first");
			return;
		}
		String folder = serverFolder.getText();
		// An empty server folder puts the slide at the root under its name alone; otherwise
		// "uploads" and slide.svs give "uploads/slide.svs".
		String remoteSlide = folder.isEmpty() ? slide.getName() : folder + "/" + slide.getName();
		// Sizes travel as grouped text, e.g. 6291456 bytes becomes "6,291,456".
		String size = df.format(slide.length());
		String uploadId = null;
		// Only server uploads ask for an upload id, by describing the single file and its length;
		// cloud uploads keep it null.
		if (!cloud) {
			UploadModel uploadModel = new UploadModel();
			uploadModel.setPath(folder);
			uploadModel.getFiles().add(uploadModel.new FileModel(slide.getName(), slide.length(), true));
			String answer = UploadUtility.generateUploadID(uploadModel);
			if (answer == null) {
				connectionStatus.setText("The server refused the upload of " + slide.getName());
				return;
			}
			// The server's answer is JSON, and its Id field becomes the upload id; JSONObject.get
			// throws if the field is absent.
			uploadId = new JSONObject(answer).get("Id").toString();
		}
		// mainSlideFile is the row's task, holding the total size and the "Waiting..." text, while
		// fileUpload is built with it as its parent and is the task that gets queued.
		FileUpload mainSlideFile = new FileUpload(slide.getPath(), folder, remoteSlide, size, folder);
		mainSlideFile.setTotalFilesSize(slide.length());
		mainSlideFile.executeUpdateMessage("Waiting...");
		FileUpload fileUpload = new FileUpload(slide.getPath(), folder, remoteSlide, size, folder, mainSlideFile);
		fileUpload.setUploadID(uploadId);
		// Priority is the row count before this row is added, e.g. 0 for the first transfer and 1
		// for the next.
		fileUpload.setPriority(transfers.getItems().size());
		fileUpload.setForCloud(cloud);
		FileTransfer transfer = new FileTransfer(slide.getPath(), folder, remoteSlide, size, true, cloud);
		// The row, its slideTasks entry and the end handlers are all set before the job is queued.
		track(transfer, mainSlideFile, fileUpload, mainSlideFile::executeUpdateMessage, uploadScheduler);
		uploadScheduler.scheduleJob(fileUpload);
	}

	/**
	 * Downloads the server slide into the local folder, or, when the switch is on, the selected
	 * cloud transfer from cloud storage.
	 */
	private void download() {
		boolean cloud = toggleSwitch.switchOnProperty().get();
		FileTransfer cloudTransfer = transfers.getSelectionModel().getSelectedItem();
		String remoteSlide, size;
		// Both modes need a local folder, because the file is written there under its remote file
		// name.
		if (localFolder.getText().isEmpty()) {
			connectionStatus.setText("Choose a local folder first");
			return;
		}
		if (cloud) {
			// A cloud download repeats a row that was a cloud transfer, reusing that row's remote
			// path and size.
			if (cloudTransfer == null || !cloudTransfer.isForCloud()) {
				connectionStatus.setText("Select a cloud transfer first");
				return;
			}
			remoteSlide = cloudTransfer.getFileNameRemote();
			size = cloudTransfer.getFileSize();
		} else {
			remoteSlide = serverSlide.getText();
			// getSlideInfo is only called with a session; either way, a null map means there is no
			// such slide.
			Map<String, Object> slideInfo = sessionId == null ? null : Core.getSlideInfo(remoteSlide, sessionId);
			if (slideInfo == null) {
				connectionStatus.setText("No slide " + remoteSlide + " on the server");
				return;
			}
			// PhysicalSize is parsed as a long and regrouped, e.g. "1234567" gives "1,234,567".
			size = df.format(Long.parseLong(slideInfo.get("PhysicalSize").toString()));
		}
		// Only the last part of the remote path is kept, e.g. "uploads/slide.png" is saved as
		// slide.png in the local folder.
		String fileName = new File(remoteSlide).getName();
		String localFile = new File(localFolder.getText(), fileName).getPath();
		FileDownload mainSlideFile = new FileDownload(localFile, localFolder.getText(), remoteSlide, size, localFolder.getText());
		mainSlideFile.executeUpdateMessage("Waiting...");
		FileDownload fileDownload = new FileDownload(localFile, localFolder.getText(), remoteSlide, size, fileName, localFolder.getText(), mainSlideFile);
		fileDownload.setPriority(transfers.getItems().size());
		fileDownload.setFromCloud(cloud);
		FileTransfer transfer = new FileTransfer(localFile, localFolder.getText(), remoteSlide, size, true, cloud);
		track(transfer, mainSlideFile, fileDownload, mainSlideFile::executeUpdateMessage, downloadScheduler);
		downloadScheduler.scheduleJob(fileDownload);
	}

	/**
	 * Adds the slide's row, and when its file task ends, reopens the scheduler, shows the outcome
	 * on the row, keeps the end time and duration and checks the slide's integrity.
	 */
	private void track(FileTransfer transfer, Task<Void> mainSlideFile, Task<Void> fileTask, Consumer<String> showOnMain, PriorityJobScheduler scheduler) {
		// A one-element array lets the running handler store the start time where the end handler
		// can read it.
		long[] startTime = new long[1];
		fileTask.setOnRunning(event -> startTime[0] = System.currentTimeMillis());
		EventHandler<WorkerStateEvent> end = event -> {
			// Failure and success share this handler, so the scheduler is reopened whatever the
			// outcome.
			scheduler.setOpenForNewJobs(true);
			// Copies the file task's final message, e.g. "Complete" or "Upload Failure", onto the
			// main task, which is the text the row's status column shows.
			showOnMain.accept(fileTask.getMessage());
			transfer.setTransferTimeEndOperation(LocalDateTime.now().toString());
			// Milliseconds become whole seconds and then hours, minutes and seconds: 3725000 ms
			// gives 3725 s, which is "01:02:05".
			transfer.setTransferDuration(Utils.timeConversion((int) ((System.currentTimeMillis() - startTime[0]) / 1000)));
			// Only successful server transfers get the automatic check, unforced; cloud rows and
			// failures get none.
			if (fileTask.getState() == Worker.State.SUCCEEDED && !transfer.isForCloud()) {
				checkIntegrity(transfer, false);
			}
		};
		fileTask.setOnSucceeded(end);
		fileTask.setOnFailed(end);
		// Stored before the row is added because the row's cells look this task up as soon as the
		// table renders the row.
		slideTasks.put(transfer, mainSlideFile);
		transfers.getItems().add(transfer);
	}

	private void checkIntegrity(FileTransfer transfer, boolean force) {
		// Does nothing for no selection, for a transfer that has not ended (no end time yet) or
		// for a cloud transfer.
		if (transfer == null || transfer.getTransferTimeEndOperation() == null || transfer.isForCloud()) {
			return;
		}
		// The direction follows the row's main task type. An upload compares the local file under
		// localSessionId with the remote one under sessionId, and a download swaps both pairs.
		boolean upload = slideTasks.get(transfer) instanceof FileUpload;
		new ThumbnailIntegrityCheck(upload ? transfer.getFileNameLocal() : transfer.getFileNameRemote(),
				upload ? transfer.getFileNameRemote() : transfer.getFileNameLocal(), upload ? localSessionId : sessionId,
				upload ? sessionId : localSessionId, upload ? "Upload" : "Download", transfer.getTransferDuration(), force).start(stage);
	}

	private static TextField field(String id, String prompt, String text) {
		TextField field = new TextField(text);
		field.setId(id);
		field.setPromptText(prompt);
		return field;
	}

	/**
	 * Runs the Runnable on each action event, and returns a Node so the buttons can sit in the
	 * HBox lists above.
	 */
	private static Node button(String id, String text, Runnable action) {
		Button button = new Button(text);
		button.setId(id);
		button.setOnAction(event -> action.run());
		return button;
	}
}
