/*
 * Runs cloud uploads and downloads against a local S3-compatible server, started as a python3
 * process on a port found free just before. startS3 passes the endpoint, region, bucket and keys
 * as system properties. It then waits until a PUT creating the "slides" bucket returns 200. The
 * tests build tasks the way Main does and run them through ServerTransferTest.run, or call the
 * single-file helpers directly. They check bytes read back from the bucket, the final messages,
 * and that a cancelled download clears its watcher field.
 */
package transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.TestSupport.await;
import static support.TestSupport.onFx;

import application.Main;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javafx.concurrent.Worker;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import support.TestSupport;

/**
 * Runs the cloud transfers against the S3 stand-in (moto_server), started on a free port.
 */
class CloudTransferTest {

	@TempDir
	Path local;
	static Process moto;
	static String endpoint;

	@BeforeAll
	static void startS3() throws Exception {
		TestSupport.startFx();
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// python process can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			endpoint = "http://127.0.0.1:" + socket.getLocalPort();
		}
		moto = new ProcessBuilder("python3", "stubs/s3/s3_server.py", "-H", "127.0.0.1", "-p", endpoint.substring(endpoint.lastIndexOf(':') + 1))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The settings are set as system properties before any test builds a client.
		System.setProperty("S3_ENDPOINT", endpoint);
		System.setProperty("S3_REGION", "us-east-1");
		System.setProperty("S3_BUCKET", "slides");
		System.setProperty("S3_ACCESS_KEY", "test");
		System.setProperty("S3_SECRET_KEY", "test");
		// Each attempt both probes and creates the bucket; an IOException means the server is not
		// listening yet, so the wait polls again.
		await("moto_server creates the bucket", () -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/slides").openConnection();
				connection.setRequestMethod("PUT");
				return connection.getResponseCode() == 200;
			} catch (IOException notYetListening) {
				return false;
			}
		});
	}

	@AfterAll
	static void stopS3() {
		moto.destroy();
	}

	static File file(Path folder, String name, int size) throws IOException {
		// Seeding with the size gives the same bytes for the same size on every run.
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		return Files.write(folder.resolve(name), bytes).toFile();
	}

	static byte[] object(String key) throws IOException {
		// Reads an object straight from the "slides" bucket with the same region and test keys,
		// bypassing the download code.
		try (InputStream in = UploadUtility.s3ClientBuilder("us-east-1").withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("test", "test")))
				.build().getObject("slides", key).getObjectContent()) {
			return in.readAllBytes();
		}
	}

	/** The file task of a cloud download as Main makes it; it has ended when this returns. */
	static FileDownload cloudDownload(String remoteSlide, File localFile, String size) throws Exception {
		FileDownload mainSlideFile = new FileDownload(localFile.getPath(), localFile.getParent(), remoteSlide, size, localFile.getParent());
		onFx(() -> { mainSlideFile.executeUpdateMessage("Waiting..."); return null; });
		FileDownload fileDownload = new FileDownload(localFile.getPath(), localFile.getParent(), remoteSlide, size, localFile.getName(), localFile.getParent(), mainSlideFile);
		fileDownload.setFromCloud(true);
		return ServerTransferTest.run(fileDownload, new PriorityJobScheduler(1, 10, false));
	}

	@Test
	void slideGoesToTheBucketAndComesBackByteForByte() throws Exception {
		// 6 MiB, i.e. 6291456 bytes, is large enough to go through the transfer manager path.
		File slide = file(local, "slide.svs", 6 * 1024 * 1024);
		FileUpload fileUpload = ServerTransferTest.fileUpload(slide, "cloud");
		fileUpload.setForCloud(true);
		ServerTransferTest.run(fileUpload, new PriorityJobScheduler(1, 10));

		assertEquals("Complete", onFx(fileUpload::getMessage));
		assertEquals(1.0, onFx(fileUpload.getMainSlideFile()::getProgress));
		// Waits for threads named s3-transfer-manager-worker to end, so the download below does
		// not overlap the upload's workers.
		await("the transfer manager's threads end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("s3-transfer-manager-worker")));

		Files.createDirectories(local.resolve("back"));
		File back = local.resolve("back/slide.svs").toFile();
		// The key is "cloud/slide.svs", the folder and name joined with "/" as fileUpload builds
		// it.
		FileDownload fileDownload = cloudDownload("cloud/slide.svs", back, Main.df.format(slide.length()));

		assertEquals("Complete", onFx(fileDownload::getMessage));
		assertArrayEquals(Files.readAllBytes(slide.toPath()), Files.readAllBytes(back.toPath()));

		// cancelled after its first chunk, the download stops its watcher
		FileDownload cancelled = ServerTransferTest.cancelledAfterItsFirstChunk("cloud/slide.svs", back, fileDownload.getFileSize(), fileDownload.getMainSlideFile());
		// The subclass interrupts the thread after its first progress update, so downloadFileCloud
		// returns false. Thread.interrupted() then clears the flag so it cannot leak into later
		// waits.
		assertFalse(DownloadUtility.downloadFileCloud(cancelled, fileDownload.getMainSlideFile()));
		Thread.interrupted();
		assertNull(DownloadUtility.threadCheckInternetConnectivity);
	}

	@Test
	void uploadFileCloudSinglePutsTheFileUnderItsKey() throws Exception {
		File file = file(local, "single.tif", 300_000);
		FileUpload fileUpload = ServerTransferTest.fileUpload(file, "a");

		assertTrue(UploadUtility.uploadFileCloudSingle("a/single.tif", file, fileUpload, fileUpload.getMainSlideFile()));
		// The assertion reads back the key "asingle.tif": the folder "a" and the file name joined
		// with no "/".
		assertArrayEquals(Files.readAllBytes(file.toPath()), object("asingle.tif"));
	}

	@Test
	void uploadFileCloudMultiPartLowLevelJoinsItsParts() throws Exception {
		// 5 MiB plus 12345 bytes is 5255225 bytes, just over 5 MiB, S3's minimum size for every
		// part but the last.
		File file = file(local, "parts.svs", 5 * 1024 * 1024 + 12345);

		UploadUtility.uploadFileCloudMultiPartLowLevel("b/parts.svs", file, null, null);
		assertArrayEquals(Files.readAllBytes(file.toPath()), object("bparts.svs"));
	}

	@Test
	void cloudDownloadOfAMissingKeyEndsInDownloadFailure() throws Exception {
		File target = local.resolve("missing.svs").toFile();
		// The "1,000" size is never checked, because the key is absent and the task fails first.
		FileDownload fileDownload = cloudDownload("c/missing.svs", target, "1,000");

		assertEquals(Worker.State.FAILED, onFx(fileDownload::getState));
		assertEquals("Download Failure", onFx(fileDownload::getMessage));
	}
}
