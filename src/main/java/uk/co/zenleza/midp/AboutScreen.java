/*
 * Builds and shows an About form for a MIDlet. show remembers the screen that was current, then
 * fills a new form in a fixed order: subclass content, the app name, version and build stamp,
 * optional extras, the subclass footer, and a link built from getHost. A Back command returns to
 * the remembered screen, and it is added only when a screen was showing. appendImage reads the
 * display field that show sets, so it works only from addContent or the later hooks.
 */
package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public abstract class AboutScreen implements CommandListener {

	private Command backCommand = new Command("Back", Command.BACK, 1);

	private Display display;
	private Displayable previous;

	public static String getTitle() {
		return "About";
	}

	protected final void show(AbstractMIDlet midlet) {
		this.display = Display.getDisplay(midlet);
		// This must be read before setCurrent replaces it, so Back can return here.
		this.previous = display.getCurrent();

		Form form = new Form(getTitle());

		// Content
		addContent(form);
		appendAppInfo(midlet, form);

		addExtras(form);
		addFooter(form);

		appendUrl(form);

		// Back
		if (previous != null) {
			form.addCommand(backCommand);
			form.setCommandListener(this);
		}
		display.setCurrent(form);
	}

	protected abstract void addContent(Form form);

	protected final void appendImage(Form f, String colorImagePath, String monoImagePath, String title) {
		// Two-colour displays get no image, and a failed load leaves the image out without any
		// message.
		if (display.numColors() > 2) {
			String imgPath = display.isColor() ? colorImagePath : monoImagePath;
			try {
				Image img = AbstractMIDlet.loadImage(imgPath);
				ImageItem imageItem = new ImageItem("", img, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, title);
				f.append(imageItem);
			} catch (Exception ignored) {
			}
		}
	}

	protected static void appendAppInfo(AbstractMIDlet midlet, Form f) {

		// Get App name, version, and build number

		String title = midlet.getAppProperty("MIDlet-Name");
		String version = midlet.getAppProperty("MIDlet-Version");
		String className = midlet.getSimpleClassName(midlet.getClass());

		String build = Integer.toString(BuildInfo.buildNumber);
		// This pads the build number to at least four digits, so 42 becomes "0042".
		while (build.length() < 4) {
			build = "0" + build;
		}

		StringBuffer buf = new StringBuffer(BuildInfo.buildDate + " " + build);
		// Each insert shifts the later characters, so offset 13 counts the two earlier dashes; the
		// joined text needs at least 11 characters.
		buf.insert(4, '-');
		buf.insert(7, '-');
		buf.insert(13, ':');

		// The class name appears in parentheses only when it differs from the MIDlet name,
		// ignoring case.
		f.append(
					new StringItem(
					((title == null) ? "" : title)
					+ " "
					+ (version == null ? "" : "v" + version)
					+ "\n"
					+ ((className.toUpperCase().equals(title.toUpperCase())) ? "" : '(' + className + ')'),
					buf.toString()));
	}

	protected void addExtras(Form f) {
	}

	protected abstract void addFooter(Form form);

	private void appendUrl(Form form) {
		form.append(new StringItem(null, "http://" + getHost()));
	}

	public abstract String getHost();

	public void commandAction(Command c, Displayable d) {
		// display stays null until show runs, so Back does nothing before that.
		if (c == backCommand && display != null) {
			display.setCurrent(previous);
		}
	}


}
