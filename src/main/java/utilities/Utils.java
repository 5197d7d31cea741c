package utilities;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import data.FileFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the transfer code and the windows.
 */
public class Utils {

	/** The platform's file separator. */
	public static final String sep = File.separator;

	/**
	 * Formats a speed given in bytes per millisecond, which reads as KB/s; above 1024 KB/s it is
	 * shown in MB/s, e.g. 1536 gives "1.5 MB/s". A sample of zero milliseconds gives no speed.
	 */
	public static String getSpeedFormat(double speed) {
		// NaN or infinity, as a division by zero gives, prints the placeholder.
		if (!Double.isFinite(speed))
			return "-- KB/s";
		if (speed > 1024)
			return String.format(Locale.ROOT, "%.1f MB/s", speed / 1024);
		// Locale.ROOT keeps '.' as the decimal mark on every machine.
		return String.format(Locale.ROOT, "%.1f KB/s", speed);
	}

	/**
	 * Formats a remaining time in seconds as hours, minutes and seconds, e.g. 3725 gives
	 * "01:02:05". A negative count, which a finished transfer can give, is shown as zero.
	 */
	public static String timeConversion(int seconds) {
		long total = Math.max(0, seconds);
		// Hours are not capped: 360000 gives "100:00:00".
		return String.format(Locale.ROOT, "%02d:%02d:%02d", total / 3600, total / 60 % 60, total % 60);
	}

	/**
	 * Tells whether this machine has a network link that is up, other than the loopback. No
	 * outside address is called.
	 */
	public static boolean isConnectedToInternet() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		} catch (SocketException e) {
			// An error while listing the interfaces counts as no link.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the supported formats from the file_formats.json data file in the main resources.
	 */
	public static List<FileFormat> getSupportedFileFormats() {
		try (InputStream formats = Utils.class.getResourceAsStream("/main/resources/file_formats.json")) {
			return new ObjectMapper().readValue(formats, new TypeReference<List<FileFormat>>() {});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Gives the vendor of the supported format whose extension ends the slide's file name, or null
	 * when none does.
	 */
	public static String getSpecificFileFormat(Map<String, Object> slideInfo) {
		// A missing Filename turns into the text "null". Matching ignores case, so "A.SVS" matches
		// "svs".
		String fileName = String.valueOf(slideInfo.get("Filename")).toLowerCase(Locale.ROOT);
		for (FileFormat fileFormat : getSupportedFileFormats()) {
			if (fileName.endsWith("." + fileFormat.getExtension().toLowerCase(Locale.ROOT)))
				return fileFormat.getVendor();
		}
		return null;
	}

	/**
	 * Turns Windows separators into "/" when not running on Windows; on Windows the path is kept.
	 */
	public static String convertPathForUnixSystems(String path) {
		// Only the os.name prefix decides.
		if (System.getProperty("os.name").startsWith("Windows"))
			return path;
		return path.replace("\\", "/");
	}
}
