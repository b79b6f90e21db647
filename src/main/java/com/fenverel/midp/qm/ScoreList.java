package com.fenverel.midp.qm;

import com.fenverel.server.qm.QuestionSet;

import java.util.Vector;

import uk.co.zenleza.server.ServerException;

/**
 * An on-device client that serves a fixed list of question data.
 */
final public class ScoreList extends QuestionClient
{
    private Vector entries;

    public ScoreList(Vector list)
    {
        entries = list;
    }

    /**
     * This class doesn't post anything.
     */
    public final Object checkValid(ScoreRecord user,
                                   QuestionSet quiz)
        throws ServerException
    {
        // Nothing is sent, so there is nothing to check, and null is returned.
        return null;
    }

    /**
     * Returns the list given at construction.
     */
    public final Vector loadQuestionSets(ScoreRecord user)
        throws Exception
    {
        // Returns the same vector that was passed to the constructor, whatever the user.
        return entries;
    }

}
