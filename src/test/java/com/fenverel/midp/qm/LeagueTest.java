/*
 * Checks the league table upload and QuestionClient's server calls against a QMServer started
 * in-process on a free loopback port. serve points the JVM's http.proxyHost and http.proxyPort
 * properties at that server, so the client's HTTP requests reach it whatever host they name.
 * upload reuses AnalyserQMTest.finish and answers Yes to the upload, so each league test passes
 * through the registration form. stop closes the server after each test.
 */
package com.fenverel.midp.qm;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.fenverel.server.qm.QMServer;
import com.fenverel.server.qm.QuestionSet;
import com.sun.net.httpserver.HttpServer;
import uk.co.zenleza.server.ServerException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The league table upload and the client's server calls, answered by the QM server stand-in that
 * the client reaches as its HTTP proxy.
 */
public class LeagueTest
{
    /**
     * Stays null in the test that serves nothing, which stop checks before stopping.
     */
    private HttpServer server;

    /** Starts the stand-in on a free loopback port and points the client at it. */
    private void serve(String[] folders) throws Exception
    {
        File[] files = new File[folders.length];
        for (int i = 0; i < folders.length; i++) files[i] = new File(folders[i]);
        // Port 0 lets the system pick a free port, which is read back from the bound address.
        server = QMServer.start(0, files);
        proxy(server.getAddress().getPort());
    }

    private static void proxy(int port)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    @After
    public void stop()
    {
        // A delay of 0 stops the server at once, so the next test can start its own.
        if (server != null) server.stop(0);
    }

    /** Finishes the bundled quiz as Ann, answers Yes to the upload and registers the name shown. */
    private static String upload(Phone phone) throws Exception
    {
        AnalyserQMTest.finish(phone, "Ann");
        phone.screen("Score");
        phone.command("OK");
        phone.screen("League Table");
        phone.choose("Yes").command("OK");
        String registration = phone.screen("User Registration");
        phone.command("OK");
        return registration;
    }

    @Test
    public void theLeagueRanksRegisteredNamesAndSuggestsAFreeOne() throws Exception
    {
        serve(new String[] {"src/main/resources/qs"});
        Phone phone = AnalyserQMTest.launch();
        assertTrue(upload(phone).contains("Name\nAnn\n"));
        assertEquals("League\nThe Analyser\nLeague Table\n\n85  Ann\n\n", phone.screen("League"));
        // The server gives the first registration user id 1, which the client keeps in its
        // session.
        assertEquals(1, phone.midlet().getSession().getUserId());

        Phone other = AnalyserQMTest.launch();
        upload(other);
        // The second emulator run asks for the same name, so the server answers with a suggestion,
        // the name with 2 appended, and the form shows it in the field.
        assertEquals("User Registration\nName\nAnn2\nAnn is already in use. Please accept this suggestion or try another\n",
                     other.waitFor("already in use"));
        other.command("OK");
        // Accepting the suggestion adds a second row with the same score.
        assertEquals("League\nThe Analyser\nLeague Table\n\n85  Ann\n\n85  Ann2\n\n", other.screen("League"));
    }

    @Test
    public void withNoServerTheUploadEndsInTheExceptionDialog() throws Exception
    {
        // Binding and then closing a socket leaves a port with nothing listening, so the proxy
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        proxy(closed.getLocalPort());
        closed.close();
        Phone phone = AnalyserQMTest.launch();
        upload(phone);
        assertEquals("Exception\nService unavailable, please try later\n", phone.screen("Exception"));
        phone.command("Details");
        // Details shows the message with its code, followed by the cause.
        assertTrue(phone.screen("Details").startsWith("Details\nISL3002 Service unavailable, please try later, (Cause:\n"));
        phone.command("OK");

        // a score with no place in the table asks again under the name already given
        phone.menu("Start quiz").waitFor("1/5");
        phone.keys("111").waitFor("Gold is Au");
        phone.key(-5).keys("11");
        phone.screen("Score");
        phone.command("OK");
        phone.screen("League Table");
        phone.choose("Yes").command("OK");
        // The registration form comes filled with the name given in the failed upload.
        assertEquals("User Registration\nName\nAnn\nPlease enter a name you wish to be known by\n",
                     phone.screen("User Registration"));
    }

    @Test
    public void theClientsCallsAreAnsweredByTheStandIn() throws Exception
    {
        serve(new String[] {"src/main/resources/qs", "src/test/resources/served"});
        // Starts the emulator first; the client calls below are then made directly, without the
        // UI.
        Phone.start();
        QuestionClient client = new QuestionClient();
        ScoreRecord session = new ScoreRecord();

        // Two folders are served, so two sets come back, in an order the test does not rely on.
        Vector sets = client.loadQuestionSets(session);
        assertEquals(2, sets.size());
        QuestionSet analyser = (QuestionSet) sets.elementAt(sets.elementAt(0).toString().startsWith("20") ? 0 : 1);
        assertEquals("20 The Analyser  ", analyser.toString());
        // A valid set gives null from checkValid, while an unknown one throws.
        assertNull(client.checkValid(session, analyser));

        session.setQuizSetId(42);
        // The session's set id chooses which set loadQuestionSet fetches, here the one from the
        // test folder.
        QuestionSet served = client.loadQuestionSet(session);
        assertEquals("42 Served T/42 ", served.toString());
        assertEquals("Served from the server?", served.getQuestion(0).getTitle());

        try
        {
            client.checkValid(session, new QuestionSet(99, "Gone"));
            fail();
        }
        catch (ServerException e)
        {
            // The exception's detail names the missing id.
            assertEquals("No question set 99", e.getDetail());
        }
    }
}
