/*
 * Covers the GPU paths: on Linux, detection with the GPU choice and the library updater each print
 * an unsupported-system message and stop without side effects, and checkLibrays copies a classpath
 * resource to a path and reports whether it did. The Linux tests are skipped elsewhere through
 * assumeTrue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import ij.IJ;
import ij.WindowManager;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GpuTest {

	/**
	 * Matched with contains, so any text around it in the captured output is allowed.
	 */
	static final String ONLY = "Only support 64-bit OS(Windows or MacOSX)";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void onLinuxTheGpuChoiceOfDetectionSaysSoAndStops() {
		assumeTrue(IJ.isLinux());
		Plugins.run(new sm_open_sample(), "");
		// The trailing using checkbox selects the GPU computation.
		String out = Plugins.output(new sm_detection_v2(), "mulitple=sample amount=2 pixel=100 limit=6 using");
		assertTrue(out.contains(ONLY));
		// The sample must remain the only open image, so detection opened none of its results.
		assertEquals(1, WindowManager.getImageCount());
	}

	@Test
	public void onLinuxUpdatingTheGpuLibrariesSaysSoAndStops() {
		assumeTrue(IJ.isLinux());
		// The location the plugin class was loaded from; no library may have been written there.
		File root = new File(sm_update_GPU_libraries.class.getProtectionDomain().getCodeSource().getLocation().getPath());
		String out = Plugins.output(new sm_update_GPU_libraries(), "");
		assertTrue(out.contains(ONLY));
		assertFalse(new File(root, "MinimumErrorGPU.dll").exists());
		assertFalse(new File(root, "cudart64_40_17.dll").exists());
	}

	@Test
	public void checkLibraysCopiesAResourceThatExistsOnly() {
		File copy = new File(folder.getRoot(), "copy.tif");
		File missing = new File(folder.getRoot(), "MinimumErrorGPU.dll");

		// An existing resource is copied: true is returned and the copy has the resource's length.
		assertTrue(new sm_update_GPU_libraries().checkLibrays(copy.getPath(), "/sample.tif"));
		assertEquals(new File(getClass().getResource("/sample.tif").getPath()).length(), copy.length());
		// A resource absent from the classpath yields false and leaves no file behind.
		assertFalse(new sm_update_GPU_libraries().checkLibrays(missing.getPath(), "/sm_library/MinimumErrorGPU.dll"));
		assertFalse(missing.exists());

		// Deleting first makes sm_detection_v2's own checkLibrays create the file anew; true here
		// also proves the first copy existed.
		assertTrue(copy.delete());
		assertTrue(new sm_detection_v2().checkLibrays(copy.getPath(), "/sample.tif"));
		assertTrue(copy.length() > 0);
		assertFalse(new sm_detection_v2().checkLibrays(missing.getPath(), "/sm_library/MinimumErrorGPU.dll"));
	}
}
