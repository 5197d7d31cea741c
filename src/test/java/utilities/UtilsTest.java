/*
 * Checks the Utils helpers that format transfer speeds, durations and slide format names,
 * including the values that division by a zero-length sample produces.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void speedLabelSwitchesToMegabytesPast1024AndShowsNoSpeedForAZeroLengthSample() {
		// 1024 stays in KB, so the switch to MB comes only above 1024; 1536 / 1024 gives 1.5 MB/s.
		assertEquals("1024.0 KB/s", Utils.getSpeedFormat(1024));
		assertEquals("1.5 MB/s", Utils.getSpeedFormat(1536));
		// bytes over zero milliseconds, and no bytes over zero milliseconds
		assertEquals("-- KB/s", Utils.getSpeedFormat(4096 / 0.0));
		assertEquals("-- KB/s", Utils.getSpeedFormat(0 / 0.0));
	}

	@Test
	void timeLabelCarriesIntoMinutesAndHoursAndTakesTheCastsOfAZeroLengthSample() {
		assertEquals("00:00:59", Utils.timeConversion(59));
		assertEquals("00:01:00", Utils.timeConversion(60));
		assertEquals("01:00:00", Utils.timeConversion(3600));
		// NaN cast to int is 0, giving "00:00:00".
		assertEquals("00:00:00", Utils.timeConversion((int) (1000 / (Double.NaN * 1000))));
		// 1000 / 0.0 is infinity, which casts to Integer.MAX_VALUE, 2147483647 seconds: 596523
		// hours, 14 minutes and 7 seconds.
		assertEquals("596523:14:07", Utils.timeConversion((int) (1000 / (0.0 * 1000))));
		// Negative seconds are shown as zero.
		assertEquals("00:00:00", Utils.timeConversion(-5));
	}

	@Test
	void formatOfASlideIsTheVendorOfItsExtensionOrNull() {
		// The extension is matched regardless of case, so "scan.TIFF" is recognised.
		assertEquals("TIFF image", Utils.getSpecificFileFormat(Map.of("Filename", "scan.TIFF")));
		assertEquals("Aperio", Utils.getSpecificFileFormat(Map.of("Filename", "case 12.svs")));
		// An unknown extension gives null, not an empty name.
		assertNull(Utils.getSpecificFileFormat(Map.of("Filename", "notes.txt")));
	}
}
