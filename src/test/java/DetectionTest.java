import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.WindowManager;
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
		assertEquals(12, amplitude.getStackSize());
		assertEquals(12, offset.getStackSize());
		assertEquals(sample.getHeight() + 1, enhance.getHeight());

		ImageProcessor mark = enhance.getStack().getProcessor(1);
		int row = enhance.getHeight() - 1;
		assertEquals(11773, mark.getf(11, row), 0);
		assertEquals(1.33, mark.getf(9, row), 1e-6);
		assertEquals(100, mark.getf(10, row), 0);
		assertEquals(enhance.getID(), (int) mark.getf(13, row));
		assertEquals(amplitude.getID(), (int) mark.getf(14, row));
		assertEquals(offset.getID(), (int) mark.getf(15, row));
		assertEquals(sample.getID(), (int) mark.getf(16, row));

		// channel 1, frame 1: a spot at (16.2, 16.4), nothing at (32, 40)
		ImageProcessor amp = amplitude.getStack().getProcessor(1);
		assertTrue(amp.getf(16, 16) > 1000);
		assertTrue(amp.getf(32, 40) < 100);
	}
}
