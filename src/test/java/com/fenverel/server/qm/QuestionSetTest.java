/*
 * Builds QuestionSet, Question, AnswerSheet and RankTable values from hand-written QmObjectStream
 * bytes and checks the rules the quiz uses: choice spec parsing, question order, scoring, rank
 * bands and serialization round trips. set writes the stream form that a set's reading constructor
 * expects, and question wraps a single question in such a set, so most tests start from plain
 * strings.
 */
package com.fenverel.server.qm;

import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

import uk.co.zenleza.server.ObjectStreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The question, set, answer and rank rules that the quiz rests on, and their stream round trips.
 */
public class QuestionSetTest
{
    /** A set read from the stream form: each question is {key, title, body, spec, flags}. */
    static QuestionSet set(String properties, String[][] questions) throws Exception
    {
        // Version 4 is the form that carries properties and a stored order.
        return set(4, properties, questions);
    }

    /** Before version 4 the stream carries no properties and no stored order. */
    private static QuestionSet set(int version, String properties, String[][] questions) throws Exception
    {
        ObjectStreamer out = new QmObjectStream();
        out.setOutput((DataOutputStream) null);
        // The fields go in this order: version, set id 7, name, a second string, then for version
        // 4 the properties and a null stored order, then the question count and five strings per
        // question.
        out.writeCompactLong(version);
        out.writeCompactLong(7);
        out.writeUTF("Seven");
        out.writeUTF("S/7");
        if (version >= 4)
        {
            out.writeUTF(properties);
            out.writeObject(null);
        }
        out.writeCompactLong(questions.length);
        for (int i = 0; i < questions.length; i++)
            for (int j = 0; j < 5; j++) out.writeUTF(questions[i][j]);
        // The reading constructor must consume these fields in exactly the order written.
        return new QuestionSet(reader(out.getOutputBytes()));
    }

    static Question question(String spec, String flags) throws Exception
    {
        // The key, title and body are fixed, and only the choices and flags vary.
        return set("", new String[][] {{"Q1", "Title", "Body", spec, flags}}).getQuestion(0);
    }

    private static ObjectStreamer reader(byte[] data)
    {
        ObjectStreamer in = new QmObjectStream();
        in.setInputBytes(data);
        return in;
    }

    private static ObjectStreamer roundTrip(Object value)
    {
        // Serializing and then reading back checks that each type writes what its reading
        // constructor expects.
        return reader(new QmObjectStream().serialize(value));
    }

    private static Vector ints(int[] values)
    {
        Vector result = new Vector();
        for (int i = 0; i < values.length; i++) result.addElement(new Integer(values[i]));
        return result;
    }

    @Test
    public void specGivesChoicesRangeFlagsScoresRoutesAndDeadline() throws Exception
    {
        Question plain = question("Yes|No", "");
        assertEquals(1, plain.getMin());
        assertEquals(2, plain.getMax());
        assertEquals("No", plain.getChoice(2));
        // Choices are numbered from 1, and asking for one past the last gives an empty string
        // instead of failing.
        assertEquals("", plain.getChoice(3));
        assertEquals(0, plain.getDeadline());
        assertNull(plain.getRoute(1));

        // Four choices, with flags that set scores, a range, routes, a deadline and more.
        Question full = question("a|b|c|d", "1=5|3=2, sth,2-4,1>a|>7-9,w15,x2");
        assertTrue(full.hasFlag(1) && full.hasFlag(8) && full.hasFlag(128));
        assertFalse(full.hasFlag(2) || full.hasFlag(64));
        // The range 2-4 narrows the accepted answers to 2 through 4.
        assertEquals(2, full.getMin());
        assertEquals(4, full.getMax());
        assertEquals(5, full.getScore(1));
        assertEquals(0, full.getScore(2));
        // The maximum is the largest single choice score, 5 for choice 1, not the 5+2 sum.
        assertEquals(5, full.getMaxScore());
        // Route targets are upper-cased, so 1>a routes to A.
        assertEquals("A", full.getRoute(1));
        assertEquals("7-9", full.getRoute(3));
        // w15 sets the deadline about 15 seconds after the question is built.
        assertTrue(full.getDeadline() > System.currentTimeMillis() + 14000);
        assertEquals(ints(new int[] {0, 1, 2}), full.getNumbers());
    }

    @Test
    public void aBadSpecIsRefusedWithItsText() throws Exception
    {
        try
        {
            // A score that is not a number makes the question refuse its spec.
            question("a|b", "1=x");
            fail();
        }
        catch (Exception e)
        {
            // The message quotes the choices and the flags, upper-cased.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Properties incorrectly formatted: a|b, 1=X, "));
        }
    }

    @Test
    public void orderKeepsLeadingAndTrailingQuestionsAndPicksFromTheRest() throws Exception
    {
        String[][] questions = new String[6][];
        for (int i = 0; i < 6; i++)
            questions[i] = new String[] {"Q" + i, "T", "", "a|b", i == 0 ? "I" : i == 5 ? "E" : ""};
        // With no properties, the order is every question in turn.
        assertEquals(ints(new int[] {0, 1, 2, 3, 4, 5}), set("", questions).getOrder());

        QuestionSet picked = set("q2", questions);
        Vector order = picked.getOrder();
        assertEquals(4, order.size());
        assertEquals(new Integer(0), order.elementAt(0));
        assertEquals(new Integer(5), order.elementAt(3));
        for (int i = 1; i < 3; i++)
        {
            int index = ((Integer) order.elementAt(i)).intValue();
            // Each picked index lies in 1 to 4 and appears only once.
            assertTrue(order.toString(), index >= 1 && index <= 4 && order.indexOf(order.elementAt(i)) == i);
        }
        // Q-1 keeps all six questions.
        assertEquals(6, set("Q-1", questions).getOrder().size());
        for (int i = 0; i < 6; i++) questions[i][4] = i == 3 ? "IE" : "I";
        // When every question carries I, q2 still gives all six in their order.
        assertEquals(ints(new int[] {0, 1, 2, 3, 4, 5}), set("q2", questions).getOrder());
        assertEquals(2, picked.indexOfName("2"));
        // A null range finds nothing, while 1-3 gives an index from 1 to 3.
        assertEquals(-1, picked.findRange(null));
        int ranged = picked.findRange("1-3");
        assertTrue(ranged >= 1 && ranged <= 3);
    }

    @Test
    public void scoreGrowsWithEachRightAnswerAndHalvesOnAWrongOne() throws Exception
    {
        String[][] questions = new String[3][];
        for (int i = 0; i < 3; i++) questions[i] = new String[] {"Q" + i, "T", "", "a|b", "2=10"};
        QuestionSet quiz = set("", questions);
        AnswerSheet answers = new AnswerSheet();
        // The second argument counts the questions scored; the middle value is the possible total,
        // 10 points more per question, so 10 for one question and 10+20+30 = 60 for three.
        assertArrayEquals(new int[] {0, 0, 10}, answers.computeScore(quiz, 0));
        answers.setAnswer(0, new Integer(2));
        answers.setAnswer(1, new Integer(1));
        answers.setAnswer(2, new Integer(2));
        assertArrayEquals(new int[] {10, 10, 20}, answers.computeScore(quiz, 1));
        assertArrayEquals(new int[] {25, 60, 25}, answers.computeScore(quiz, 3));
        answers.setAnswer(1, "text");
        // With a text answer at index 1, the middle value falls to 40, that is 10+30, so that
        // question adds nothing to it.
        assertArrayEquals(new int[] {30, 40, 30}, answers.computeScore(quiz, 3));
    }

    @Test
    public void rankTableFindsTheBandAndKeepsSixRows() throws Exception
    {
        RankTable table = new RankTable();
        // An empty table finds no band for 0 but band 0 for a positive score.
        assertEquals(-1, table.findBand(0));
        assertEquals(0, table.findBand(5));
        table.addBand(0, 5, "Ann");
        table.addBand(table.findBand(3), 3, "Bob");
        table.addBand(table.findBand(9), 9, "Cy");
        // Row 6 lies past the six kept rows, so Dee is dropped.
        table.addBand(6, 1, "Dee");
        assertEquals(6, table.size());
        // Rows stay in descending score order, with empty rows padding the table to six.
        assertEquals("[[9, Cy], [5, Ann], [3, Bob], [0, ], [0, ], [0, ]]", table.toString());
        // A score of 1 goes in the first empty row, after the three filled ones.
        assertEquals(3, table.findBand(1));
    }

    @Test
    public void eachWritableComesBackThroughItsReadingConstructor() throws Exception
    {
        // Two questions, one with a body and one without, so both forms make the round trip.
        QuestionSet quiz = set("Q-1", new String[][] {{"Q1", "One", "why", "a|b", "2=1,H"},
                                                      {"Q2", "Two", "", "c|d|e", "R"}});
        Vector order = quiz.getOrder();
        // The copy must keep the order already picked and not pick again.
        QuestionSet copy = new QuestionSet(roundTrip(quiz));
        assertEquals(quiz.toString(), copy.toString());
        assertEquals(order, copy.getOrder());
        assertEquals(quiz.getQuestion(0).toString(), copy.getQuestion(0).toString());
        assertEquals("why", copy.getQuestion(0).getBody());
        assertEquals(quiz.getQuestion(1).getKey(), copy.getQuestion(1).getKey());

        AnswerSheet answers = new AnswerSheet();
        answers.setAnswer(1, new Integer(3));
        answers.setAnswer(2, "words");
        // Notes are kept apart from answers and must survive the round trip too.
        answers.setNote(12, "note");
        AnswerSheet answersCopy = new AnswerSheet(roundTrip(answers));
        assertEquals(answers, answersCopy);

        RankTable table = new RankTable();
        table.addBand(0, 4, "Ann");
        assertEquals(table, roundTrip(table).readObject());

        AnswerStream log = new AnswerStream();
        log.writeAnswer('5');
        // An AnswerStream serializes as its raw bytes.
        assertArrayEquals(log.toByteArray(), (byte[]) roundTrip(log).readObject());
        // the answer, then second, minute, hour, day of month, month and year
        Calendar now = Calendar.getInstance();
        // Index 5 is the month, stored counting from 1 with the top bit set, so March gives 0x80 +
        // 3.
        assertEquals(0x80 + now.get(Calendar.MONTH) + 1, log.toByteArray()[5] & 0xff);

        // A version 3 set has no stored order, so it gives every question in turn.
        assertEquals(ints(new int[] {0}), set(3, "", new String[][] {{"Q1", "One", "", "a|b", ""}}).getOrder());
    }
}
