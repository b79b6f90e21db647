package uk.co.zenleza.midp;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/**
 * Provides help text for menus.
 */
public final class HelpText {
	protected static Hashtable	helpTexts = new Hashtable();
	
	// Initialize help text table.
	static {
		helpTexts.put("Main Help", "Main application menu.");
			helpTexts.put("About", "About this application.");	
			helpTexts.put("Licence", "License the application.");
				helpTexts.put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
	}

	
	/**
	 * Returns help text string with the label prepended, or null if there is none.
	 */
	public static String helpFor( Object labelOrKey ) {

		if (labelOrKey instanceof Command) {
			labelOrKey = ((Command)labelOrKey).getLabel();
		}
		
		String text = (String)helpTexts.get( labelOrKey );
		if (text != null) {
			text = labelOrKey + ": " + text;	
		}
		return text;
	}
}
