// Stand-in for Fiji's fiji.util.gui.GenericDialogPlus (fiji-lib), which no registry reachable here serves.
// It holds only what sm_localization calls that ij.gui.GenericDialog lacks; a user's Fiji brings the real class.
package fiji.util.gui;

import ij.gui.GenericDialog;

public class GenericDialogPlus extends GenericDialog {

	public GenericDialogPlus(String title) {
		super(title);
	}

	// a text field holding the path, read back with getNextString()
	public void addFileField(String label, String defaultPath) {
		addStringField(label, defaultPath, 30);
	}
}
