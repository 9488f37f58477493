/*
 * Checks detection on the bundled sample and on a synthetic two-spot image, finding each result
 * image by the title the plugin gives it. The sample test reads the extra bottom row that
 * detection appends to the enhance image, which holds fixed values and the IDs of the related
 * images. The dimer test runs detection twice on the same image and compares the two enhance
 * results at one pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import org.junit.Test;

public class DetectionTest {

	@Test
	public void showsEnhanceAmplitudeAndOffsetWithTheWatermark() {
		Plugins.run(new sm_open_sample(), "");
		Plugins.run(new sm_detection_v2(), "mulitple=sample amount=2 pixel=100 limit=6");
		ImagePlus sample = WindowManager.getImage("sample");
		ImagePlus enhance = WindowManager.getImage("enhance_sample");
		ImagePlus amplitude = WindowManager.getImage("amplitude_sample");
		ImagePlus offset = WindowManager.getImage("offset_sample");
		// 12 slices are 2 channels times 6 frames, the sample's shape checked in OpenSampleTest.
		assertEquals(12, amplitude.getStackSize());
		assertEquals(12, offset.getStackSize());
		// The added bottom row is the watermark read below; image content stays in the rows above
		// it.
		assertEquals(sample.getHeight() + 1, enhance.getHeight());

		ImageProcessor mark = enhance.getStack().getProcessor(1);
		int row = enhance.getHeight() - 1;
		// Compared exactly; LocalizationTest sets this pixel to 11772 and expects ReadWaterMark to
		// refuse the core image.
		assertEquals(11773, mark.getf(11, row), 0);
		assertEquals(1.33, mark.getf(9, row), 1e-6);
		assertEquals(100, mark.getf(10, row), 0);
		// Pixels 13 to 16 hold the IDs of enhance, amplitude, offset and source as floats, so the
		// cast back to int is exact while each ID stays within float's 2^24 integer range.
		assertEquals(enhance.getID(), (int) mark.getf(13, row));
		assertEquals(amplitude.getID(), (int) mark.getf(14, row));
		assertEquals(offset.getID(), (int) mark.getf(15, row));
		assertEquals(sample.getID(), (int) mark.getf(16, row));

		// channel 1, frame 1: a spot at (16.2, 16.4), nothing at (32, 40)
		ImageProcessor amp = amplitude.getStack().getProcessor(1);
		assertTrue(amp.getf(16, 16) > 1000);
		assertTrue(amp.getf(32, 40) < 100);
	}

	// two spots 130 nm apart: with the dimer search on, the dimeric kernels fit them better than the single molecule kernel
	@Test
	public void dimerSearchEnhancesADimer() {
		// Two Gaussians of height 3000 on a background of 100, centred at x = 31.35 and 32.65: 1.3
		// pixels apart, which is 130 nm at the 100 nm pixel size passed below.
		FloatProcessor dimer = new FloatProcessor(64, 100);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 100; y++) {
				double r1 = (x - 31.35) * (x - 31.35) + (y - 50) * (y - 50), r2 = (x - 32.65) * (x - 32.65) + (y - 50) * (y - 50);
				dimer.setf(x, y, (float) (100 + 3000 * Math.exp(-r1 / 1.8) + 3000 * Math.exp(-r2 / 1.8)));
			}
		new ImagePlus("dimer", dimer).show();
		Plugins.run(new sm_detection_v2(), "mulitple=dimer amount=1 pixel=100 limit=1");
		ImagePlus single = WindowManager.getImage("enhance_dimer");
		// Renamed so the second run's result, again titled enhance_dimer, can be told apart from
		// this one.
		single.setTitle("single");
		Plugins.run(new sm_detection_v2(), "mulitple=dimer amount=1 pixel=100 limit=1 ch1");
		ImagePlus searched = WindowManager.getImage("enhance_dimer");
		// Pixel (32, 50) lies midway between the two centres, where both kernels respond.
		assertTrue(searched.getProcessor().getf(32, 50) > 1.5 * single.getProcessor().getf(32, 50));
	}
}
