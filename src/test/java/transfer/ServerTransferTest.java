/*
 * Exercises server transfers against an in-process SlideServer that serves a shared temporary
 * folder, signing in once per class. The helpers' settings are reset before each test because one
 * test replaces them with a refused session. Helper methods build the same pairs of main and file
 * tasks that Main builds, queue the file task on a fresh scheduler and wait until it succeeds or
 * fails. Other tests call the upload and download helpers directly. The tests check bytes on both
 * sides, the "Complete" and failure messages, and that a cancelled or failed transfer leaves the
 * connectivity watcher field null.
 */
package transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.onFx;
import static support.TestSupport.slide;

import application.Main;

import com.pathomation.Core;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import slideserver.SlideServer;
import support.TestSupport;

class ServerTransferTest {

	/**
	 * Static, because the server started once per class must serve the same folder for every test.
	 */
	@TempDir
	static Path served;
	@TempDir
	Path local;
	static SlideServer server;
	static String sessionId;

	@BeforeAll
	static void startServer() throws Exception {
		TestSupport.startFx();
		server = new SlideServer(0, served, "user", "secret");
		sessionId = Core.connect(server.getUrl(), "user", "secret");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void signIn() {
		// Restores the real session before each test, since
		// signInThatTheServerRefusesGivesNoUploadId overwrites it.
		UploadUtility.initializeStaticValues(server.getUrl(), sessionId, "user", "secret", "uploads");
		DownloadUtility.initializeStaticValues(server.getUrl(), sessionId, "user", "secret", "uploads");
	}

	/** The upload of one file into folder, as Main describes it to the server. */
	static UploadModel model(String folder, File file) {
		UploadModel model = new UploadModel();
		model.setPath(folder);
		model.getFiles().add(model.new FileModel(file.getName(), file.length(), true));
		return model;
	}

	/** The task uploading file into folder, with its slide's main task waiting, as Main makes them. */
	static FileUpload fileUpload(File file, String folder) throws Exception {
		String size = Main.df.format(file.length());
		// The main task carries the total size and the "Waiting..." message, which is set through
		// onFx on the JavaFX thread as it is in the window.
		FileUpload mainSlideFile = new FileUpload(file.getPath(), folder, folder + "/" + file.getName(), size, folder);
		mainSlideFile.setTotalFilesSize(file.length());
		onFx(() -> { mainSlideFile.executeUpdateMessage("Waiting..."); return null; });
		// The file task is given the main task as its parent, so progress and the final state can
		// be read from either.
		return new FileUpload(file.getPath(), folder, folder + "/" + file.getName(), size, folder, mainSlideFile);
	}

	static FileUpload upload(File file, String uploadId) throws Exception {
		FileUpload fileUpload = fileUpload(file, "uploads");
		fileUpload.setUploadID(uploadId);
		return run(fileUpload, new PriorityJobScheduler(1, 10));
	}

	static FileDownload download(String remoteSlide, File localFile, String size) throws Exception {
		FileDownload mainSlideFile = new FileDownload(localFile.getPath(), localFile.getParent(), remoteSlide, size, localFile.getParent());
		onFx(() -> { mainSlideFile.executeUpdateMessage("Waiting..."); return null; });
		FileDownload fileDownload = new FileDownload(localFile.getPath(), localFile.getParent(), remoteSlide, size, localFile.getName(), localFile.getParent(), mainSlideFile);
		return run(fileDownload, new PriorityJobScheduler(1, 10, false));
	}

	/** The file task of a download of remoteSlide into localFile that is cancelled after its first chunk. */
	static FileDownload cancelledAfterItsFirstChunk(String remoteSlide, File localFile, String size, FileDownload mainSlideFile) {
		// After reporting its first chunk, this subclass interrupts the running thread, which the
		// transfer code meets as a cancellation.
		return new FileDownload(localFile.getPath(), localFile.getParent(), remoteSlide, size, localFile.getName(), localFile.getParent(), mainSlideFile) {
			@Override
			public void executeUpdateProgress() {
				super.executeUpdateProgress();
				Thread.currentThread().interrupt();
			}
		};
	}

	/** Schedules the task and waits until it ends; the scheduler is closed afterwards. */
	static <T extends Task<Void>> T run(T task, PriorityJobScheduler scheduler) throws Exception {
		// The casts pick the scheduleJob overload for each task type.
		try {
			if (task instanceof FileUpload)
				scheduler.scheduleJob((FileUpload) task);
			else
				scheduler.scheduleJob((FileDownload) task);
			// The state is read on the JavaFX thread, where the task's properties change.
			await("the transfer ends", () -> onFx(() -> task.getState() == Worker.State.SUCCEEDED || task.getState() == Worker.State.FAILED));
			return task;
		} finally {
			// The scheduler is closed even when the wait times out.
			scheduler.closeScheduler();
		}
	}

	@Test
	void uploadedSlideLandsOnTheServerByteForByte() throws Exception {
		File file = slide(local, "slide.png", 300, 200);
		// The upload id is the Id field of generateUploadID's JSON answer for a model describing
		// this one file.
		String uploadId = new JSONObject(UploadUtility.generateUploadID(model("uploads", file))).get("Id").toString();
		FileUpload fileUpload = upload(file, uploadId);

		assertEquals("Complete", onFx(fileUpload::getMessage));
		assertEquals(1.0, onFx(fileUpload.getMainSlideFile()::getProgress));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(served.resolve("uploads/slide.png")));
		// checkUploadFile confirms that the server records slide.png under this upload id.
		assertTrue(UploadUtility.checkUploadFile(uploadId, "slide.png"));
	}

	@Test
	void downloadedSlideArrivesByteForByte() throws Exception {
		Files.createDirectories(served.resolve("incoming"));
		File original = slide(served.resolve("incoming"), "scan.png", 250, 160);
		File target = local.resolve("scan.png").toFile();
		FileDownload fileDownload = download("incoming/scan.png", target, Main.df.format(original.length()));

		assertEquals("Complete", onFx(fileDownload::getMessage));
		assertEquals(1.0, onFx(fileDownload.getMainSlideFile()::getProgress));
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	void signInThatTheServerRefusesGivesNoUploadId() {
		// A made-up session and a wrong password make the server refuse, so generateUploadID
		// answers null.
		UploadUtility.initializeStaticValues(server.getUrl(), "expired-session", "user", "wrong", "uploads");

		assertNull(UploadUtility.generateUploadID(new UploadModel()));
	}

	@Test
	void uploadUnderAnUnknownUploadIdEndsInUploadFailure() throws Exception {
		File file = slide(local, "orphan.png", 50, 50);
		// An id the server never issued ends in FAILED with "Upload Failure", and nothing is
		// written.
		FileUpload fileUpload = upload(file, "no-such-upload");

		assertEquals(Worker.State.FAILED, onFx(fileUpload::getState));
		assertEquals("Upload Failure", onFx(fileUpload::getMessage));
		assertFalse(Files.exists(served.resolve("uploads/orphan.png")));
	}

	@Test
	void downloadOfAMissingSlideEndsInDownloadFailure() throws Exception {
		// The "1,000" size is never checked, because the server has no such slide.
		FileDownload fileDownload = download("incoming/missing.png", local.resolve("missing.png").toFile(), "1,000");

		assertEquals(Worker.State.FAILED, onFx(fileDownload::getState));
		assertEquals("Download Failure", onFx(fileDownload::getMessage));
	}

	@Test
	void uploadFilePMACoreStreamsTheFileUnderAnIdFromGenerateUploadIDXAndChecksItOnTheServer() throws Exception {
		File file = slide(local, "direct.png", 120, 80);
		FileUpload fileUpload = fileUpload(file, "direct");
		FileUpload mainSlideFile = fileUpload.getMainSlideFile();
		// This upload id comes from generateUploadIDX and is read with getString rather than get.
		String uploadId = new JSONObject(UploadUtility.generateUploadIDX(model("direct", file))).getString("Id");

		assertTrue(UploadUtility.uploadFilePMACore(uploadId, file, file.getName(), "direct.png", fileUpload, mainSlideFile));
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(served.resolve("direct/direct.png")));

		// cancelled after its first chunk, the upload stops its watcher
		FileUpload cancelled = new FileUpload(file.getPath(), "direct", "direct/" + file.getName(), fileUpload.getFileSize(), "direct", mainSlideFile) {
			@Override
			public void executeUpdateProgress() {
				super.executeUpdateProgress();
				Thread.currentThread().interrupt();
			}
		};
		assertFalse(UploadUtility.uploadFilePMACore(uploadId, file, file.getName(), "direct.png", cancelled, mainSlideFile));
		// Clears the interrupt flag so it does not cut short the waits in later code.
		Thread.interrupted();
		assertNull(UploadUtility.threadCheckInternetConnectivity);
	}

	@Test
	void uploadFilePMACoreXXUploadsAndXXXCountsEveryChunkItSent() throws Exception {
		File file = slide(local, "counted.png", 200, 150);
		FileUpload fileUpload = fileUpload(file, "counted");
		FileUpload mainSlideFile = fileUpload.getMainSlideFile();
		// Cleared first so the later isEmpty check only sees entries left by these two calls.
		Core.bytes.clear();

		assertTrue(UploadUtility.uploadFilePMACoreXX(null, file, file.getName(), "counted", fileUpload, mainSlideFile));
		assertTrue(UploadUtility.uploadFilePMACoreXXX(null, file, file.getName(), "counted.png", fileUpload, mainSlideFile));
		assertTrue(Core.bytes.isEmpty());
		assertNull(UploadUtility.threadCheckInternetConnectivity);
		// Both uploads add to the same main task, so the bytes counted there exceed one copy of
		// the file.
		assertTrue(mainSlideFile.getTotalBytesReadForWholeUpload() > file.length());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(served.resolve("counted/counted.png")));

		// gone.png is never written, so the upload of a missing file returns false.
		File gone = local.resolve("gone.png").toFile();
		FileUpload goneUpload = fileUpload(gone, "gone");
		assertFalse(UploadUtility.uploadFilePMACoreXX(null, gone, gone.getName(), "gone", goneUpload, goneUpload.getMainSlideFile()));
	}

	@Test
	void downloadFilePMACoreReadsTheTransferEndpoint() throws Exception {
		Files.createDirectories(served.resolve("streamed"));
		File original = slide(served.resolve("streamed"), "streamed.png", 90, 60);
		File target = local.resolve("streamed.png").toFile();
		// Built without a scheduler because downloadFilePMACore is called directly below.
		FileDownload mainSlideFile = new FileDownload(target.getPath(), local.toString(), "streamed/streamed.png", Main.df.format(original.length()), local.toString());
		FileDownload fileDownload = new FileDownload(target.getPath(), local.toString(), "streamed/streamed.png", Main.df.format(original.length()), "streamed.png", local.toString(), mainSlideFile);

		assertTrue(DownloadUtility.downloadFilePMACore(fileDownload, mainSlideFile, "streamed.png", local.toString()));
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(target.toPath()));
	}

	@Test
	void downloadsThatAreCancelledOrFailEndInFailureAndStopTheirWatcher() throws Exception {
		Files.createDirectories(served.resolve("incoming"));
		File original = slide(served.resolve("incoming"), "cancelled.png", 120, 90);
		File target = local.resolve("cancelled.png").toFile();
		String size = Main.df.format(original.length());
		FileDownload mainSlideFile = new FileDownload(target.getPath(), local.toString(), "incoming/cancelled.png", size, local.toString());
		onFx(() -> { mainSlideFile.executeUpdateMessage("Waiting..."); return null; });
		// The interrupt comes from getLocalPath, so the download is cancelled as it starts and no
		// file is created.
		FileDownload atStart = new FileDownload(target.getPath(), local.toString(), "incoming/cancelled.png", size, "cancelled.png", local.toString(), mainSlideFile) {
			@Override
			public String getLocalPath() {
				// the download is cancelled just as it starts
				Thread.currentThread().interrupt();
				return super.getLocalPath();
			}
		};
		run(atStart, new PriorityJobScheduler(1, 10, false));

		assertEquals(Worker.State.FAILED, onFx(atStart::getState));
		assertEquals("Download Failure", onFx(atStart::getMessage));
		assertFalse(target.exists());

		// The second case cancels after the first chunk, using the same main task.
		FileDownload midway = cancelledAfterItsFirstChunk("incoming/cancelled.png", target, size, mainSlideFile);
		assertFalse(DownloadUtility.downloadFilePMACore(midway, mainSlideFile, "cancelled.png", local.toString()));
		Thread.interrupted();
		assertNull(DownloadUtility.threadCheckInternetConnectivity);

		// Renaming the main task's remote slide to one the server lacks makes downloadFile throw;
		// the watcher field must still end null.
		mainSlideFile.setFileNameRemote("incoming/missing.png");
		assertThrows(RuntimeException.class, () -> DownloadUtility.downloadFile(atStart, mainSlideFile, "missing.png", local.toString()));
		assertNull(DownloadUtility.threadCheckInternetConnectivity);
	}
}
