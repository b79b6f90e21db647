/*
 * Runs a question session on a MIDP device. Its state is kept in the "QM RS" record store, with
 * the session in record 1, the question set in record 2, the answers in record 3 and the event log
 * in record 4. startApp restores these records, or registers a new user, then checks them with the
 * controller and handles any pending alarm. Command and dialog handlers do not act directly: they
 * set a state code (1001 pause, 1002 submit, 1003 reload, 1004 select, 1006 custom dialog), and
 * processState later runs it and resets the state to 1. saveState writes every non-null part, and
 * the controller must exist before anything else calls it.
 */
package com.fenverel.midp.qm;

import com.fenverel.midp.TilMIDlet;
import com.fenverel.server.qm.AnswerSheet;
import com.fenverel.server.qm.AnswerStream;
import com.fenverel.server.qm.QmObjectStream;
import com.fenverel.server.qm.QuestionSet;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import uk.co.zenleza.midp.ClearableForm;
import uk.co.zenleza.server.ObjectStreamer;
import uk.co.zenleza.server.ServerException;
import uk.co.zenleza.server.StreamWritable;

public abstract class QMAbstractMIDlet extends TilMIDlet
{
    /**
     * handleCommand compares labels with these strings by their text. The field initialisers call
     * the overridable getSetName.
     */
    private String startLabel = "Start " + getSetName();
    private String restartLabel = "Restart " + getSetName();
    private String newLabel = "New " + getSetName();

    /**
     * handleCommand matches "Resume" and "Cancel" by literal text, so renaming these labels means
     * changing handleCommand as well.
     */
    private Command resumeCommand = new Command("Resume", Command.SCREEN, 1);
    private Command startCommand = new Command(startLabel, Command.SCREEN, 2);
    private Command restartCommand = new Command(restartLabel, Command.SCREEN, 2);
    private Command newCommand = new Command(newLabel, Command.SCREEN, 3);
    private Command cancelCommand = new Command("Cancel", Command.SCREEN, 1);

    /**
     * Created once in startApp and kept across later starts, so every server call made after
     * startApp goes through the same instance.
     */
    protected QuestionClient controller = null;
    /**
     * Stored as record 1. handleCommand, pauseUntil, resetAnswers and processState dereference it
     * without a null check, so startApp must have set it first.
     */
    private ScoreRecord session = null;
    private QuestionSet questionSet = null;
    protected AnswerSheet answers = null;
    private AnswerStream eventLog = null;

    private ClearableForm selectDialog;
    private QuestionCanvas questionCanvas;
    private StringItem statusItem;
    private boolean fresh = false;
    /**
     * Makes sure the welcome entry is queued only once per instance, even when createMainScreen is
     * called again.
     */
    private boolean welcomed = false;
    private Vector cachedQuestionSets;

    /**
     * showCustomDialog stores these, and processState's case 1006 reads them on a later pass, so
     * both must be set together.
     */
    private Item[] dialogItems;
    private javax.microedition.lcdui.Command[] dialogCommands;

    public QMAbstractMIDlet()
    {
        fresh = true;
    }

    protected String getSetName()
    {
        return "question set";
    }

    /**
     * The menu is an implicit List that is returned in place of the built form. statusItem is
     * created only in the not-fresh branch, and setStatusText falls back to alerts whenever
     * statusItem is null.
     */
    protected final javax.microedition.lcdui.Displayable createMainScreen()
    {
        String midletTitle = getDisplayName();
        javax.microedition.lcdui.Form result = new javax.microedition.lcdui.Form(midletTitle);
        if (!fresh) result.append(createLogoItem());
        if (!fresh)
        {
            statusItem = new StringItem(null, "");
            result.append(statusItem);
        }
        if (!welcomed)
        {
            enqueue(
				new Object[] {
					null, "Welcome to " + getDisplayName(), createLogoItem()
				});
            welcomed = true;
        }
        choiceList = new javax.microedition.lcdui.List("Menu",
            javax.microedition.lcdui.Choice.IMPLICIT);
        return (javax.microedition.lcdui.Displayable)choiceList;
    }

    private Item createLogoItem()
    {
        return
            new ImageItem("",
                loadColorImage("/images/logo.png", null),
                Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE
                | Item.LAYOUT_NEWLINE_AFTER,
                "");
    }

    /**
     * A non-empty text is padded, so "Paused" becomes "\nPaused\n". With a status item, even an
     * empty text is set, which clears it. Without one, an empty text does nothing and any other
     * text opens an alert that stays until dismissed. The text must not be null.
     */
    protected final void setStatusText(String text)
    {
        if (text.length() > 0) text = "\n" + text + "\n";
        if (statusItem != null)
        {
            statusItem.setText(text);
            return;
        }
        if (text.length() > 0)
        {
            showAlert(AlertType.INFO, text, javax.microedition.lcdui.Alert.FOREVER);
        }
    }

    protected void startApp()
        throws javax.microedition.midlet.MIDletStateChangeException
    {
        super.startApp();
        // The matching decrement at the end always runs, because the catch below takes every
        // Throwable.
        ++startingDepth;
        // Any step that changes state that must persist sets this flag, and saveState then runs
        // once, near the end.
        int resave = 0;
        String alarmMessage = null; // set when a past alarm reopens the questions
        try
        {
            if (controller == null)
            {
                controller = createController();
                controller.setMidlet(this);
            }
            // When getStore returns a store for "QM RS", restoring is skipped and the fields
            // already in memory are used as they are.
            if (getStore("QM RS") != null)
            {
                //DO NOTHING
            }
            else
            {
                // Clearing these first means a restore that fails part way leaves no stale set or
                // answers behind.
                questionSet = null;
                answers = null;
                try
                {
                    //RecordStore refresh
                    RecordStore marker = null;
                    try
                    {
                        // The marker is deleted only once a session exists. Finding it here
                        // therefore means an earlier start did not get that far, and the saved
                        // store is wiped.
                        marker = RecordStore.openRecordStore("RS INIT ONLY", false);
                        RecordStore.deleteRecordStore("QM RS");
                    }
                    catch (RecordStoreNotFoundException notFound)
                    {
                        // The marker may be open already, when only the saved store was missing.
                        if (marker == null)
                            marker = RecordStore.openRecordStore("RS INIT ONLY", true);
                    }
                    // The marker stays in place through session loading. If createSession throws,
                    // the marker survives, and the next start deletes "QM RS".
                    marker.closeRecordStore();
                    openStore("QM RS", true);
                    try
                    {
                        // Any failure here, whether in reading the store statistics or in parsing
                        // record 1, counts as a broken store.
                        dumpRecordStore();
                        session = new ScoreRecord(loadRecord(1));
                    }
                    catch (Exception e)
                    {
                        // The store is wiped and reopened empty before rethrowing, so the outer
                        // catch registers a new session into a clean store.
                        onReset();
                        openStore("QM RS", true);
                        throw e;
                    }
                }
                catch (Exception e)
                {
                    // The user is registered again through the server. If that throws, the whole
                    // restore ends in the error alert at the bottom.
                    session = createSession();
                    resave = 1;
                }
                RecordStore.deleteRecordStore("RS INIT ONLY");
                try
                {
                    try
                    {
                        // A missing record and bad data are both turned into RecordStoreException,
                        // so the single-set rescue below handles either case.
                        ObjectStreamer record = loadRecord(2);
                        QuestionSet storedSet = new QuestionSet(record);
                        setQuestionSet(storedSet);
                        int quizId = questionSet.getId();
                        session.setQuizSetId(quizId);
                    }
                    catch (Exception exc)
                    {
                        throw new RecordStoreException(exc.toString());
                    }
                    try
                    {
                        // The controller may return a different set, which replaces the loaded
                        // one. When it returns none, the loaded set stays.
                        Object checked = controller.checkValid(session, questionSet);
                        if (checked != null) setQuestionSet((QuestionSet)checked);
                        //Checks that Question and User still valid clientside
                    }
                    catch (ServerException serverEx)
                    {
                        // Once the server rejects the set, it is dropped and state is saved. Code
                        // 10001 reloads the set in place; every other code is rethrown to the
                        // catches below.
                        questionSet = null;
                        resave = 1;
                        switch (serverEx.getCode())
                        {
                            case 3004:
                                throw new ServerException(ServerException.ERR_SVC, serverEx);
                            case 10001:
                                showAlert(AlertType.WARNING,
                                    "The " + getSetName() + " has changed and will be reloaded",
                                    javax.microedition.lcdui.Alert.FOREVER);
                                // reloadQuestions fetches the set for the session's quiz id,
                                // starts empty answers, saves all records and shows the main menu.
                                reloadQuestions();
                                break;
                            default:
                                throw serverEx;
                        }
                    }
                }
                catch (RecordStoreException e)
                {
                    //RecordStore problem, see if we can rescue by reloading the only question set
                    Vector choices = getQuestionSets();
                    // The rescue works only when exactly one set is offered. With several sets,
                    // questionSet stays null until the user picks one through "New".
                    if (choices.size() == 1)
                    {
                        QuestionSet dfltSet = (QuestionSet)choices.elementAt(0);
                        int dfltId = dfltSet.getId();
                        // This is set after getQuestionSets because the base getQuestionSets
                        // resets the id to -1 on its first load.
                        session.setQuizSetId(dfltId);
                        reloadQuestions();
                    }
                }
                catch (OutOfMemoryError e)
                {
                    showAlert(AlertType.WARNING,
                        "Out of memory loading existing " + getSetName(),
                        javax.microedition.lcdui.Alert.FOREVER);
                }
                catch (Exception e)
                {
                    //Just proceed
                    showAlert(AlertType.WARNING,
                        "Exception loading existing " + getSetName() + ", " + e,
                        javax.microedition.lcdui.Alert.FOREVER);
                }
                // Answers and the event log belong to a set, so they are read only when one was
                // restored. A missing record leaves the field null without any message.
                if (questionSet != null)
                {
                    try
                    {
                            ObjectStreamer answers_stream = loadRecord(3);
                            answers = new AnswerSheet(answers_stream);
                    }
                            catch (RecordStoreException noAnswers)
                            {
                            }
                            catch (OutOfMemoryError memE)
                            {
                            answers = null;
                                    resave = 1;
                            showAlert(AlertType.WARNING,
                                "Out of memory loading earlier answers",
                                javax.microedition.lcdui.Alert.FOREVER);
                            }
                    try
                    {
                        byte[] eventLogBytes = loadRecord(4).getOutputBytes();
                            eventLog = new AnswerStream(eventLogBytes);
                    }
                            catch (RecordStoreException noLog)
                            {
                            }
                            catch (OutOfMemoryError memE)
                            {
                            eventLog = null;
                                    resave = 1;
                            showAlert(AlertType.WARNING,
                                "Out of memory loading event log",
                                javax.microedition.lcdui.Alert.FOREVER);
                            }
                }
            }
            // An alarm time of 0 means no alarm. An alarm is dropped when there is no set or no
            // answers to return to. A future time pauses at the menu, and a past time opens the
            // questions with a notice.
            long alarmTime = session.getAlarmTime();
            if (alarmTime != 0)
            {
                if (questionSet == null || answers == null)
                {
                    session.setAlarmTime(0);
                    resave = 1;
                }
                else
                {
                    if (alarmTime > now())
                    {
                        //Not time yet so return to menu
                        enterPause(alarmTime);
                    }
                    else
                    {
                        alarmMessage = "Received Alarm: " + formatTime(alarmTime);
                        session.setAlarmTime(0);
                        resave = 1;
                    }
                }
            }

            if (resave != 0) saveState();
        }
        catch (Throwable e)
        {
            // Every failure, including errors, is wrapped as ERR_FAIL and shown, so beyond
            // super.startApp this method does not throw.
            e.printStackTrace();
            ServerException message = ServerException.wrap(ServerException.ERR_FAIL, e);
            showAlert(AlertType.ERROR, message,
                javax.microedition.lcdui.Alert.FOREVER);
        }
        // This sits outside the try, so the question screen still opens when saveState has failed.
        if (alarmMessage != null)
        {
            showQuestionCanvas();
            // Announced over the question screen, which it returns to.
            showAlert(AlertType.ALARM, alarmMessage, 2000);
        }
        --startingDepth;
    }

    /**
     * Factory hook that startApp calls only while the controller is null.
     */
    protected QuestionClient createController()
    {
        return new QuestionClient();
    }

    /**
     * When the screen is visible and paused (state 1001), Cancel is the only command shown.
     * Otherwise, Resume and Restart appear when answers exist and are non-empty, Start appears
     * when they are empty, and neither appears while no answers are loaded. New and reset are
     * always shown.
     */
    protected void setAboutVisible(boolean visible)
    {
        if (!visible)
        {
            hideCommand(resumeCommand);
            hideCommand(restartCommand);
            hideCommand(startCommand);
            hideCommand(newCommand);
            hideCommand(resetCommand);
            hideCommand(cancelCommand);
        }
        else
        {
            //paused
            if (state == 1001) showCommand(cancelCommand);
            else
            {
                if (answers != null)
                {
                    if (!answers.isEmpty())
                    {
                        showCommand(resumeCommand);
                        showCommand(restartCommand);
                    }
                    else
                    {
                        showCommand(startCommand);
                    }
                }
                showCommand(newCommand);
                showCommand(resetCommand);
            }
        }
        super.setAboutVisible(visible);
    }

    public final String getDisplayName()
    {
        // Reads the standard MIDlet-Name attribute from the application descriptor or manifest.
        return getAppProperty("MIDlet-Name");
    }

    public final ScoreRecord getSession()
    {
        return session;
    }

    public final String getQuestionTitle()
    {
        // Returns an empty string, not null, when no set is loaded.
        QuestionSet currentSet;
        if ((currentSet = getQuestionSet()) == null) return "";
        return currentSet.getName();
    }

    public final QuestionSet getQuestionSet()
    {
        return questionSet;
    }

    public final AnswerSheet getAnswers()
    {
        return answers;
    }

    public final AnswerStream getEventLog()
    {
        return eventLog;
    }

    /**
     * Returns true for the labels handled here, and the superclass result for any other label. Any
     * exception is shown as an error alert over the current screen, and the command still counts
     * as handled.
     */
    protected boolean handleCommand(String label)
    {
        boolean handled = true;
        boolean showScreen = false;
        boolean store = false;
        // Clears the status line left by the previous command before this one runs.
        setStatusText("");
        try
        {
            // Labels are compared by their text, so a list entry's own copy of a label matches too.
            if ("Resume".equals(label))
                showScreen = true;
            else if (restartLabel.equals(label) || startLabel.equals(label))
            {
                // Restart and Start both begin an empty answer sheet and log and clear the set's
                // order. State is then saved before the question screen opens.
                resetAnswers();
                showScreen = true;
                store = true;
                questionSet.clearOrder();
            }
            else if (newLabel.equals(label))
            {
                // The selection dialog is not opened here; processState opens it through state
                // 1004.
                showStatus("Selecting new " + getSetName());
                //select question set
                state = 1004;
            }
            else if ("Cancel".equals(label))
            {
                // Cancel clears the alarm and saves it before leaving the paused state, so a later
                // startApp does not pause again.
                session.setAlarmTime(0);
                saveState();
                state = 2;
            }
            else
            {
                handled = super.handleCommand(label);
            }
            if (store)
            {
                showStatus("Saving state to phone");
                saveState();
            }
            if (showScreen) showQuestionCanvas();
        }
        catch (Exception excep)
        {
            showAlert(AlertType.ERROR, excep,
                javax.microedition.lcdui.Alert.FOREVER, currentScreen);
        }
        return handled;
    }

    /**
     * Starts a blank record and registers it with the server. A registration failure reaches the
     * caller.
     */
    protected ScoreRecord createSession() throws Exception
    {
        ScoreRecord result = new ScoreRecord();
        registerUser(result);
        return result;
    }

    /**
     * Makes up to ten attempts. The name is read from the field as soon as showItems returns, and
     * on success the record is saved as record 1 before the welcome alert.
     */
    protected final void registerUser(ScoreRecord r) throws Exception
    {
        final int MAX_NAME_ATTEMPTS = 10;
        String text =
            "Please enter a name you wish to be known by";
        String name = r.getUserName();
        int count = 0;
        for (; count < MAX_NAME_ATTEMPTS; ++count)
        {
            StringItem guidance = new StringItem(null, text);
            TextField nameField =
                new TextField("Name", name, 16, TextField.ANY);
            Item[] items = new Item[] {nameField, guidance};
            showItems("User Registration", items);
            String enteredName = nameField.getString();
            r.setUserName(enteredName);
            try
            {
                controller.registerUser(r);
                saveRecord(1, r);
                showAlert(AlertType.INFO,
                    "  Welcome " + enteredName + "\n  Registration successful", 2000);
                break;
            }
            catch (ServerException ex)
            {
                //name already in use
                if (ex.getCode() != 10005)
                    throw ex;
                // For code 10005 the suggestion, if any, prefills the next attempt. For example,
                // entering "sam" with the suggestion "sam2" gives "sam is already in use. Please
                // accept this suggestion or try another" with "sam2" in the field. Any other code
                // is rethrown.
                String nameSuggestion = (String)ex.getDetail();
                text = "";
                if (nameSuggestion != null)
                {
                    name = nameSuggestion;
                    text =
                        "accept this suggestion or ";
                }
                text =
                    "Please " + text + "try another";
                if (enteredName.trim().length() > 0)
                    text = (enteredName + " is already in use. ") + text;
            }
        }
        // A successful break leaves count below ten, so this is reached only after ten rejected
        // names.
        if (count >= MAX_NAME_ATTEMPTS)
            throw new ServerException("Too many registration attempts");
    }

    private void showQuestionCanvas()
    {
        // A new canvas is made each time. The field keeps the latest one, which onDialogClosed
        // compares by reference and processState's case 1006 calls.
        questionCanvas = new QuestionCanvas(this);
        questionCanvas.show();
    }

    public final void reloadAndShow() throws Exception
    {
        // reloadQuestions shows the main menu first; the question screen then opens on top of it.
        reloadQuestions();
        showQuestionCanvas();
    }

    public final void submitSurvey()
    {
        try
        {
            // Answers and the log are written before the upload, so they stay on the phone if the
            // upload fails.
            saveRecord(3, answers);
            saveRecord(4, eventLog);
            uploadAnswers();
            showMainMenu();
        }
        catch (Exception e)
        {
            // An empty or missing message is replaced so the dialog always has text. Choosing
            // Details shows the exception's toString.
            String message = e.getMessage();
            if (message == null || message.length() == 0)
                message = "Operation failed";
            String name = "Details";
            Command details =
                new Command(name, Command.EXIT, 5);
            Item[] items =

                {
                    new StringItem(null, message)
                };
            Command[] commands = new Command[] {details};
            javax.microedition.lcdui.Command res =
                showDialog("Exception", items, commands);
            if (res == details) showMessage(name, e.toString());
            showMainMenu();
        }
        finally
        {
            showMenu();
        }
    }

    protected void uploadAnswers() throws Exception
    {
        try
        {
            controller.sendAnswers(session, answers, eventLog,
                "Uploading answers");
            // A successful upload clears the answers only in memory. The stored records change at
            // the next saveState.
            resetAnswers();
            showAlert(AlertType.CONFIRMATION,
                "  Thank you for your time  ", javax.microedition
                    .lcdui.Alert.FOREVER, currentScreen);
        }
        catch (Exception e)
        {
            throw (e);
        }
        finally
        {
            // Runs whether or not the upload succeeds, so the upload status line never lingers.
            showStatus(null);
        }
    }

    /**
     * Nothing is saved here. handleCommand and the other callers save state themselves.
     */
    protected final void resetAnswers()
    {
        session.setQuestionId(0);
        answers = new AnswerSheet();
        eventLog = new AnswerStream();
    }

    protected Vector getQuestionSets() throws Exception
    {
        // The server list is fetched once and then reused, so the selection dialog and
        // onDialogClosed see the same order. The first fetch resets the session's quiz set id to
        // -1.
        if (cachedQuestionSets == null)
        {
            cachedQuestionSets = controller.loadQuestionSets(session);
            session.setQuizSetId(-1);
        }
        return cachedQuestionSets;
    }

    private void showSelectQuestion() throws Exception
    {
        Vector questionSets = getQuestionSets();
        // The set whose id matches the session is preselected, and index 0 is used when none
        // matches. For example, ids 5, 8 and 9 with a session id of 8 preselect index 1.
        // ChoiceGroup indexes follow the vector order, which onDialogClosed relies on.
        int quizSetId = session.getQuizSetId();
        int selection = 0;
        ChoiceGroup list =
            new ChoiceGroup(getSetName(), javax.microedition.lcdui.Choice.EXCLUSIVE);
        for (int i = 0; i < questionSets.size(); ++i)
        {
            QuestionSet set = (QuestionSet)questionSets.elementAt(i);
            list.append(set.getName(), null);
            if (set.getId() == quizSetId) selection = i;
        }
        list.setSelectedIndex(selection, true);
        Item[] items = new Item[] {list};
        // The field lets onDialogClosed recognise this dialog by reference.
        selectDialog =
            new ClearableForm(
            this,
            "Select " + getSetName(),
            items,
            this);
        selectDialog.goBack();
    }

    private void reloadQuestions() throws Exception
    {
        // The controller picks the set from the session, so callers set the quiz set id first. The
        // question id, answers and log are then reset and everything is saved.
        QuestionSet theQuestionSet = controller.loadQuestionSet(session);
        setQuestionSet(theQuestionSet);
        session.setQuestionId(0);
        answers = new AnswerSheet();
        eventLog = new AnswerStream();
        saveState();
        showMainMenu();
    }

    protected final void setQuestionSet(QuestionSet q)
    {
        questionSet = q;
    }

    /**
     * Only records the dialog. processState shows it later, on its own pass, through state 1006.
     */
    public final void showCustomDialog(Item[] items,
        javax.microedition.lcdui.Command[] commands)
    {
        dialogItems = items;
        dialogCommands = commands;
        //custom dialog
        state = 1006;
    }

    /**
     * Each non-null part is written to its own record number. A null part leaves its older record
     * in place. Errors from saveRecord reach the caller, while errors from dumpRecordStore only
     * raise an alert.
     */
    protected final void saveState() throws Exception
    {
        if (session != null) saveRecord(1, session);
        if (questionSet != null) saveRecord(2, questionSet);
        if (answers != null) saveRecord(3, answers);
        if (eventLog != null) saveRecord(4, eventLog);
        try
        {
            dumpRecordStore();
        }
        catch (Exception ex)
        {
            showAlert(AlertType.ERROR,
                "Error in RecordStore, " + ex,
                javax.microedition.lcdui.Alert.FOREVER);
        }
    }

    /**
     * Reads the store's version, next id, sizes and the size of each record for ids 1 up to the
     * record count. If any of these reads throws, the caller sees the exception, and startApp
     * treats it as a broken store.
     */
    private void dumpRecordStore() throws Exception
    {
        RecordStore store = getStore("QM RS");
        if (store != null)
        {
            int numRecs = store.getNumRecords();
            int used = store.getSize();
            int free = store.getSizeAvailable();
            StringBuffer dump = new StringBuffer(
                    "RS version: " + store.getVersion() +
                ", nextFreeRec: " + store.getNextRecordID() +
                ", numRecs:" + numRecs + ", used: " + used + ", free:" + free);
            for (int i = 1; i <= numRecs; ++i)
            {
                dump.append
                    (" " + i + ":" + store.getRecordSize(i));
            }
        }
    }

    protected final void saveRecord(int recordId, StreamWritable object)
        throws RecordStoreException
    {
        // saveRecord and loadRecord both use QmObjectStream, so what one writes the other can read
        // back.
        QmObjectStream stream = new QmObjectStream();
        byte[] buffer = stream.serialize(object);
        super.writeRecord("QM RS", recordId, buffer);
    }

    protected final uk.co.zenleza.server.ObjectStreamer loadRecord(int dbKey)
        throws RecordStoreException
    {
        // The returned stream is already loaded with the record's bytes. startApp treats a
        // RecordStoreException raised here as a missing record.
        QmObjectStream result = new QmObjectStream();
        byte[] input = readRecord("QM RS", dbKey);
        result.setInputBytes(input);
        return result;
    }

    public final boolean onDialogClosed(Displayable d,
        Item[] items, javax.microedition.lcdui.Command cmd)
    {
        boolean result = false;
        try
        {
            if (d == selectDialog)
            {
                // The selection dialog holds only the ChoiceGroup, and its index maps back into
                // the cached list. The chosen id is stored, then state 1003 reloads and shows that
                // set.
                ChoiceGroup list = (ChoiceGroup)items[0];
                int selected = list.getSelectedIndex();
                QuestionSet theChoice =
                    (QuestionSet)getQuestionSets().elementAt(selected);
                int quizSetId = theChoice.getId();
                session.setQuizSetId(quizSetId);
                //reload questions
                state = 1003;
                result = true;
            }
            else if (d == questionCanvas)
            {
                //submit answers
                state = 1002;
                // Closing the question screen queues the submission through state 1002.
                result = true;
            }
            else result = super.onDialogClosed(d, items, cmd);
        }
        catch (Exception e)
        {
            showAlert(AlertType.ERROR, e,
                javax.microedition.lcdui.Alert.FOREVER, currentScreen);
        }
        return result;
    }

    public final void pauseUntil(long time) throws Exception
    {
        // The alarm is saved before pausing, so a later startApp finds it and either pauses again
        // or opens the questions.
        session.setAlarmTime(time);
        saveState();
        enterPause(time);
    }

    private void enterPause(long time)
    {
        //paused, before the menu is built, so that it offers only Cancel
        state = 1001;
        showMainMenu();
        // The status is set after showMainMenu so that it appears on the rebuilt menu.
        String timeString = formatTime(time);
        setStatusText("Paused until\n" + timeString);
    }

    /**
     * Uses the default Calendar time zone. Month index 2 gives base 6 and "Mar", and hour 9 with
     * minute 7 gives "09:07", so a result reads like "5 Mar <year> 09:07".
     */
    private String formatTime(long time)
    {
        Date dateTime = new Date(time);
        Calendar date = Calendar.getInstance();
        date.setTime(dateTime);
        StringBuffer timeString = new StringBuffer();
        timeString.append(date.get(Calendar.DAY_OF_MONTH) + " ");
        String monthNames =
            "JanFebMarAprMayJunJulAugSepOctNovDec";
        int base = date.get(Calendar.MONTH) * 3;
        timeString.append(monthNames.substring(base, base + 3) + " ");
        timeString.append(date.get(Calendar.YEAR) + " ");
        int temp = date.get(Calendar.HOUR_OF_DAY);
        timeString.append(twoDigits(temp) + ":");
        temp = date.get(Calendar.MINUTE);
        timeString.append(twoDigits(temp));
        return timeString.toString();
    }

    private static String twoDigits(int value)
    {
        // A single digit gets a leading zero, so 7 becomes "07" while 12 stays "12".
        String result = Integer.toString(value);
        if (result.length() == 1) result = "0" + result;
        return result;
    }

    public static long now()
    {
        Date d = new Date();
        // Milliseconds since the epoch, the same scale as the alarm times it is compared with.
        return d.getTime();
    }

    protected final void onReset()
    {
        // The store is closed and then deleted. Failures are ignored, so calling this when the
        // store is already gone does nothing more.
        showStatus("Resetting to defaults");
        try
        {
            closeStore("QM RS");
            RecordStore.deleteRecordStore("QM RS");
        }
        catch (Exception e) {}
    }

    protected void processState(long delay) throws Throwable
    {
        switch (state)
        {
            case 1001: // paused until the alarm time
                // The paused state is the only one that keeps its code after running. The alarm is
                // checked, followed by a five-second sleep, on each pass until the time is due.
                if (session.getAlarmTime() <= now())
                {
                    state = 1;
                    restart();
                }
                Thread.currentThread().sleep(5000);
                break;
            case 1003: // reload questions
                // If reloadAndShow throws, the state is not reset and the exception leaves
                // processState.
                reloadAndShow();
                state = 1;
                break;
            case 1002: // submit answers
                submitSurvey();
                state = 1;
                break;
            case 1004: // select question set
                showSelectQuestion();
                state = 1;
                break;
            case 1006: // custom dialog
                Command result = showDialog("", dialogItems, dialogCommands);
                // The state is set before dispatch so the dialog handler can set a new one.
                // questionCanvas must already exist.
                state = 1;
                // The confirm command sends the dialog's items to the canvas as input. Any other
                // command is passed to the canvas as if it had been pressed there.
                if (result == confirmCommand)
                {
                    questionCanvas.submitInput(dialogItems);
                }
                else questionCanvas.commandAction(result, questionCanvas);
                break;
            default:
                super.processState(delay);
        }
    }
}
