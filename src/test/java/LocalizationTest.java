/*
 * Runs detection once for the class, then localization with different options, reading back the
 * text log written next to each binary output. The tests check pair and track counts, the binary
 * header, the effect of a chromatic map and the watermark check. Every test shares the detection
 * images and the class folder, so a test that changes a shared image restores it, as the
 * core-image test does in its finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.process.ImageProcessor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizationTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void detect() {
		Plugins.run(new sm_open_sample(), "");
		Plugins.run(new sm_detection_v2(), "mulitple=sample amount=2 pixel=100 limit=6");
	}

	/**
	 * Writes the binary under the given name and returns the log the plugin writes beside it at
	 * name + ".txt"; the options follow the fixed ones.
	 */
	static String localize(String name, String options) throws Exception {
		File bin = new File(folder.getRoot(), name);
		Plugins.run(new sm_localization(), "ch1 ch2 limit=6 minimum=3 speed=0.5 output=[" + bin + "] " + options);
		return new String(Files.readAllBytes(new File(bin + ".txt").toPath()));
	}

	@Test
	public void pairsAndTracksTheSpotsAndWritesItsFiles() throws Exception {
		String log = localize("pairs.bin", "chromatic=[NULL chromatic image]");
		for (int z = 0; z < 6; z++)
			assertTrue(log.contains("found 5 pairs (0->1) in z=" + z + System.lineSeparator()));
		// Finding track 5 but not track 6 bounds the track count.
		assertTrue(log.contains("track 5 @"));
		assertFalse(log.contains("track 6 @"));

		DataInputStream bin = new DataInputStream(new FileInputStream(new File(folder.getRoot(), "pairs.bin")));
		// The first int is a fixed header value compared exactly; the double after it equals the
		// speed=0.5 option.
		assertEquals(0x499602d3, bin.readInt());
		assertEquals(0.5, bin.readDouble(), 0);
		assertEquals(5, bin.readInt()); // the tracks' starting points
		bin.close();
		assertTrue(new File(folder.getRoot(), "pairs.bin.roi").length() > 0);
		// 30 rows are 5 tracks over 6 frames.
		assertEquals(30, pairDistances(log).size());
	}

	// the sample has fewer maxima than the auto search asks for at any threshold: it settles on 0 instead of halving forever
	@Test(timeout = 30000)
	public void autoSearchTakesEveryMaximumWhenTooFewAreFound() throws Exception {
		String log = localize("auto.bin", "chromatic=[NULL chromatic image] auto");
		// Even threshold 0.0 yields too few maxima, so the search stops there.
		assertTrue(log.contains("auto search ch=1 threshold=0.0"));
		assertTrue(log.contains("track 5 @"));
	}

	@Test
	public void stepBleachingKeepsOnlyFramesAtHalfTheAmplitude() throws Exception {
		String log = localize("bleaching.bin", "chromatic=[NULL chromatic image] step");
		assertTrue(log.contains("track 5 @"));
		assertEquals(0, pairDistances(log).size()); // the sample's spots never bleach
	}

	@Test
	public void findsNoCoreImageWithoutItsOwnIdInTheWatermark() throws Exception {
		ImagePlus enhance = WindowManager.getImage("enhance_sample");
		ImageProcessor mark = enhance.getStack().getProcessor(1);
		int row = enhance.getHeight() - 1;
		// Shifting the stored ID by 100 makes the watermark name another image; the finally block
		// puts it back for the later tests.
		mark.setf(13, row, enhance.getID() - 100);
		try {
			String out = Plugins.output(new sm_localization(), "chromatic=[NULL chromatic image] ch1 ch2 output=["
					+ new File(folder.getRoot(), "none.bin") + "]");
			assertTrue(out.contains("The core image can not be found!"));
			// With no core image, the plugin writes no binary.
			assertFalse(new File(folder.getRoot(), "none.bin").exists());
		} finally {
			mark.setf(13, row, enhance.getID());
		}
	}

	// the GTC column (pair distance) of the tracks' rows
	static List<Double> pairDistances(String log) {
		List<Double> distances = new ArrayList<Double>();
		for (String line : log.split("\r?\n")) {
			String[] cols = line.split("\t");
			if (cols.length == 12 && !cols[0].startsWith("time")) distances.add(Double.parseDouble(cols[5]));
		}
		return distances;
	}

	static double mean(List<Double> values) {
		// The size check makes every caller also verify that all 30 track rows were parsed.
		assertEquals(30, values.size());
		double sum = 0;
		for (double v : values) sum += v;
		return sum / values.size();
	}

	@Test
	public void chromaticMapShortensThePairDistance() throws Exception {
		// Both runs pass maximum, so only the chromatic choice differs between them.
		double plain = mean(pairDistances(localize("plain.bin", "chromatic=[NULL chromatic image] maximum")));
		Plugins.run(new chromatic_tracker(), "image=sample pixel=100 catching=80");
		double corrected = mean(pairDistances(localize("corrected.bin", "chromatic=chromatic_map maximum")));
		// The uncorrected mean lies near the 40 nm channel shift that ChromaticTrackerTest
		// measures; correction must remove more than half of it.
		assertEquals(40, plain, 10);
		assertTrue(corrected < plain / 2);
	}

	// corrected pairs 10 to 15 nm apart fall in the last bucket of the histogram, rounded up from the catching radius of 15 nm
	@Test
	public void pairsInTheLastHalfBucketOfTheCatchingRadiusAreCounted() throws Exception {
		Plugins.run(new chromatic_tracker(), "image=sample pixel=100 catching=80");
		String log = localize("near.bin", "chromatic=chromatic_map catching=15 maximum");
		assertTrue(log.contains("track 1 @"));
	}

	@Test
	public void watermarkRefusesAChangedOffsetImageAndAnotherVersion() {
		// Copies, so the shared detection images stay untouched.
		ImageStack core = WindowManager.getImage("enhance_sample").getStack().duplicate();
		ImageStack offset = WindowManager.getImage("offset_sample").getStack().duplicate();
		sm_localization localizer = new sm_localization();
		assertTrue(localizer.ReadWaterMark(core, offset));

		// A change of 7 in one offset pixel is enough for ReadWaterMark to refuse.
		offset.getProcessor(1).setf(30, 30, offset.getProcessor(1).getf(30, 30) + 7);
		assertFalse(localizer.ReadWaterMark(core, offset));

		// A fresh offset copy ensures the next refusal comes only from the core's changed value at
		// pixel 11.
		offset = WindowManager.getImage("offset_sample").getStack().duplicate();
		core.getProcessor(1).setf(11, core.getHeight() - 1, 11772);
		assertFalse(localizer.ReadWaterMark(core, offset));
	}
}
