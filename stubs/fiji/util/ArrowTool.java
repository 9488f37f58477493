// Stand-in for Fiji's fiji.util.ArrowTool (fiji-lib), which no registry reachable here serves.
// It holds only select(), which sm_localization.drawArrow calls from a macro: call("fiji.util.ArrowTool.select", ...).
// It puts one of ImageJ's own arrows (ij.gui.Arrow) on the current image; a user's Fiji brings the real class.
package fiji.util;

import ij.IJ;
import ij.gui.Arrow;

public class ArrowTool {

	// the macro call passes every argument as a String: style, x1, y1, x2, y2, line width, head size;
	// ImageJ's arrows have no counterpart of Fiji's style ("THICK"), so it keeps ImageJ's default style
	public static String select(String style, String x1, String y1, String x2, String y2, String width, String headSize) {
		Arrow arrow = new Arrow(Double.parseDouble(x1), Double.parseDouble(y1), Double.parseDouble(x2), Double.parseDouble(y2));
		arrow.setStrokeWidth(Double.parseDouble(width));
		arrow.setHeadSize(Double.parseDouble(headSize));
		IJ.getImage().setRoi(arrow);
		return null;
	}
}
