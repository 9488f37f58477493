/*
 * Opens the sample.tif resource stored beside this class and shows it, doing nothing if the
 * resource or decoded image is absent.
 */
import ij.ImagePlus;
import ij.io.Opener;
import ij.plugin.PlugIn;

import java.io.InputStream;

public class sm_open_sample implements PlugIn {
	String path = "sample.tif";
	public void run(String arg) {		
		displayTiff();
	}

	void displayTiff() {
		InputStream is = this.getClass().getResourceAsStream(path);
		if (is!=null) {
			Opener opener = new Opener();
			ImagePlus imp = opener.openTiff(is, "sample");
			if (imp!=null) imp.show();
		}
	}
}
