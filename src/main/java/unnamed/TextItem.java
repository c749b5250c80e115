/*
 * Component whose size and painting both come from wrap, so its height is one font height per
 * wrapped line. Explicit line breaks split the text first. Each piece then breaks at the last
 * space that fits, or mid-word when no space fits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text label, word-wrapped to the list width. Not selectable.
 */
public class TextItem extends Component {
	private String text;

	public TextItem() {
	}

	public TextItem(String text) {
		this.text = text;
	}

	/** align: Graphics.LEFT, HCENTER (1) or RIGHT. */
	public TextItem(String text, int align) {
		this.text = text;
		setAlignment(align);
	}

	public void setText(String text) {
		this.text = text;
		reset();
	}

	public String getText() {
		return text;
	}

	/** Splits at '\n', then wraps each part at word boundaries to fit width. */
	public static String[] wrap(Font font, String text, int width) {
		Vector lines = new Vector();
		if (text == null)
			text = "";
		int start = 0;
		while (true) {
			int nl = text.indexOf('\n', start);
			// Each '\n' starts a separate part, so "a\n\nb" gives three lines, the middle one
			// empty.
			String part = nl < 0 ? text.substring(start) : text.substring(start, nl);
			wrapPart(font, part, width, lines);
			if (nl < 0)
				break;
			start = nl + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	private static void wrapPart(Font font, String part, int width, Vector lines) {
		// A part that fits, including an empty one, is added whole.
		if (font.stringWidth(part) <= width) {
			lines.addElement(part);
			return;
		}
		int pos = 0;
		int len = part.length();
		while (pos < len) {
			int end = pos;
			int lastSpace = -1;
			// end grows while the text from pos through end still fits, and lastSpace records the
			// last space inside that span.
			while (end < len && font.substringWidth(part, pos, end - pos + 1) <= width) {
				if (part.charAt(end) == ' ')
					lastSpace = end;
				end++;
			}
			if (end >= len) {
				lines.addElement(part.substring(pos));
				return;
			}
			// The line breaks at that space when it lies past pos. If not even one character fits,
			// one is taken anyway, so the loop always advances.
			if (lastSpace > pos)
				end = lastSpace;
			else if (end == pos)
				end = pos + 1;
			lines.addElement(part.substring(pos, end));
			pos = end;
			// Spaces at the break are dropped from the start of the next line.
			while (pos < len && part.charAt(pos) == ' ')
				pos++;
		}
	}

	protected int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		Font font = theme.getDefaultFont();
		int lines = wrap(font, text, parentWidth).length;
		// Example: 3 wrapped lines of a 12 px font give height 36.
		return new int[] { parentWidth, Math.max(1, lines) * font.getHeight() };
	}

	protected void paintContent(Graphics g, ThemeConfig theme, int width, int height, boolean selected) {
		Font font = g.getFont();
		String[] lines = wrap(font, text, width);
		int align = getAlignment();
		// The anchor x is the left edge, the centre or the right edge, to match the alignment flag
		// passed to drawString.
		int x = align == Graphics.HCENTER ? width / 2 : (align == Graphics.RIGHT ? width : 0);
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], x, i * font.getHeight(), align | Graphics.TOP);
	}
}
