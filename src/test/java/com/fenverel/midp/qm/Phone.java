package com.fenverel.midp.qm;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.fail;

/**
 * Drives the real AnalyserQM in headless MicroEmulator as a user does: reads the current screen,
 * picks menu entries, fires the commands on show and presses keys.
 */
public final class Phone
{
    private static final long WAIT = 20000;

    /** Starts the MIDlet in a new emulator with an empty memory record store. */
    public static Phone start() throws Exception
    {
        File jad = File.createTempFile("AnalyserQM", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: AnalyserQM\nMIDlet-Version: 1.0\nMIDlet-Vendor: Sample Vendor Co.\n"
                     + "MIDlet-1: AnalyserQM,,AnalyserQM\nMicroEdition-Profile: MIDP-2.0\n"
                     + "MicroEdition-Configuration: CLDC-1.1\n");
        writer.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                                    "AnalyserQM", "--propertiesjad", jad.getPath()});
        return new Phone();
    }

    /** Exits from the menu with OK, back to the emulator's launcher. */
    public Phone exit() throws InterruptedException
    {
        menu("Exit").waitFor("Exit AnalyserQM?");
        command("OK");
        screen("Launcher");
        return this;
    }

    /** Starts a new MIDlet in the same emulator, on the same record store, past the welcome. */
    public Phone restart() throws InterruptedException
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("Welcome to AnalyserQM");
        return command("OK");
    }

    /** Exits, stores a set of the tests' data as the saved one, and starts again. */
    public Phone restartWith(String set) throws Exception
    {
        exit();
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(set));
        byte[] data = new byte[in.available()];
        in.readFully(data);
        RecordStore store = RecordStore.openRecordStore("QM RS", false);
        store.setRecord(2, data, 0, data.length);
        store.closeRecordStore();
        return restart();
    }

    public QMAbstractMIDlet midlet()
    {
        return (QMAbstractMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** The display of the current MIDlet, or null while the emulator switches MIDlets. */
    private DisplayAccess display()
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public Displayable current()
    {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** The text the current screen shows: title, items, list entries, alert text or canvas text. */
    public String text()
    {
        final StringBuffer text = new StringBuffer();
        Displayable screen = current();
        if (screen == null) return "";
        if (screen.getTitle() != null) text.append(screen.getTitle()).append('\n');
        if (screen instanceof Alert) text.append(((Alert) screen).getString());
        if (screen instanceof List)
        {
            List list = (List) screen;
            for (int i = 0; i < list.size(); i++) text.append(list.getString(i)).append('\n');
        }
        if (screen instanceof Form)
        {
            Form form = (Form) screen;
            for (int i = 0; i < form.size(); i++)
            {
                Item item = form.get(i);
                if (item.getLabel() != null) text.append(item.getLabel()).append('\n');
                if (item instanceof StringItem) text.append(((StringItem) item).getText()).append('\n');
                if (item instanceof TextField) text.append(((TextField) item).getString()).append('\n');
                if (item instanceof ChoiceGroup)
                {
                    ChoiceGroup group = (ChoiceGroup) item;
                    for (int j = 0; j < group.size(); j++) text.append(group.getString(j)).append('\n');
                }
            }
        }
        if (screen instanceof Canvas)
        {
            display().paint(new Graphics()
            {
                public void drawString(String line, int x, int y, int anchor)
                {
                    text.append(line).append('\n');
                }
                public void setColor(int color) {}
                public void setFont(Font font) {}
                public void setGrayScale(int grey) {}
                public void drawLine(int x1, int y1, int x2, int y2) {}
                public void fillRect(int x, int y, int width, int height) {}
                public void drawImage(Image image, int x, int y, int anchor) {}
            });
        }
        return text.toString();
    }

    /** Waits until the current screen shows the given text, and returns all it shows. */
    public String waitFor(String shown) throws InterruptedException
    {
        long end = System.currentTimeMillis() + WAIT;
        String text;
        while ((text = text()).indexOf(shown) < 0)
        {
            if (System.currentTimeMillis() > end) fail("no \"" + shown + "\" on the screen:\n" + text);
            Thread.sleep(50);
        }
        return text;
    }

    /** Waits until the screen with this title is current, and returns all it shows. */
    public String screen(String title) throws InterruptedException
    {
        long end = System.currentTimeMillis() + WAIT;
        Displayable screen;
        while ((screen = current()) == null || !title.equals(screen.getTitle()))
        {
            if (System.currentTimeMillis() > end) fail("no screen " + title + ", but:\n" + text());
            Thread.sleep(50);
        }
        return text();
    }

    /** Fires the command with this label on the current screen, as its soft key does. */
    public Phone command(String label) throws InterruptedException
    {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end)
        {
            Displayable screen = current();
            if (screen != null)
            {
                Vector commands = display().getCurrentUI().getCommandsUI();
                for (int i = 0; i < commands.size(); i++)
                {
                    Command command = ((CommandUI) commands.elementAt(i)).getCommand();
                    if (command.getLabel().equals(label))
                    {
                        display().commandAction(command, screen);
                        return this;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("no command " + label + " on the screen:\n" + text());
        return this;
    }

    /** Picks an entry of the main menu. */
    public Phone menu(String entry) throws InterruptedException
    {
        screen("Menu");
        // as a user does, give the worker the moment it takes to finish the step before
        Thread.sleep(700);
        List list = (List) current();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(entry))
            {
                // a phone's List may give back its own copy of the entry's text, not the label
                list.set(i, new String(entry), null);
                list.setSelectedIndex(i, true);
                display().commandAction(List.SELECT_COMMAND, list);
                return this;
            }
        }
        fail("no menu entry " + entry + " in:\n" + text());
        return this;
    }

    /** Fills the first text field of the current form. */
    public Phone type(String text)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof TextField)
            {
                ((TextField) form.get(i)).setString(text);
                return this;
            }
        }
        fail("no text field on the screen:\n" + text());
        return this;
    }

    /** Selects an option of the first choice group of the current form. */
    public Phone choose(String option)
    {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof ChoiceGroup)
            {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++)
                {
                    if (group.getString(j).equals(option))
                    {
                        group.setSelectedIndex(j, true);
                        return this;
                    }
                }
            }
        }
        fail("no option " + option + " on the screen:\n" + text());
        return this;
    }

    /** Presses keys on the current screen: characters as their key codes. */
    public Phone keys(String keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length(); i++) key(keys.charAt(i));
        return this;
    }

    public Phone key(int keyCode) throws InterruptedException
    {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        Thread.sleep(100);
        return this;
    }
}
