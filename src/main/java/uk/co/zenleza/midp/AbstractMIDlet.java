package uk.co.zenleza.midp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * MIDlet with state that can be persisted
 * in an Engineer Record Store (ERS)
 */
public abstract class AbstractMIDlet extends MIDlet
	implements CommandListener, Runnable {

	/**
	 * These labels are also the strings handleCommand compares against, so a label edited here
	 * must be edited there too.
	 */
	private final static Command exitCommand = new Command("Exit", Command.BACK, 3);
	private final static Command aboutCommand = new Command("About", Command.HELP, 9);
	private final static Command debugCommand = new Command("Debug", Command.HELP, 8);
	protected final static Command okCommand = new Command("OK", Command.OK, 1);
	public final static Command confirmCommand = new Command("OK", Command.OK, 1);
	private final static Command yesCommand = new Command("Yes", Command.OK, 1);
	protected final static Command noCommand = new Command("No", Command.CANCEL, 1);
	protected final static Command backCommand = new Command("Back", Command.BACK, 1);
	protected final static Command helpCommand = new Command("Help", Command.HELP, 7);
	private final static Command licenceCommand = new Command("Licence", Command.SCREEN, 5);
	private final static Command uninstallCommand = new Command("Uninstall Licence", Command.SCREEN, 5);
	protected final static Command resetCommand = new Command("Reset to defaults", Command.SCREEN, 6);
	private final static Command setupCommand = new Command("Setup", Command.SCREEN, 2);
	private final static Command lockCommand = new Command("Lock", Command.SCREEN, 1);
	protected final static Command unlockCommand = new Command("Unlock", Command.SCREEN, 1);

	/**
	 * Matched one key at a time by keyPressed; unlockIndex is the position of the next expected
	 * character.
	 */
	private static String unlockSequence = "*1111#";
	private static int unlockIndex = 0;
	private final static int STARTING = 1, RESET = 2, LICENCE = 7, RESET_DEFAULTS = 8,
		SETUP = 9, EXIT = 4, HELP = 5,
		UNINSTALL = 10, ENG_MODE = 3;

	protected String recordSuffix;
	protected String recordStoreName;

	protected Displayable currentScreen;

	private Form statusForm;
	private static Hashtable imageCache;
	private Stack displayStack = new Stack();

	private ClearableForm dialog;
	private Command selectedCommand;
	protected Hashtable recordStores = new Hashtable();
	private byte[] data;
	protected Choice choiceList;
	private boolean locked = false;
	private int phoneCode;
	protected Vector commandList = new Vector();
	protected HelpText help = new HelpText();
	protected Vector pendingEvents;
	private int trialCount;
	private Thread thread;
	protected int state = STARTING;
	protected int startingDepth = 0;
	private boolean paused;

	/**
	 * Create the MIDlet and name its record store
	 * after the application
	 */
	protected AbstractMIDlet() {
		recordSuffix = "ERS";
		recordStoreName = getAppName() + recordSuffix;
	}

	/**
	 * Refuses a conditional destroy while locked, otherwise
	 * saves the state and stops the worker thread
	 * @see MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// A conditional destroy is refused while locked; an unconditional one always proceeds.
		if (!unconditional && locked) {
			throw new MIDletStateChangeException();
		}
		flush();
		// Clearing the field ends run(), whose loop continues only while this field is its own
		// thread.
		thread = null;
	}

	/** Show the main screen */
	protected abstract Displayable createMainScreen();

	/**
	 * Called when the application is paused.  Here
	 * its state is saved to the record store and
	 * all closed
	 * @see MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		flush();
		paused = true;
	}

	/**
	 * Has the application been paused?
	 * @return true if paused
	 */
	public final boolean isPaused() {
		return paused;
	}

	/**
	 * pauseApp sets paused and startApp clears it again. Nulling currentScreen makes startApp
	 * build a new main screen.
	 */
	protected final void restart() throws MIDletStateChangeException {
		pauseApp();
		currentScreen = null;
		startApp();
	}

	/**
	 * Save this MIDlet's state to record store
	 */
	protected final void flush() {
		// scramble data
		try {
			scrambleData();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		// Save state
		try {
			saveState();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		closeAllStores();
	}

	/**
	 * Bytes 0..39 hold the header and are never touched. From offset 40, each visited byte becomes
	 * 0 for an even random value, otherwise its low byte. The next step is |rand| % 8, i.e. 0..7.
	 */
	private void scrambleData() throws Exception {
		if (data != null) {
			Random r = new Random();
			int i = 40;
			while (i < data.length) {
				int rand = r.nextInt();
				data[i] = (byte) ((rand % 2 == 0) ? 0 : rand);
				if (rand < 0) {
					rand = -rand;
				}
				i += rand % 8;
			}
			writeRecord(recordStoreName, 1, data);
		}
	}

	/**
	 * Save state to record store
	 * @throws Exception
	 */
	protected void saveState() throws Exception {
	}

	/**
	 * Open a named record store
	 * @param name name of store
	 * @param create create the store if it does not exist
	 * @return the opened store
	 * @throws RecordStoreException
	 */
	protected final RecordStore openStore(String name, boolean create)
		throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, create);
		recordStores.put(name, store);
		return store;
	}

	protected final byte[] readRecord(String storeName, int id) throws RecordStoreException {
		RecordStore store = getStore(storeName);
		if (store == null) {
			throw new RecordStoreNotOpenException(storeName + " not yet open");
		}
		return store.getRecord(id);
	}

	/**
	 * setRecord needs an existing id, so one-byte records are added until it exists. On a new
	 * store the next id is 1, so writing id 1 adds one filler record and then overwrites it. An
	 * unopened store makes this a silent no-op.
	 */
	protected final void writeRecord(String storeName, int id, byte[] data)
		throws RecordStoreException {
		RecordStore store = getStore(storeName);
		if (store != null) {
			try {
				while (store.getNextRecordID() <= id) {
					byte[] empty = new byte[1];
					store.addRecord(empty, 0, 1);
				}
				store.setRecord(id, data, 0, data.length);
			} catch (RecordStoreException err) {
				throw err;
			}
		}
	}

	protected void onReset() {
	}

	protected final RecordStore getStore(String name) {
		return (RecordStore) recordStores.get(name);
	}

	/**
	 * Close all open record stores
	 */
	protected final void closeAllStores() {
		Enumeration names = recordStores.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			closeStore(name);
		}
	}

	/**
	 * Closes this record store and removes it from the Hashtable
	 * @param name name of store
	 */
	protected final void closeStore(String name) {
		RecordStore store = getStore(name);
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			recordStores.remove(name);
		}
	}

	/**
	 * startingDepth stays above zero while starting, so run() waits instead of processing state.
	 */
	protected void startApp() throws MIDletStateChangeException {
		startingDepth++;
		pendingEvents = new Vector();
		// Screens from before the start hold the state that is loaded again now.
		displayStack = new Stack();

		byte[] data = null;
		try {
			RecordStore store = openStore(recordStoreName, true);
			// A missing record 1 counts as a first run, and checkHeader builds a new header for
			// it.
			try {
				data = store.getRecord(1);
			} catch (RecordStoreException error) {
				data = null; // first time
			}
		} catch (RecordStoreException err2) {
		}

		this.data = checkHeader(data);
		if (currentScreen == null) {
			currentScreen = createMainScreen();
			currentScreen.setCommandListener(this);
		}
		paused = false;
		// Each start makes a new worker. Any earlier one stops on its next loop check because the
		// field no longer refers to it.
		thread = new Thread(this);
		thread.start();
		startingDepth--;
	}

	/**
	 * Returns true if the application is ready at time
	 * to show its UI
	 * @return true if it is ready
	 */
	public final boolean isReady() {
		return (startingDepth == 0);
	}

	/**
	 * Header layout: 0 version (1 byte), 1..2 binary version, 3..10 creation time, 16..19 seed,
	 * 20..27 last event time. The licence fields sit at 31..35.
	 */
	protected final byte[] checkHeader(byte[] data) {
		if (data == null) {
			data = new byte[100];
			writeLong(118, data, 0, 1); // version
			writeLong(2, data, 1, 2);  //binary version
			long time = System.currentTimeMillis();
			writeLong(time, data, 3, 8);
			writeSeed(data);
		} else {
			// Check data
			int version = (int) readLong(data, 0, 1), binVersion;
			// An unknown header version, or a binary version above 2, is treated as 0, so every
			// upgrade step below runs.
			if (version != 118 || (binVersion = (int) readLong(data, 1, 2)) > 2) {
				binVersion = 0;
			}

			for (int i = binVersion; i < 2; i++) {
				switch (i) {

					// Make room for the 3 byte header
					case 0:
						// Shifts everything right by 3 bytes for the new header; the last 3 bytes
						// of the record are dropped.
						System.arraycopy(data, 0, data, 3, data.length - 3);
						writeLong(118, data, 0, 1);
						writeLong(0, data, 29, 2);
						break;
					case 1:
						// Order matters: 32..39 overlaps 31..34 and 35, so the two later writes
						// win on those bytes.
						writeLong(0, data, 32, 8);
						writeLong(0, data, 31, 4);
						// With the default limit of Integer.MAX_VALUE this always writes 0.
						writeLong((trialCount > getTrialLimit()) ? 1 : 0, data, 35, 1);
						break;
				}
			}
			writeLong(2, data, 1, 2);      //binary version
		}
		this.data = data;
		return data;
	}

	protected final byte[] getData() {
		return this.data;
	}

	protected int getTrialLimit() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Show a form and add it to the display stack.
	 * To go back to the last form just call this method passing in
	 * a null item
	 * @param item screen to show, or null to go back
	 */
	public final void showScreen(Displayable item) {
		// Stack entries are {screen, commandList}. Going back pops the current entry, shows the
		// one below and restores its command list. That entry stays on the stack as the new
		// current one.
		if (item == null) {
			if (!displayStack.empty()) {
				displayStack.pop();        // remove current
				if (!displayStack.empty()) {
					Object[] states = (Object[]) displayStack.peek(); // last one
					item = (Displayable) states[0];
					this.commandList = (Vector) states[1];
				}
			}

			// If still null then create an empty form
			if (item == null) {
				Form f = new Form(getDisplayName());
				StringItem msg = new StringItem(null, "Please wait ...");
				f.append(msg);
				item = f;
			}
		} else {
			Object[] current = {item, commandList};
			displayStack.push(current);
		}
		Display.getDisplay(this).setCurrent(item);
	}

	/**
	 * Show a status message in the status form.
	 * An empty string shows the main screen instead
	 */
	protected final void showStatus(Object item) {
		// A null item does nothing. An empty String shows currentScreen. Anything else fills the
		// single slot of the status form, which is reused in place.
		Displayable f = currentScreen;

		if (item != null) {
			if (!(item instanceof String && ((String) item).length() == 0)) {
				if (!(item instanceof Item)) {
					item = new StringItem(null, item.toString());
				}

				if (statusForm == null) {
					statusForm = new Form("Status");
					statusForm.append((Item) item);
				} else {
					statusForm.set(0, (Item) item);
				}
				f = statusForm;
			}
			showScreen(f);
		}
	}

	public final Displayable getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * Errors are shown and the state returns to STARTING, so one failure does not end the loop.
	 * The main menu is shown once, after the first processed step, unless a screen is already
	 * open on the display stack, such as one that startApp opened.
	 */
	public void run() {
		boolean firstTime = true;
		while (thread == Thread.currentThread()) {
			try {
				if (isReady()) {
					processState(1000);
					if (firstTime) {
						if (displayStack.empty()) showMainMenu();
						firstTime = false;
					}
				} else {
					Thread.currentThread().sleep(100);
				}
			} catch (Throwable error) {
				// report errors
				showAlert(AlertType.ERROR, error.toString(), Alert.FOREVER, currentScreen);
				error.printStackTrace();
				state = STARTING;
			}
		}
	}

	protected void processState(long delay) throws Throwable {
		long time;
		if (thread != Thread.currentThread()) {
			return;
		}
		if (isPaused()) { // updates are paused
			Thread.currentThread().sleep(delay);
			return;
		}

		switch (state) {
			case STARTING:
				// Events are shown one at a time, in queue order. Each display blocks until its
				// dialog closes, and the time is then stored at offset 20.
				if (pendingEvents.size() > 0) {
					while (pendingEvents.size() > 0) {
						Object event = pendingEvents.elementAt(0);

						showObject(event);

						pendingEvents.removeElementAt(0);
						time = System.currentTimeMillis();
						writeLong(time, getData(), 20, 8); // store time
					}
					state = STARTING;
				}

				boolean trial = isTrial();
				if (trial) {
					throw new Exception("trial version?");
				}

				Thread.currentThread().sleep(delay);
				break;

			// Runs on the worker thread because confirm() blocks until the dialog closes.
			case RESET_DEFAULTS:
				if (confirm("Reset to defaults", "Do you want to reset all settings?")) {
					onReset();
					currentScreen = null;
					state = RESET;
				} else {
					state = STARTING;
				}
				break;

			case RESET:
				state = STARTING;
				restart(); // does a pause and starts again
				break;
			case HELP:
				String helpText = HelpText.helpFor(commandList);
				StringItem text = new StringItem(null, helpText);
				showItems("Help", new Item[]{text});
				state = STARTING;
				break;
			case SETUP:
				showMainMenu();
				state = STARTING;
				break;
			case LICENCE:
				// When not accepted, the state is whatever promptLicence left it as.
				boolean accepted = promptLicence("Licence", "Licence Key");
				if (accepted) {
					state = RESET;
				}
				break;
			case ENG_MODE:
				promptLicence("Engineer Mode", "Code");
				break;

			case EXIT:
				// destroyApp(false) throws while locked, so the exit is silently refused and the
				// app carries on.
				if (confirm(null, "Exit " + getDisplayName() + "?")) {
					try {
						destroyApp(false);
						notifyDestroyed();
					} catch (MIDletStateChangeException ignored) {
					}
				}
				state = STARTING;
				break;
		}
	}

	/**
	 * Shows the Main Menu
	 */
	public final void showMainMenu() {
		displayStack = new Stack();
		showScreen(currentScreen);
		showMenu();
	}

	protected final void showMenu() {
		setAboutVisible(false);
		setHelpItems("Main Help");
		if (locked) {
			showCommand(unlockCommand);
		} else {
			setAboutVisible(true);
		}
		// Removing first keeps a single Exit entry and places it last.
		hideCommand(exitCommand);
		showCommand(exitCommand);
	}

	/**
	 * Matches by label and removes only the first matching entry. Without a choice list it acts on
	 * currentScreen's commands instead.
	 */
	protected final void hideCommand(Command command) {
		if (choiceList != null) {
			int index = -1;
			for (int i = 0; i < choiceList.size(); i++) {
				if (choiceList.getString(i).equals(command.getLabel())) {
					index = i;
					break;
				}
			}
			if (index != -1) {
				choiceList.delete(index);
			}
		} else {
			currentScreen.removeCommand(command);
		}
	}

	/** Show a command */
	protected final void showCommand(Command c) {
		if (choiceList != null) {
			choiceList.append(c.getLabel(), null);
		} else {
			currentScreen.addCommand(c);
		}
		// Also recorded for help; setHelpItems resets this list.
		commandList.addElement(c);
	}

	protected void setAboutVisible(boolean visible) {
		if (visible == false) {
			hideCommand(aboutCommand);
		} else {
			showCommand(aboutCommand);
		}
	}

	/**
	 * The default command event handler. When the user selects a
	 * command it directs processing here.
	 * For OK and list selection the label of the selected list entry is used.
	 * Other types of command can be handled by over-riding {@link #handleCommand(String)},
	 * and for dialogs by over-riding {@link #onDialogClosed}.
	 * @param c command selected
	 * @param d screen the command came from
	 */
	public void commandAction(Command c, Displayable d) {
		// Clearing dialog is what releases the polling loop in showDialog.
		if (d == dialog) {
			// Make sure this is here otherwise showDialog()
			// keeps blocking
			selectedCommand = c;
			dialog = null;
		} else {
			String label = c.getLabel();
			if (c == okCommand || c == List.SELECT_COMMAND) {
				// Requires choiceList to be set; the selected entry's label is what gets handled.
				label = choiceList.getString(choiceList.getSelectedIndex());
			}
			handleCommand(label);
		}
	}

	protected boolean handleCommand(String label) {
		boolean accepted = true;
		// Labels are compared by their text, so a list entry's own copy of a label matches too. The
		// licence entries alone are still compared with ==, which matches only the same String
		// instance, such as the literal labels of the commands above.
		if ("About".equals(label)) {
			createAboutScreen().show(this);
		} else if ("Back".equals(label)) {
			showScreen(null);
		} else if ("Debug".equals(label)) {
			// accepted without any action
		} else if ("Help".equals(label)) {
			showHelp();       // don't set state HELP - makes forms popup repeatedly
		} else if ("Exit".equals(label)) {
			state = EXIT;
		} else if (label == "Licence") {
			state = LICENCE;
		} else if (label == "Uninstall Licence") {
			state = UNINSTALL;
		} else if ("Reset to defaults".equals(label)) {
			state = RESET_DEFAULTS;
		} else if ("Setup".equals(label)) {
			state = SETUP;
		} else {
			accepted = false;
		}

		return accepted;
	}

	/**
	 * Blocks on a dialog, so it must run on the worker thread. Exit destroys unconditionally,
	 * ignoring the lock. Any exception from processing the entry shows the invalid-entry message.
	 */
	private boolean promptLicence(String title, String msg) {
		boolean accepted = false;
		try {
			Item item = new TextField(msg, "", 64, TextField.ANY);
			Command[] commands = {backCommand, exitCommand};

			String phoneCodeVal = "" + getPhoneCode();

			// Shown with a leading 1, but processCommand receives the unprefixed value.
			StringItem phoneItem = new StringItem("Phone Code ", prefixCode(phoneCodeVal));
			StringItem infoItem = new StringItem(getDisplayName(), null);

			Command command = showDialog(title, new Item[]{item, infoItem, phoneItem}, commands);

			if (command == backCommand) {
				state = STARTING;
			} else if (command == exitCommand) {
				try {
					destroyApp(true);
					notifyDestroyed();
				} catch (MIDletStateChangeException ignored) {
				}
			} else {
				String licence = ((TextField) item).getString();
				// An empty entry, or a null result from an interrupted dialog, counts as no
				// attempt and returns to the main menu.
				if (licence.length() > 0) {
					processCommand(phoneCodeVal, licence);
					accepted = true;
					showMessage(title, msg + " OK");
				}
				showMainMenu();
				state = STARTING;
			}
		} catch (Exception error) {

			showItems(title, new Item[]{new StringItem(null, "Invalid " + msg + "!\n"), new StringItem(null, "WARNING Invalid entries may damage the application")});
			state = STARTING;
		}
		return accepted;
	}

	/**
	 * Tracks key presses; the full unlock sequence switches to engineer mode
	 * @param key key code pressed
	 */
	public final void keyPressed(int key) {
		// A wrong key resets the position to 0, and that key is not rechecked as the start of a
		// new sequence. A full match sets ENG_MODE and resets the position too.
		if (unlockSequence.charAt(unlockIndex) == key) {
			unlockIndex++;
			if (unlockIndex == unlockSequence.length()) {
				state = ENG_MODE;
			} else {
				return;    // don't reset
			}
		}
		unlockIndex = 0;
	}

	protected final void processCommand(String phoneCode, String rawCode) throws Exception {
		rawCode = rawCode.toLowerCase();
		char[] parts = rawCode.toCharArray();
		// Input is lowercased first. For "gpj" followed by digits, only the last three digits
		// count. E.g. "gpj2101" gives 2101 % 1000 = 101, which toggles Flags.enabled.
		if (parts[1] == 'p' && parts[2] == 'j' && parts[0] == 'g') {
			int code = Integer.parseInt(rawCode.substring(3)) % 1000;
			switch (code) {
				case 101:
					Flags.enabled = !Flags.enabled;
					return;

				default:
					break;
			}
		}

		String engineerCode = transformCode(phoneCode, rawCode);
		// The last character of the transformed code is dropped. The default "Not Supported"
		// becomes "Not Supporte", which is rejected as an invalid code.
		runEngineerCode(engineerCode.substring(0, engineerCode.length() - 1));
	}

	/**
	 * Run an engineer code against the stored data
	 * @param code engineer code
	 * @throws Exception if the code is invalid
	 */
	protected final void runEngineerCode(String code) throws Exception {

		if (data == null) {
			throw new Exception("Missing Engineer RS");
		}

		if (code.equals("d")) { //Delete the record store
			// The store is closed first, since deleteRecordStore fails on an open store. The
			// header is then rebuilt in memory only.
			closeStore(recordStoreName);
			RecordStore.deleteRecordStore(recordStoreName);
			data = checkHeader(null);

		} else if (code.equals("s")) { // Scramble data
			scrambleData();

		} else if (code.startsWith("v")) { // View data in hex
			String key = code.substring("v".length());

			// Format: two hex digits of offset, then one hex digit of length. E.g. "v1f4" shows 4
			// bytes from offset 31.
			int from = Integer.parseInt(key.substring(0, 2), 16);
			int len = Integer.parseInt(key.substring(2, 3), 16);

			StringBuffer buf = new StringBuffer();
			for (int i = from; i < from + len; i++) {
				int v = (int) (data[i] & 255);
				buf.append(
							(v < 16 ? (" 0") : " ") // pad to two digits
							+ Integer.toHexString(v));
			}
			StringItem msg = new StringItem(Integer.toHexString(from), buf.toString());
			showItems("Engineer View", new Item[]{msg});

		} else if (code.startsWith("w")) { // write data in hex
			// offset followed by hex bytes ie. 000102
			String key = code.substring("w".length());

			// Two hex digits of offset, then byte pairs. E.g. "w1f0a0b" writes 0x0a at 31 and 0x0b
			// at 32. A trailing odd digit is parsed on its own.
			int offset = Integer.parseInt(key.substring(0, 2), 16);
			for (int i = 2; i < key.length(); i += 2) {
				String val = key.substring(i);
				if (val.length() > 2) {
					val = val.substring(0, 2);
				}
				int v = Integer.parseInt(val, 16);
				data[offset++] = (byte) v;
			}

		} else if (code.startsWith("l")) {
			if (!code.equals("l")) {
				String key = code.substring("w".length());
				// A suffix after "l" must parse as a decimal number or the code is rejected; its
				// value is not used.
				Integer.parseInt(key);
			}
			int address = 0;
			writeLong(address, data, 31, 4);
			writeLong(1, data, 35, 1);
		} else if (code.equals("ul")) {

		} else {
			throw new Exception("Invalid code");
		}
	}

	private void writeSeed(byte[] data) {
		int seed = hashCode() + new Random().nextInt(); // initialise seed
		writeLong(seed, data, 16, 4);
	}

	protected final int getPhoneCode() {
		// Cached, with 0 meaning not yet computed, so a computed 0 is recomputed on every call.
		// The % keeps the magnitude at most 999998, and the sign follows the reduced seed.
		if (phoneCode == 0) {
			int seed = (int) readLong(getData(), 16, 4);
			int code = CodeChecker.reduceDigits(seed, 6);
			phoneCode = code % 999999;
		}
		return phoneCode;
	}

	// prefixes the code with a leading 1
	private static String prefixCode(String code) {
		return "1" + code;
	}

	/** Transform an entered code, returns 'Not Supported' unless overridden */
	protected String transformCode(String phoneCode, String rawCode) throws Exception {
		return "Not Supported";
	}

	protected final void setHelpItems(Object item) {
		commandList = new Vector();
		commandList.addElement(item);
	}

	/**
	 * Show the help for the current {@link #commandList}
	 */
	public final void showHelp() {
		StringBuffer msg = new StringBuffer();
		for (int i = 0; i < commandList.size(); i++) {
			String helpItem = HelpText.helpFor(commandList.elementAt(i));
			if (helpItem != null) {
				msg.append(helpItem + "\n\n");
			}
		}
		if (msg.length() == 0) {
			msg.append(HelpText.helpFor("Main Help"));
		}
		showAlert(AlertType.INFO, msg.toString(), Alert.FOREVER);
	}

	protected final void showMessage(String title, String message) {
		showItems(title, new Item[]{new StringItem(null, message)});
	}

	protected final void showItems(String title, Item[] items) {
		showDialog(title, items, null);
	}

	/**
	 * Shows a dialog and blocks until it is closed
	 * @param title
	 * @param items Contents in the dialog
	 * @param commands Optional commands
	 * @return the command that closed the dialog, or null
	 */
	protected final Command showDialog(String title, Item[] items, Command[] commands) {
		// Polls every 500 ms until commandAction or onDialogClosed clears dialog. Both are invoked
		// on the UI event thread, so calling this from that thread would never return. An
		// interrupt returns null.
		dialog = new ClearableForm(this, title, items, this);
		selectedCommand = null;
		dialog.addCommands(commands);
		dialog.goBack();
		try {
			do {
				Thread.currentThread().sleep(500);
			} while (dialog != null);
		} catch (InterruptedException err) {
			dialog = null;    // cancelled
		}
		return selectedCommand;
	}

	/**
	 * Confirms an action
	 * @param title
	 * @param msg
	 * @return true if accepted
	 */
	protected final boolean confirm(String title, String msg) {
		// True only when the closing command is confirmCommand. No, an interrupt or any other
		// command gives false.
		return (showDialog(title, new Item[]{new StringItem(null, msg)}, new Command[]{noCommand}) == confirmCommand);
	}

	public boolean onDialogClosed(Displayable d, Item[] content, Command c) {
		if (d == dialog) {
			selectedCommand = c;
			dialog = null;
		}
		return false;
	}

	public final void showAlert(AlertType type, Object content) {
		showAlert(type, content, 0, null);
	}

	public final void showAlert(AlertType type, Object content, int duration) {
		showAlert(type, content, duration, null);
	}

	public final void showAlert(AlertType type, Object content, int duration, Displayable next) {
		showAlert(Display.getDisplay(this), type, content, duration, next);
	}

	public static void showAlert(Display display, AlertType type, Object content, int duration, Displayable next) {
		String msg = null;
		if (content instanceof Exception) {
			msg = ((Exception) content).toString();
		}
		if (msg == null || msg.length() == 0) {
			msg = content.toString();
		}
		Alert alert = new Alert(null, msg, null, type);
		// A duration of 0 leaves the device's default alert timeout in place.
		if (duration != 0) {
			alert.setTimeout(duration);
		}
		if (next == null) {
			// With no next screen, the display returns to the previously current screen once the
			// alert is dismissed.
			display.setCurrent(alert);
		} else {
			display.setCurrent(alert, next);
		}
	}

	/**
	 * A Vector is shown element by element. For an Object[], element 0 is the title and must be a
	 * String or null, and non-Item elements are shown via toString. Each dialog blocks in turn.
	 */
	protected void showObject(Object data) {
		if (data == null) {
			return;
		}

		if (data instanceof Vector) {
			Vector v = (Vector) data;
			for (int i = 0; i < v.size(); i++) {
				showObject(v.elementAt(i));
			}
			return;
		}

		String title = null;
		Item[] items;
		if (data instanceof Object[]) {
			Object[] values = (Object[]) data;
			title = (String) values[0];

			items = new Item[values.length - 1];
			for (int i = 1; i < values.length; i++) {
				Object item = values[i];
				if (!(item instanceof Item)) {
					item = new StringItem(null, item.toString());
				}
				items[i - 1] = (Item) item;
			}
		} else {
			items = new Item[]{new StringItem(null, data.toString())};
		}

		showItems(title, items);
	}

	protected String getHelpTitle() {
		return null;
	}

	public String getDisplayName() {
		return getAppName();
	}

	public final String getAppName() {
		return StringUtil.splitCamelCase(getSimpleClassName(this.getClass()));
	}

	public static String getSimpleClassName(Class cls) {
		String name = cls.getName();
		// E.g. "a.b.FooBar" gives "FooBar". A name without a package is returned whole, since -1 +
		// 1 = 0.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public final Image loadColorImage(String imageId, String colorImgId) {
		Image img = null;
		String id = imageId;
		// On displays with more than two colours, colorImgId is used when given. A failed load
		// returns null.
		if (Display.getDisplay(this).numColors() > 2 && colorImgId != null) {
			id = colorImgId;
		}
		try {
			img = Image.createImage(id);
		} catch (Exception ignored) {
		}
		return img;
	}

	public static boolean isTrial() {
		return false;
	}

	/**
	 * Reads a little-endian number
	 * @param data source bytes
	 * @param offset first byte
	 * @param bytes number of bytes
	 * @return the value read
	 */
	public static long readLong(byte[] data, int offset, int bytes) {
		// Little-endian: bytes {0x34, 0x12} read as 0x1234 = 4660.
		long val = 0;
		for (int i = 0; i < bytes; i++) {
			long mult = 1;
			for (int k = i; k > 0; k--) {
				mult *= 256;
			}

			long b = (long) (data[offset++] & 255);
			val += b * mult;
		}
		return val;
	}

	/**
	 * Writes a little-endian number
	 * @param num value to write
	 * @param data target bytes
	 * @param offset first byte
	 * @param bytes number of bytes
	 */
	public static void writeLong(long num, byte[] data, int offset, int bytes) {
		for (int i = 0; i < bytes; i++) {
			// Low byte first; higher bytes that do not fit are dropped. E.g. 300 in one byte
			// stores 44. >>> keeps negative values to their low bytes.
			byte b = (byte) (num & 255L);
			num = (long) (num >>> 8L);
			data[offset++] = b;
		}
	}

	/**
	 * Loaded images stay cached for the process. A failed load throws and is not cached.
	 */
	public static Image loadImage(String path) throws Exception {
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		Image img = (Image) imageCache.get(path);
		if (img == null) {
			img = Image.createImage(path);
			imageCache.put(path, img);
		}
		return img;
	}

	/** Provide the About Screen by overriding this method */
	protected abstract AboutScreen createAboutScreen();

	/**
	 * pendingEvents exists only once startApp has run; processState shows queued entries in order.
	 */
	protected final void enqueue(Object[] data) {
		pendingEvents.addElement(data);
	}
}
