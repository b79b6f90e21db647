/*
 * Drives the AnalyserQM MIDlet end to end through Phone, which runs it in a headless emulator with
 * an in-memory record store and reads screens, fires commands, picks menu entries and presses keys
 * as a user would. launch and finish are shared steps that LeagueTest also calls. launch gets past
 * the welcome dialog to the menu, and finish plays the bundled five-question set as far as the New
 * High Score form. Tests that need other question sets call restartWith, which exits, saves a test
 * resource as the stored set and starts again, so record store state carries across exit and
 * restart within one emulator.
 */
package com.fenverel.midp.qm;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the AnalyserQM MIDlet, each run as a user runs it in headless MicroEmulator.
 */
public class AnalyserQMTest
{
    /**
     * The main menu as Phone.text renders it, title first and then one entry per line, when no
     * quiz is in progress; once answers are saved, Resume and Restart quiz appear as well.
     */
    private static final String MENU = "Menu\nStart quiz\nNew quiz\nReset to defaults\nAbout\nHigh Scores\nExit\n";

    /** Starts the MIDlet and passes the welcome dialog. */
    static Phone launch() throws Exception
    {
        Phone phone = Phone.start();
        // waitFor polls the screen text for up to 20 seconds, so the OK below only fires once the
        // welcome is current.
        phone.waitFor("Welcome to AnalyserQM");
        phone.command("OK");
        return phone;
    }

    /** Answers every question of the bundled set with 2, one of them wrong, and names the score. */
    static void finish(Phone phone, String name) throws Exception
    {
        // finish must start from the main menu; answering 2 throughout scores 85 of 150, as the
        // score tests assert.
        phone.menu("Start quiz").waitFor("1/5");
        // Each digit picks the choice with that number and moves on, so five digits finish the
        // set.
        phone.keys("22222");
        phone.screen("New High Score");
        phone.type(name).command("OK");
    }

    @Test
    public void launchWelcomesThenShowsTheMenuWithTheBundledSet() throws Exception
    {
        Phone phone = Phone.start();
        phone.waitFor("Welcome to AnalyserQM");
        // The welcome form's second item must be an image item whose image loaded.
        assertNotNull(((ImageItem) ((Form) phone.current()).get(1)).getImage());
        phone.command("OK");
        assertEquals(MENU, phone.screen("Menu"));
        // Before any set is chosen the MIDlet holds the bundled set, id 20.
        assertEquals(20, phone.midlet().getQuestionSet().getId());
        assertEquals("The Analyser", phone.midlet().getQuestionSet().getName());
    }

    @Test
    public void takingTheQuizAnswersWithDigitsAndArrows() throws Exception
    {
        Phone phone = launch();
        phone.menu("Start quiz");
        // The title line gives the question number out of the total, the points this question is
        // worth, then the score so far or a first-question marker.
        assertEquals("1/5 Points 10  First Question\nWhich planet is known as \nthe Red Planet?\n"
                     + "1\nVenus\n2\nMars\n3\nJupiter\n4\nSaturn\n", phone.waitFor("1/5"));
        // 7 is outside the four choices, so the screen stays on question 1 and nothing is stored.
        phone.keys("7");
        phone.waitFor("1/5");
        phone.keys("2");
        // The right answer earns the question's 10 points, so the score reads 10/10 and the next
        // question is worth 20.
        phone.waitFor("2/5 Points 20  Score 10/10\nHow many sides has a \nhexagon?");
        // Two arrow presses and a confirm answer with the navigation keys instead of a digit; the
        // 20 points earned take the score to 30/30.
        phone.key(-2).key(-2).key(-5);
        phone.waitFor("3/5 Points 30  Score 30/30\nWhat is the chemical \nsymbol for gold?");
        // A wrong answer shows the question's explanation instead of moving on; the confirm key
        // then continues.
        phone.keys("1");
        phone.waitFor("Gold is Au, from the Latin");
        phone.key(-5);
        phone.waitFor("4/5");
        // This key leaves the screen on question 4; the stored answer at index 2, counting from 0,
        // is the 1 given to the third question.
        phone.key(-3);
        phone.waitFor("4/5");
        assertEquals(new Integer(1), phone.midlet().getAnswers().getAnswer(2));
        // Back keeps the progress, so the menu offers Resume, which returns to the same question.
        phone.command("Back");
        phone.screen("Menu");
        phone.menu("Resume").waitFor("4/5");
    }

    @Test
    public void aRoutedAnswerJumpsToItsQuestion() throws Exception
    {
        // The set from qs92.dat routes answer 2 of its first question past question 2, straight to
        // question 3.
        Phone phone = launch().restartWith("/qs/qs92.dat");
        phone.menu("Start quiz").waitFor("1/3");
        phone.keys("2");
        phone.waitFor("3/3 Points 10  Score 0/20\nLanded here?");
    }

    @Test
    public void finishingShowsTheScoreAndNoLeavesEmptyAnswers() throws Exception
    {
        Phone phone = launch();
        finish(phone, "  ");
        String score = phone.screen("Score");
        // 85 of 150 is 56.67 percent, shown rounded as 57; the possible 150 is 10+20+30+40+50 over
        // the five questions.
        assertTrue(score, score.startsWith("Score\nWELL DONE - a new high score!\n\nYou scored 85/150 (57%)\n"
                                           + "\n\nThe Analyser\nHigh Scores\n\n"));
        // A name of blanks puts no row in the high-score list, so no "85 " followed by a name
        // appears.
        assertFalse(score, score.contains("85 "));
        phone.command("OK");
        phone.screen("League Table");
        // Declining the league upload returns to the menu and clears the finished run's answers.
        phone.choose("No").command("OK");
        assertEquals(MENU, phone.screen("Menu"));
        assertTrue(phone.midlet().getAnswers().isEmpty());
    }

    @Test
    public void highScoresStayAfterExitAndANewStart() throws Exception
    {
        Phone phone = launch();
        finish(phone, "Ann");
        assertTrue(phone.screen("Score").contains("85  Ann"));
        phone.command("OK");
        phone.screen("League Table");
        phone.choose("No").command("OK");
        // Exit and restart keep the same emulator and its in-memory record store, so the saved
        // score must come back.
        phone.exit().restart();
        phone.menu("High Scores");
        assertEquals("Scores\nThe Analyser\nHigh Scores\n\n85  Ann\n\n", phone.screen("Scores"));
    }

    @Test
    public void newQuizLoadsTheChosenSetAndOpensItsFirstQuestion() throws Exception
    {
        Phone phone = launch();
        phone.menu("Start quiz").waitFor("1/5");
        // One answer gives the set progress that New quiz has to discard.
        phone.keys("2").waitFor("2/5");
        phone.command("Back");
        phone.menu("New quiz");
        assertEquals("Select quiz\nquiz\nThe Analyser\n", phone.screen("Select quiz"));
        Form select = (Form) phone.current();
        phone.command("OK");
        // The selection form held a single item, the one bundled set, when OK was fired.
        assertEquals(1, select.size());
        phone.waitFor("1/5 Points 10  First Question");
        // Loading the chosen set starts it over, with no answers kept from the earlier run.
        assertTrue(phone.midlet().getAnswers().isEmpty());
        assertEquals(20, phone.midlet().getQuestionSet().getId());
    }

    @Test
    public void resetToDefaultsWipesOnYesAndKeepsOnNo() throws Exception
    {
        Phone phone = launch();
        finish(phone, "Ann");
        phone.screen("Score");
        phone.command("OK");
        phone.screen("League Table");
        phone.choose("No").command("OK");
        phone.menu("Start quiz").waitFor("1/5");
        phone.keys("2").waitFor("2/5");
        phone.command("Back");
        phone.menu("Reset to defaults").waitFor("Do you want to reset all settings?");
        // No keeps both the progress and the scores, as Resume at question 2 shows.
        phone.command("No");
        phone.menu("Resume").waitFor("2/5");
        phone.command("Back");
        phone.menu("Reset to defaults").waitFor("Do you want to reset all settings?");
        // OK clears the saved scores as well as the answers, leaving a menu without Resume.
        phone.command("OK");
        phone.waitFor(MENU);
        phone.menu("High Scores");
        assertEquals("Scores\nThe Analyser\nHigh Scores\n\n", phone.screen("Scores"));
        assertTrue(phone.midlet().getAnswers().isEmpty());
    }

    @Test
    public void aboutShowsTheAppAndBackReturns() throws Exception
    {
        Phone phone = launch();
        phone.menu("About");
        String about = phone.screen("About");
        assertTrue(about, about.contains("  Question Master\n  The Analyser\n"));
        assertTrue(about, about.contains("AnalyserQM v1.0\n\n2006-08-24 17:26\n"));
        assertTrue(about, about.contains("\nCopyright (c) 2005 Sample Vendor Co.\nAll rights reserved.\n"));
        assertTrue(about, about.endsWith("http://sample-vendor.example\n"));
        phone.command("Back");
        phone.screen("Menu");
    }

    @Test
    public void helpShowsTheBodyOrTheKeypadInstructions() throws Exception
    {
        Phone phone = launch();
        phone.menu("Start quiz").waitFor("1/5");
        phone.command("Help");
        // Question 1 has no body, so Help gives the general keypad instructions; question 3 has
        // one, so Help shows that instead.
        phone.waitFor("Enter the answer using the numbers on the keypad");
        phone.command("OK");
        phone.keys("22").waitFor("3/5");
        phone.command("Help");
        phone.waitFor("Gold is Au, from the Latin aurum.");
    }

    @Test
    public void engineerModeTakesTheCodeAndRefusesAWrongOne() throws Exception
    {
        Phone phone = launch();
        phone.menu("Start quiz").waitFor("1/5");
        // This key sequence, entered during a question, opens the Engineer Mode form that shows
        // the phone code.
        phone.keys("*1111#");
        assertTrue(phone.screen("Engineer Mode").contains("Phone Code \n1"));
        phone.type("gpj101").command("OK");
        phone.waitFor("Code OK");
        phone.command("OK");
        // After the code is accepted, the menu offers Restart quiz instead of Start quiz.
        phone.menu("Restart quiz").waitFor("1/5");
        phone.keys("*1111#");
        phone.screen("Engineer Mode");
        // A wrong code is refused with an alert instead of the confirmation.
        phone.type("hdhdhdhdhd").command("OK");
        phone.waitFor("Invalid Code!");
    }

    @Test
    public void exitAsksAndNoStays() throws Exception
    {
        Phone phone = launch();
        phone.menu("Exit").waitFor("Exit AnalyserQM?");
        phone.command("No");
        phone.menu("Exit").waitFor("Exit AnalyserQM?");
        phone.command("OK");
        // OK ends the MIDlet, and the emulator shows its launcher.
        phone.screen("Launcher");
    }

    @Test
    public void resumeGoesOnAfterANewStartAndRestartClears() throws Exception
    {
        Phone phone = launch();
        phone.menu("Start quiz").waitFor("1/5");
        // Moving the selection without confirming stores no answer, so Resume still reopens
        // question 1.
        phone.key(-2).key(-2).key(-3).command("Back");
        phone.menu("Resume").waitFor("1/5");
        phone.key(-5).waitFor("2/5");
        phone.command("Back");
        phone.exit().restart();
        // After exit and restart, the saved progress puts Resume and Restart quiz at the top of
        // the menu.
        assertEquals("Menu\nResume\nRestart quiz\nNew quiz\nReset to defaults\nAbout\nHigh Scores\nExit\n",
                     phone.screen("Menu"));
        phone.menu("Resume").waitFor("2/5 Points 20  Score 10/10");
        // The confirmed answer came back from the record store, with index 0 holding 2.
        assertEquals(new Integer(2), phone.midlet().getAnswers().getAnswer(0));
        phone.command("Back");
        phone.menu("Restart quiz").waitFor("1/5 Points 10  First Question");
        // Restart quiz wipes the stored answers and opens question 1 again.
        assertTrue(phone.midlet().getAnswers().isEmpty());
    }

    @Test
    public void aTextQuestionStoresTheTypedAnswerAndMovesOn() throws Exception
    {
        Phone phone = launch().restartWith("/qs/qs90.dat");
        phone.menu("Start quiz");
        // qs90.dat opens with a text question, answered in a form field and not by keys.
        phone.waitFor("Name a colour");
        phone.type("green").command("OK");
        phone.waitFor("2/2");
        // The typed text is stored as a String, not an Integer, under index 0.
        assertEquals("green", phone.midlet().getAnswers().getAnswer(0));
    }

    @Test
    public void aTimedQuestionPausesUntilTheAlarmOrCancel() throws Exception
    {
        Phone phone = launch().restartWith("/qs/qs91.dat");
        phone.menu("Start quiz").waitFor("1/3");
        // Answering the second question of qs91.dat pauses the quiz until an alarm time.
        phone.keys("11").waitFor("Paused until\n");
        phone.command("OK");
        // While the quiz is paused, the menu offers Cancel in place of the quiz entries.
        assertEquals("Menu\nCancel\nAbout\nHigh Scores\nExit\n", phone.screen("Menu"));
        phone.menu("Cancel");
        phone.waitFor("Menu\nResume\n");
        // Cancel clears the alarm time to 0 and brings back Resume.
        assertEquals(0, phone.midlet().getSession().getAlarmTime());

        phone.menu("Restart quiz").waitFor("1/3");
        phone.keys("12").waitFor("Paused until\n");
        phone.command("OK");
        // This time nothing cancels, so the alarm must fire within waitFor's 20-second limit.
        phone.waitFor("Received Alarm: ");
        // On the alarm the quiz moves on to question 3, with answer 2 stored for question 2.
        phone.waitFor("3/3 Points 15  Score 10/30\nTimed one?");
        assertEquals(new Integer(2), phone.midlet().getAnswers().getAnswer(1));
    }
}
