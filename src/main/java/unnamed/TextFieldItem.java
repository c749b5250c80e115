/*
 * Draws a label over a bordered box that shows the current text, and hands editing to a TextBox
 * limited by maxSize and constraints. Commands are created anew for each editor, and commandAction
 * tells them apart by identity, so only the latest editor's OK changes the text.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Labelled input box. Editing happens in the device's own TextBox; OK keeps the text, Cancel
 * drops it, and both return to the owner screen.
 */
public final class TextFieldItem extends Component implements CommandListener {
	private final String label;
	private final int maxSize;
	private final int constraints;
	private String text = "";
	private Command okCommand;
	private Command cancelCommand;

	public TextFieldItem(String label) {
		// Defaults: up to 64 characters with no input constraint.
		this(label, 64, TextField.ANY);
	}

	public TextFieldItem(String label, int maxSize, int constraints) {
		this.label = label;
		this.maxSize = maxSize;
		this.constraints = constraints;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		// Null is stored as "", so getText and the painter never see null.
		this.text = text == null ? "" : text;
		reset();
	}

	public boolean isEnabled() {
		return true;
	}

	public void onKey(int keyCode) {
		// Only key code -8 opens the editor; every other key is ignored.
		if (keyCode == -8)
			openEditor();
	}

	public void onTap() {
		openEditor();
	}

	private void openEditor() {
		TextBox box = new TextBox(label, text, maxSize, constraints);
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		box.addCommand(okCommand);
		box.addCommand(cancelCommand);
		box.setCommandListener(this);
		// This replaces the current screen; the owner screen comes back only through
		// commandAction.
		UIManager.getDisplay().setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		// The new text is read from the displayable the command came from.
		if (c == okCommand)
			setText(((TextBox) d).getString());
		if (getOwner() != null)
			getOwner().show();
	}

	protected int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		int fh = theme.getDefaultFont().getHeight();
		// The label line, then a box fh + 4 high starting 1 px below it, plus the extra row that
		// drawRect covers. Example: fh 14 gives 14 + 14 + 6 = 34.
		return new int[] { parentWidth, fh + fh + 6 };
	}

	protected void paintContent(Graphics g, ThemeConfig theme, int width, int height, boolean selected) {
		Font font = g.getFont();
		int fh = font.getHeight();
		g.drawString(label, 0, 0, Graphics.LEFT | Graphics.TOP);
		int y = fh + 1;
		int h = fh + 4;
		g.setColor(theme.getColor(ThemeConfig.textboxBg));
		g.fillRect(0, y, width - 1, h);
		g.setColor(theme.getColor(selected ? ThemeConfig.textboxSelBorder1 : ThemeConfig.textboxBorder1));
		g.drawRect(0, y, width - 1, h);
		g.setColor(theme.getColor(selected ? ThemeConfig.textboxSelBorder2 : ThemeConfig.textboxBorder2));
		g.drawRect(1, y + 1, width - 3, h - 2);
		g.setColor(theme.getColor(selected ? ThemeConfig.textboxSelFg : ThemeConfig.textboxFg));
		// The text is cut to width - 6, leaving 3 px on each side inside the borders, and starts 2
		// px below the box top.
		g.drawString(TextUtils.truncate(text, font, width - 6), 3, y + 2, Graphics.LEFT | Graphics.TOP);
	}
}
