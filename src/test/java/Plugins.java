import ij.Macro;
import ij.plugin.PlugIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

// runs a plugin as ImageJ runs it from a macro: its dialogs read the options instead of showing
class Plugins {

	static void run(PlugIn plugin, String options) {
		Thread thread = Thread.currentThread();
		// Macro.getOptions hands options only to threads whose name starts with "Run$_".
		thread.setName("Run$_test");
		// The trailing space lets the last flag of the options match as a whole word.
		Macro.setOptions(thread, options + " ");
		try {
			plugin.run("");
		} finally {
			// Cleared so a later run on this thread does not reuse these options.
			Macro.setOptions(thread, null);
		}
	}

	// what the plugin prints, IJ.showMessage and IJ.log included when no ImageJ instance runs
	static String output(PlugIn plugin, String options) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			run(plugin, options);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
