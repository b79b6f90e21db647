/*
 * Shows a form made from the given items and clears it once the handler lets it close. The
 * constructor appends the items and adds the confirm command, and it listens to its own commands.
 * The help command goes to the midlet's help. Any other command goes to the handler's
 * onDialogClosed.
 */
package uk.co.zenleza.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

/**
 * Special form that self clears when closed.
 * Use as an alternative to Alert dialog when input is required.
 */
public final class ClearableForm 
	extends Form 
	implements CommandListener {
	
	/**
	 * This is static, so every form adds the same command object as AbstractMIDlet.confirmCommand.
	 */
	private static Command	clearCommand = AbstractMIDlet.confirmCommand;
	private AbstractMIDlet	midlet;
	private Item[]	items;
	private AbstractMIDlet	handler;
	
	public ClearableForm( AbstractMIDlet midlet,
							String title, 
							Item[] items,
							AbstractMIDlet handler ) {
		
		super( title );
		
		this.midlet = midlet;
		this.handler = handler;
		this.items = items;
		
		for(int i=0; i < items.length; i++) {
			append( items[i] );
		}
		
		addCommand( clearCommand );
		setCommandListener( this );
	}
	
	public final void addCommands( Command[] commands ) {
		if (commands != null) {
			for (int i=0; i < commands.length; i++) {
				addCommand( commands[i] );
			}
		}
	}

	public final void goBack() {
		midlet.showScreen( this );
	}
	
	private void clearItems() {
		int count;
		
		// Deleting the last index each pass keeps the lower indexes valid, and size is re-read
		// until the form is empty.
		while ((count = size()) > 0) {
			delete( count-1 );
		}
	}
	
	public final void commandAction(Command command, Displayable parent) {
		if (command == AbstractMIDlet.helpCommand) {
			midlet.showHelp();
			return;
		}
	
		boolean	stayForModal;
		
	 	// If the handler returns true, the form stays up with its items intact. Otherwise the
	 	// screen is set to null before the items are removed.
	 	if ( !(stayForModal = handler.onDialogClosed( this, items, command ))) {
 			midlet.showScreen( (Displayable)null );
			
 			clearItems();
 		}
	}
	
}
