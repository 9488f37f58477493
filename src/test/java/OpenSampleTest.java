/*
 * Opens the bundled sample by plugin and checks, by its title, that it has 2 channels, 6 frames
 * and a height of 102, the shape other tests assume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ij.ImagePlus;
import ij.WindowManager;

import org.junit.Test;

public class OpenSampleTest {

	@Test
	public void opensTheSampleWithTwoChannelsAndItsFrames() {
		Plugins.run(new sm_open_sample(), "");
		ImagePlus sample = WindowManager.getImage("sample");
		assertNotNull(sample);
		assertEquals(2, sample.getNChannels());
		assertEquals(6, sample.getNFrames());
		assertEquals(102, sample.getHeight());
	}
}
