package com.fenverel.midp.qm;

import com.fenverel.midp.BrandedBase;
import com.fenverel.server.qm.AnswerSheet;
import com.fenverel.server.qm.QuestionSet;
import com.fenverel.server.qm.RankTable;
import uk.co.zenleza.midp.AboutScreen;
import uk.co.zenleza.server.ObjectStreamer;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Launcher MIDlet for question-master applications.
 */
public abstract class QMTrivia extends QMAbstractMIDlet
{
    // Localisable strings
    private String highScoresTitle = "High Scores";
    /**
     * The command's label is this field, and handleCommand matches it by its text.
     */
    private Command highScoresCommand = new Command(highScoresTitle, Command.SCREEN,3);

    // ////////////////////////////////////////////////////////////////////////

    /**
     * Minimal version of about screen
     */
    final protected AboutScreen createAboutScreen()
    {
        // The about screen adds only a title line and the question set's title to the branded
        // layout.
        return new BrandedBase() {
            protected final void addExtras(Form screen)
            {
                screen.append(new StringItem(null, "\n" +
                                             "  Question Master" + "\n" +
                                             "  " + getQuestionTitle()));
            }
        };
    }

    /**
     * Name of the question set.
     */
    protected final String getSetName()
    {
        return "quiz";
    }

    /**
     * Non-net version presents scores on device.
     */
    protected final QuestionClient createController()
    {
        // The client serves the vector from getQuestionSets as its question sets.
        return new ScoreList(getQuestionSets());
    }

    // ////////////////////////////////////////////////////////////////////////

    /**
     * Hides or shows the high score command along with the about item.
     */
    final protected void setAboutVisible(boolean visible)
    {
        super.setAboutVisible(visible);

        // The high score command is shown and hidden together with the about item.
        if (visible == false)
        {
            hideCommand(highScoresCommand);
        }
        else
        {
            showCommand(highScoresCommand);
            return;
        }
    }

    final protected boolean handleCommand(String label)
    {
        boolean canNavigate = true;
        // Compared by text, so a list entry's own copy of the label matches too.
        if (highScoresTitle.equals(label))
        {
            // Show the high score table
            state = 1005;
        }
        else
        {
            // Not a launcher menu command
            canNavigate = super.handleCommand(label);
        }
        return canNavigate;
    }

    protected final void processState(long delay)
        throws Throwable
    {
        switch (state)
        {
        // State 1005 is set by handleCommand. After the table has been shown, the state returns to
        // 1.
        case 1005:
            RankTable scoreTable = loadHighScores();
            // An empty summary is passed, so only the title and the rows of the stored table are
            // shown.
            showTable("Scores", new Vector(), "High Scores", scoreTable);
            state = 1;
            break;
        default:
            // Do not handle any new launcher states
            super.processState(delay);
            break;
        }
    }

    // ////////////////////////////////////////////////////////////////////////

    /*
     * FACTORY METHODS
     *
     * Each subclass representing an application must override these
     * with relevant content.
     */

    /**
     * Return the question data handed to the on-device client.
     */
    abstract protected Vector getQuestionSets();

    /**
     * Return a new session with all custom flags cleared
     */
    protected final ScoreRecord createSession()
        throws Exception
    {
        // Bit 0 starts clear, so the first time the league table question is asked its default is
        // "No".
        ScoreRecord newSession = new ScoreRecord();
        newSession.setCustom(new Integer(0));
        return newSession;
    }

    /**
     * Update high score table, invite score to be sent to league table.
     * A custom flag field in the session tracks this setting.
     */
    protected final void uploadAnswers()
        throws Exception
    {
        // The session's name, unless a new high score is entered under another. It is then used
        // for registration and for the upload note.
        String userName = getSession().getUserName();

        try
        {
            QuestionSet quiz = getQuestionSet();

            /* Record current score as highest if so.
             * Showing result at this point means they can decide to upload it
             * Maintain a list of scores in a local record
             */
            AnswerSheet answers = getAnswers();
            // Scores all questions in the set's order. Element 0 is the points achieved and
            // element 1 is the points available.
            int[] score = answers.computeScore(quiz, quiz.getOrder()
                                               .size());
            int pointsAchieved = score[0];
            int pointsAvailable = score[1];

            RankTable highScores = loadHighScores();
            // -1 means the score does not earn a place in the table.
            int myRank = highScores.findBand(pointsAchieved);
            if (myRank != -1)
            {
                TextField userNameField = new TextField("Name",
                        getSession().getUserName(), 16, TextField.ANY);
                // The field is read straight after this call, so showItems must return only once
                // the user has left the screen.
                showItems("New High Score",
                          new Item[] {
                          userNameField});

                userName = userNameField.getString();
                // A blank or all-space name leaves the table unchanged and unsaved.
                if (userName.trim().length() > 0)
                {
                    highScores.addBand(myRank, pointsAchieved, userName);
                    // This is the same record number that loadHighScores loads.
                    saveRecord(0x05,
                               highScores);
                }
            }

            // Create a vector for game score summary and high scores table
            Vector summary = new Vector();
            int percent = 0;
            if (pointsAvailable > 0)
            {
                // Rounds to the nearest whole percent, with halves rounding up. For 2 of 3: 400/3
                // = 133, then (133+1)/2 = 67. For 1 of 8: 25, then 26/2 = 13.
                percent = ((pointsAchieved * 200 / pointsAvailable) + 1) / 2;
            }

            // The congratulation line needs both a place in the table and more than 40 percent.
            if (myRank != -1
                && percent > 40)
            {
                summary.addElement(new StringItem(null,
                                                  "WELL DONE - a new high score!\n"));
            }

            summary.addElement(new StringItem(null, "You scored "
                                              + pointsAchieved + "/"
                                              + pointsAvailable + " (" + percent
                                              + "%)\n\n"));

            showTable("Score", summary, "High Scores", highScores);

            // Once they have been through the table screen, ask
            // whether to upload score to league table
            ChoiceGroup choiceField = new ChoiceGroup("Upload score to league table?",
                                            Choice.EXCLUSIVE, new String[] {
                                                "Yes", "No"}, null);

            // A missing custom value, such as one from a session record older than version 7,
            // counts as all flags clear.
            int flags = 0;
            Object customObj = getSession().getCustom();

            if (customObj != null)
            {
                flags = ((Integer) customObj).intValue();
            }

            // Bit 0 of the custom flags: upload to league table
            boolean defaultChoice = ((flags
                                      & 1) > 0);

            // Index 0 is "Yes" and index 1 is "No", so a set bit 0 preselects "Yes".
            choiceField.setSelectedIndex((defaultChoice
                                          ? 0
                                          : 1), true);
            showItems("League Table",
                      new Item[] {
                      choiceField, new StringItem(null,
                                                  "This requires transmission of data which may incur a small charge")});

            boolean uploadResult = choiceField.isSelected(0);
            // Bit 0 is flipped only when the user changes the default, so the last choice becomes
            // the next default. Other bits keep their values.
            if (uploadResult != defaultChoice)
            {
                getSession().setCustom(
                    new Integer(flags
                                      ^ 1));
            }

            if (uploadResult)
            {
                try
                {
                    // Register username with league
                    if (getSession().getUserId() == -1)
                    {
                        getSession().setUserName(userName);
                        registerUser(getSession());
                    }

                    // Upload, including score as note, and show the result
                    getAnswers().setNote(
                        pointsAchieved,
                        userName);
                    Object result = controller.sendAnswers(
                        getSession(), getAnswers(),
                        getEventLog(), "Uploading Score");
                    showObject(result);
                }
                catch (Exception e)
                {
                    // The exception is passed on, and the finally block below still runs.
                    throw e;
                }
            }
        }
        finally
        {
            // The status is cleared and the answers are reset even when scoring or uploading
            // throws, so the next attempt starts with an empty sheet.
            showStatus(" ");
            resetAnswers();
        }
    }

    /**
     * Loads the high score table from its record, or starts an empty one.
     */
    private RankTable loadHighScores()
    {
        RankTable table;
        try
        {
            // Any failure, whether a missing record or an object of another type, yields an empty
            // table. The next saveRecord then replaces the stored record.
            ObjectStreamer readStream = loadRecord(0x05);
            table = (RankTable) readStream.readObject();
        }
        catch (Throwable t)
        {
            // Start with an empty table
            table = new RankTable();
        }
        return table;
    }

    // /////////////////////////////////////////////////////////////////////////
    // UTILITY METHODS
    // /////////////////////////////////////////////////////////////////////////

    private static void appendTableRows(Vector summary, String tableTitle,
                                        RankTable table)
    {
        summary.addElement(new StringItem(null, tableTitle + "\n"));
        int size = table.size();
        if (size > 0)
        {
            // Show score table
            for (int i = 0; i < size; i++)
            {
                // Each row is a Vector holding an Integer score at index 0 and a name at index 1.
                Vector scoreAndName = (Vector) table.elementAt(i);
                int score = ((Integer) scoreAndName.elementAt(0)).intValue();

                // Rows with a zero or negative score are not listed.
                if (score > 0)
                {
                    String scoreStr = "" + score;
                    // Pads scores to two characters so that one- and two-digit scores line up: 7
                    // becomes " 7". Longer scores are left as they are.
                    while (scoreStr.length() < 2)
                    {
                        scoreStr = " " + scoreStr;
                    }

                    summary.addElement(new StringItem(null, scoreStr + "  "
                                                      + scoreAndName.elementAt(
                                                          1) + "\n"));
                }
            }
        }
        else
        {
            // No scores yet
            summary.addElement(new StringItem(null, "None"));
        }
    }

    /**
     * Every element must be an Item, or the cast throws ClassCastException.
     */
    public static Item[] toItemArray(Vector list)
    {
        int len = list.size();
        Item[] newArray = new Item[len];
        for (int i = 0; i < len; i++)
        {
            newArray[i] = (Item) list.elementAt(i);
        }

        return newArray;
    }

    // /////////////////////////////////////////////////////////////////////////
    // CALLBACKS
    // /////////////////////////////////////////////////////////////////////////

    final protected void showObject(Object results)
    {
        Vector summary = new Vector();
        // League results arrive as a RankTable. Any other type is left to the superclass.
        if (results instanceof RankTable)
        {
            showTable("League", summary, "League Table",
                      (RankTable) results);
            return;
        }

        // Handle default or unknown types
        super.showObject(results);
    }

    private void showTable(String alertName, Vector items, String tableTitle,
                           RankTable table)
    {
        // Title and rows are appended after any items already in the vector, so score summary
        // lines come first.
        appendTableRows(items,
                        getQuestionSet().getName() + "\n"
                        + tableTitle,
                        table);
        showItems(alertName, toItemArray(items));
    }
}
