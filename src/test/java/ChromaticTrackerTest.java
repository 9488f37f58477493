import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;

import org.junit.Test;

public class ChromaticTrackerTest {

	@Test
	public void mapsTheShiftOfTheSecondChannel() {
		Plugins.run(new sm_open_sample(), "");
		Plugins.run(new chromatic_tracker(), "image=sample pixel=100 catching=80");
		ImagePlus map = WindowManager.getImage("chromatic_map");
		assertEquals(2, map.getStackSize());
		assertEquals(64, map.getWidth());
		assertEquals(102, map.getHeight());
		// Slice 1 holds the x shift and slice 2 the y shift; the cast assumes the map is 32-bit.
		FloatProcessor dx = (FloatProcessor) map.getStack().getProcessor(1);
		FloatProcessor dy = (FloatProcessor) map.getStack().getProcessor(2);
		// the sample's channel 2 lies 40 nm to the right of channel 1
		assertTrue(dx.getf(16, 16) > 20 && dx.getf(16, 16) < 80);
		// The shift is horizontal only, so dy must stay near zero.
		assertTrue(Math.abs(dy.getf(16, 16)) < 15);
	}

	// an amplitude tolerance of 1 keeps only the brightest bead of each channel: one match at most
	@Test
	public void amplitudeToleranceDiscardsTheWeakerBeads() {
		Plugins.run(new sm_open_sample(), "");
		String out = Plugins.output(new chromatic_tracker(), "image=sample pixel=100 catching=80 amplitude=1");
		// Either message passes: the test bounds the count at one without asserting that the two
		// brightest beads pair up.
		assertTrue(out.contains("found 1 matches") || out.contains("no matches found"));
	}
}
