import static org.junit.Assert.assertEquals;

import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Arrow;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.macro.Interpreter;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// drawArrow needs ImageJ's toolbar, hence an ImageJ instance (this class runs in a JVM of its own);
// in batch mode, as a macro's setBatchMode(true) runs it, selecting a plot's window does not wait for a window manager
public class ArrowPlotTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Counts subclasses too, so an overlay element counts under every type it is an instance of.
	 */
	static int count(Overlay overlay, Class<? extends Roi> type) {
		int n = 0;
		for (int i = 0; i < overlay.size(); i++)
			if (type.isInstance(overlay.get(i))) n++;
		return n;
	}

	// a macro error opens a modal dialog with an ImageJ instance: fail instead of waiting on it
	@Test(timeout = 60000)
	public void drawsTheFourArrowPlots() {
		new ImageJ(ImageJ.NO_SHOW);
		Interpreter.batchMode = true;
		Plugins.run(new sm_open_sample(), "");
		Plugins.run(new sm_detection_v2(), "mulitple=sample amount=2 pixel=100 limit=2");
		// The .bin and the files written beside it go to the temporary folder, which JUnit deletes
		// after the test.
		Plugins.run(new sm_localization(), "chromatic=[NULL chromatic image] ch1 ch2 red-ch1 green-ch2 green motion"
				+ " limit=2 minimum=2 output=[" + new File(folder.getRoot(), "arrows.bin") + "]");

		// no dimers: the red and green vectors have no length, so they are small ovals
		String[] plots = {"red-ch1", "green-ch2", "green to red", "motion"};
		// Counts are totals over both slices of each plot, whose overlay holds the shapes of every
		// slice.
		int[] ovals = {10, 10, 0, 0};
		int[] arrows = {0, 0, 10, 5};
		for (int i = 0; i < 4; i++) {
			ImagePlus plot = WindowManager.getImage("arrow plot-sample-" + plots[i]);
			assertEquals(2, plot.getStackSize());
			Overlay overlay = plot.getOverlay();
			assertEquals(plots[i], ovals[i], count(overlay, OvalRoi.class));
			assertEquals(plots[i], arrows[i], count(overlay, Arrow.class));
			// The total pins down that the overlay holds no shapes of any other kind.
			assertEquals(plots[i], ovals[i] + arrows[i], overlay.size());
		}
	}
}
