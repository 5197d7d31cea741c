package support;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.application.Platform;

/**
 * Starts JavaFX once per test JVM, runs code on its thread, waits for conditions and makes slides.
 */
public class TestSupport {

	public static void startFx() {
		try {
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test of this JVM
		}
		// Without this, closing a test's last window would end the FX thread for later tests.
		Platform.setImplicitExit(false);
	}

	public static <T> T onFx(Callable<T> action) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(action.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		// This waits at most 60 s. An exception in action comes back wrapped in
		// ExecutionException.
		return result.get(60, TimeUnit.SECONDS);
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked before each 100 ms sleep, for up to 60 s.
		for (long end = System.currentTimeMillis() + 60_000; !condition.call(); Thread.sleep(100)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting until " + what);
		}
	}

	/** A slide: a PNG of random pixels, width by height. */
	public static File slide(Path folder, String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// The generator is seeded by the name, so a given name always gives the same pixels.
		Random random = new Random(name.hashCode());
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, random.nextInt());
		File file = folder.resolve(name).toFile();
		ImageIO.write(image, "png", file);
		return file;
	}
}
