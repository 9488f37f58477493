import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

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

	static String localize(String name, String options) throws Exception {
		File bin = new File(folder.getRoot(), name);
		Plugins.run(new sm_localization(), "ch1 ch2 limit=6 minimum=3 speed=0.5 maximum output=[" + bin + "] " + options);
		return new String(Files.readAllBytes(new File(bin + ".txt").toPath()));
	}

	@Test
	public void pairsAndTracksTheSpotsAndWritesItsFiles() throws Exception {
		String log = localize("pairs.bin", "chromatic=[NULL chromatic image]");
		for (int z = 0; z < 6; z++)
			assertTrue(log.contains("found 5 pairs (0->1) in z=" + z + System.lineSeparator()));
		assertTrue(log.contains("track 5 @"));
		assertFalse(log.contains("track 6 @"));

		DataInputStream bin = new DataInputStream(new FileInputStream(new File(folder.getRoot(), "pairs.bin")));
		assertEquals(0x499602d3, bin.readInt());
		assertEquals(0.5, bin.readDouble(), 0);
		assertEquals(5, bin.readInt()); // the tracks' starting points
		bin.close();
		assertTrue(new File(folder.getRoot(), "pairs.bin.roi").length() > 0);
	}

	// mean of the GTC column (pair distance) over the tracks' rows
	static double meanPairDistance(String log) {
		double sum = 0;
		int n = 0;
		for (String line : log.split("\r?\n")) {
			String[] cols = line.split("\t");
			if (cols.length == 12 && !cols[0].startsWith("time")) { sum += Double.parseDouble(cols[5]); n++; }
		}
		assertEquals(30, n);
		return sum / n;
	}

	@Test
	public void chromaticMapShortensThePairDistance() throws Exception {
		double plain = meanPairDistance(localize("plain.bin", "chromatic=[NULL chromatic image]"));
		Plugins.run(new chromatic_tracker(), "image=sample pixel=100 catching=80");
		double corrected = meanPairDistance(localize("corrected.bin", "chromatic=chromatic_map"));
		assertEquals(40, plain, 10);
		assertTrue(corrected < plain / 2);
	}

	@Test
	public void watermarkRefusesAChangedOffsetImageAndAnotherVersion() {
		ImageStack core = WindowManager.getImage("enhance_sample").getStack().duplicate();
		ImageStack offset = WindowManager.getImage("offset_sample").getStack().duplicate();
		sm_localization localizer = new sm_localization();
		assertTrue(localizer.ReadWaterMark(core, offset));

		offset.getProcessor(1).setf(30, 30, offset.getProcessor(1).getf(30, 30) + 7);
		assertFalse(localizer.ReadWaterMark(core, offset));

		offset = WindowManager.getImage("offset_sample").getStack().duplicate();
		core.getProcessor(1).setf(11, core.getHeight() - 1, 11772);
		assertFalse(localizer.ReadWaterMark(core, offset));
	}
}
